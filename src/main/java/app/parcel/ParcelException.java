/*
 * Runtime exception whose message ends with the parcel's position and size, for example " Parcel:
 * pos=12 size=40".
 */
package app.parcel;

import android.os.Parcel;

/**
 * Thrown when a parcel does not hold the layout the reader expects.
 */
public final class ParcelException extends RuntimeException {
    public ParcelException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
