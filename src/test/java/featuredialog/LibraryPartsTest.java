package featuredialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import app.errors.FallbackCredentialException;
import app.parcel.ParcelException;
import app.shared.util.ParcelUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    static byte[] marshall(FeatureInfo feature) {
        Parcel parcel = Parcel.obtain();
        feature.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    @Test
    public void featureInfoSurvivesTheSafeParcelRoundTrip() {
        FeatureInfo feature = new FeatureInfo("CLIENT_TELEMETRY", 7, 12L);
        byte[] bytes = marshall(feature);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        FeatureInfo read = FeatureInfo.CREATOR.createFromParcel(parcel);
        assertEquals(feature, read);
        assertEquals(7, read.fallbackVersion);
        assertEquals(feature, ParcelUtils.unmarshallParcelable(bytes, FeatureInfo.CREATOR));
        assertEquals("FeatureInfo{name=CLIENT_TELEMETRY, version=12}", read.toString());
        assertEquals(new FeatureInfo(null, 3L), ParcelUtils.unmarshallParcelable(marshall(new FeatureInfo(null, 3L)), FeatureInfo.CREATOR));
    }

    @Test
    public void truncatedOrForeignParcelsAreRefused() {
        Parcel truncated = Parcel.obtain();
        new FeatureInfo("CLIENT_TELEMETRY", 12L).writeToParcel(truncated, 0);
        truncated.setDataSize(truncated.dataSize() - 8);
        truncated.setDataPosition(0);
        assertThrows(ParcelException.class, () -> FeatureInfo.CREATOR.createFromParcel(truncated));
        Parcel foreign = Parcel.obtain();
        foreign.writeInt(0x00081234);
        foreign.writeLong(12L);
        foreign.setDataPosition(0);
        assertThrows(ParcelException.class, () -> FeatureInfo.CREATOR.createFromParcel(foreign));
    }

    @Test
    public void domErrorsMapToTheirCodes() {
        String prefix = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.";
        FallbackCredentialException security = (FallbackCredentialException) ParcelUtils.mapToCredentialException(prefix + "TYPE_SECURITY_ERROR", "blocked");
        assertEquals(22, security.errorCode.code);
        assertEquals("blocked", security.getMessage());
        FallbackCredentialException syntax = (FallbackCredentialException) ParcelUtils.mapToCredentialException(prefix + "TYPE_SYNTAX_ERROR", null);
        assertEquals("androidx.credentials.TYPE_SYNTAX_ERROR", syntax.errorCode.name);
        FallbackCredentialException unknown = (FallbackCredentialException) ParcelUtils.mapToCredentialException("vendor.TYPE_ODD", "odd");
        assertNull(unknown.errorCode);
        assertEquals("vendor.TYPE_ODD", unknown.type);
        assertEquals("odd", unknown.getMessage());
    }
}
