/*
 * Holds the serialized bytes of an image recognition request; ParcelWriter writes them.
 */
package app.proto;

public final class ImageRecognitionProto {
    public final byte[] bytes;

    public ImageRecognitionProto(byte[] bytes) {
        this.bytes = bytes;
    }
}
