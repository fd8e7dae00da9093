/*
 * Gives every subclass a describeContents result of 0.
 */
package app.parcel;

public abstract class ParcelableBase implements SafeParcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
