/*
 * Versioned feature descriptor that can be sent in a Parcel. Its effective version is the long
 * field, or the int fallback when the long is -1. equals, hashCode, toString and writeToParcel all
 * use the name and that effective version, so two objects built in different ways can compare
 * equal.
 */
package featuredialog;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelableBase;
import app.signin.ScanClient;
import app.util.CommonUtils;
import creator.IndexedCreator;

import java.util.Arrays;

public final class FeatureInfo extends ParcelableBase {
    /**
     * Unmarshalling is delegated to a shared creator selected by index 14.
     */
    public static final Parcelable.Creator<FeatureInfo> CREATOR = new IndexedCreator(14);
    public final String name;
    public final int fallbackVersion;
    public final long version;

    public FeatureInfo(String name, int fallbackVersion, long version) {
        this.name = name;
        this.fallbackVersion = fallbackVersion;
        this.version = version;
    }

    public FeatureInfo(String name, long version) {
        this.name = name;
        this.version = version;
        // -1 marks that no fallback int version was given.
        this.fallbackVersion = -1;
    }

    // A long version of -1 means the int version is used instead
    public final long getVersion() {
        long version = this.version;
        if (version == -1L) {
            return this.fallbackVersion;
        }
        return version;
    }

    @Override
    public final boolean equals(Object e) {
        // Example: new FeatureInfo("a", 5, -1L) and new FeatureInfo("a", 5L) both have effective
        // version 5, so they are equal.
        if (e instanceof FeatureInfo) {
            FeatureInfo other = (FeatureInfo) e;
            String name = this.name;
            // Names match when both are null or both are equal strings.
            if ((name != null && name.equals(other.name)
                    || name == null && other.name == null) && this.getVersion() == other.getVersion()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same name and effective version that equals compares, so equal objects always
        // share a hash code.
        Object[] values = new Object[2];
        Long version = this.getVersion();
        values[0] = this.name;
        values[1] = version;
        return Arrays.hashCode(values);
    }

    @Override
    public final String toString() {
        ScanClient formatter = new ScanClient(this);
        formatter.addParam(this.name, "name");
        formatter.addParam(this.getVersion(), "version");
        return formatter.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Fields are written as numbered entries inside a header whose length finishObjectHeader
        // fills in at the end.
        int header = CommonUtils.beginObjectHeader(dest, 20293);
        CommonUtils.writeString(dest, 1, this.name);
        // Field 2 declares a 4-byte payload, followed by the raw fallback int.
        CommonUtils.writeHeader(dest, 2, 4);
        dest.writeInt(this.fallbackVersion);
        long version = this.getVersion();
        // Field 3 is the effective version, not the raw long, so a stored -1 goes out as the
        // fallback value.
        CommonUtils.writeHeader(dest, 3, 8);
        dest.writeLong(version);
        CommonUtils.finishObjectHeader(dest, header);
    }
}
