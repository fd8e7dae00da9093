/*
 * A parcelable telemetry record that holds one version number, written in the safe-parcelable
 * header layout.
 */
package app.data;

import android.os.Parcel;

import app.parcel.ParcelableBase;
import app.util.CommonUtils;

/**
 * One telemetry record: a version and the log events it carries.
 */
public final class TelemetryPayload extends ParcelableBase {
    public final int version;

    public TelemetryPayload(int version) {
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header is begun first and finished last, so its length covers the field written in
        // between.
        int header = CommonUtils.beginObjectHeader(dest, 20293);
        // Field 1 is declared with a 4-byte length, which matches the int written next.
        CommonUtils.writeHeader(dest, 1, 4);
        dest.writeInt(version);
        CommonUtils.finishObjectHeader(dest, header);
    }
}
