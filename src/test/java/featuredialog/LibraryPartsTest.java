/*
 * Tests library code under Robolectric: FeatureInfo's parcel form, written by marshall and read
 * back by its CREATOR or by ParcelUtils.unmarshallParcelable, and its refusal of short or foreign
 * parcels. It also maps credential DOM error types to FallbackCredentialException and passes a
 * captured key to the sender's listeners through ParcelUtils.handleUnhandledKeyEvent. Each test
 * builds its own parcels and views.
 */
package featuredialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Parcel;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.errors.FallbackCredentialException;
import app.parcel.ParcelException;
import app.shared.util.ParcelUtils;
import app.view.ViewTagHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Returns the bytes of a fresh parcel that holds only this feature, the form both readers
     * start from; the parcel is recycled once they are copied out.
     */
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
        // unmarshall leaves the position at the end of the data, so reading has to restart from 0.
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
        // Cutting the last 8 bytes leaves the written fields incomplete; the creator must throw
        // ParcelException rather than return a partial feature.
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
        // The text after the DOM prefix picks the error; the returned exception carries its code
        // and the message given here.
        FallbackCredentialException security = (FallbackCredentialException) ParcelUtils.mapToCredentialException(prefix + "TYPE_SECURITY_ERROR", "blocked");
        assertEquals(22, security.errorCode.code);
        assertEquals("blocked", security.getMessage());
        FallbackCredentialException syntax = (FallbackCredentialException) ParcelUtils.mapToCredentialException(prefix + "TYPE_SYNTAX_ERROR", null);
        // The error's name is the type with the DOM prefix and slash removed, and a null message
        // is accepted.
        assertEquals("androidx.credentials.TYPE_SYNTAX_ERROR", syntax.errorCode.name);
        FallbackCredentialException unknown = (FallbackCredentialException) ParcelUtils.mapToCredentialException("vendor.TYPE_ODD", "odd");
        // A type outside the DOM prefix gets no error code but keeps the full type and the
        // message.
        assertNull(unknown.errorCode);
        assertEquals("vendor.TYPE_ODD", unknown.type);
        assertEquals("odd", unknown.getMessage());
    }

    @Test
    public void aCapturedKeyReachesTheSenderListenersBelowApi28() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View sender = new View(activity);
        activity.setContentView(sender);
        ViewTagHolder holder = new ViewTagHolder();
        holder.capturedKeys = new SparseArray<>();
        holder.capturedKeys.put(KeyEvent.KEYCODE_A, new WeakReference<>(sender));
        // The test relies on these two tag ids being where the method looks for the captured-key
        // holder and for the listener list.
        sender.setTag(2131165261, holder);
        List<String> calls = new ArrayList<>();
        ViewCompat.OnUnhandledKeyEventListenerCompat first = (view, event) -> calls.add("first");
        // ArrayList.add returns true, so first reports the key handled and last reports it
        // unhandled. Listeners run from the end of the list until one returns true, which gives
        // last, then first.
        ViewCompat.OnUnhandledKeyEventListenerCompat last = (view, event) -> !calls.add("last");
        sender.setTag(2131165262, new ArrayList<>(List.of(first, last)));
        int sdk = Build.VERSION.SDK_INT;
        // 27 selects the path for devices below API 28; the finally restores the value so later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertTrue(ParcelUtils.handleUnhandledKeyEvent(sender, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of("last", "first"), calls);
    }
}
