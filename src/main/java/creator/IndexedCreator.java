/*
 * Parcelable creator that rebuilds a FeatureInfo from safe-parcelable fields. It reads the object
 * header to find the end offset, then reads field headers and dispatches on each field id until it
 * reaches that end.
 */
package creator;

import android.os.Parcel;
import android.os.Parcelable;

import app.shared.util.ParcelUtils;

import featuredialog.FeatureInfo;

/**
 * Reads a safe-parcelable object back; kind 14 reads a FeatureInfo.
 */
public final class IndexedCreator implements Parcelable.Creator {
    public final int kind;

    public IndexedCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int end = ParcelUtils.readObjectHeader(parcel);
        String name = null;
        int fallbackVersion = 0;
        // Fields missing from the parcel keep these defaults: a null name, 0 and -1.
        long version = -1L;
        // Unknown fields are skipped, so a newer writer's extra fields do not break reading.
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            // Only the low 16 bits select the field, and the whole header is passed on to the
            // reader helpers.
            switch (field & 0xFFFF) {
                case 1: name = ParcelUtils.readStringField(parcel, field); break;
                case 2: fallbackVersion = ParcelUtils.readIntField(parcel, field); break;
                case 3: version = ParcelUtils.readLongField(parcel, field); break;
                default: ParcelUtils.skipField(parcel, field); break;
            }
        }
        ParcelUtils.enforceSizeEnd(parcel, end);
        return new FeatureInfo(name, fallbackVersion, version);
    }

    @Override
    public Object[] newArray(int size) {
        return new FeatureInfo[size];
    }
}
