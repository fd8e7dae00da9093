/*
 * Holds the serialized bytes of a page info request; ParcelWriter writes them.
 */
package app.proto;

public final class PageInfoProto {
    public final byte[] bytes;

    public PageInfoProto(byte[] bytes) {
        this.bytes = bytes;
    }
}
