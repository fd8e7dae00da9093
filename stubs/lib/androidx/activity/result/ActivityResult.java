package androidx.activity.result;

import android.content.Intent;

/** Stand-in for the activity-result holder (obfuscated field names): b is the result code, c the data. */
public final class ActivityResult {
    public final int b;
    public final Intent c;

    public ActivityResult(int resultCode, Intent data) {
        this.b = resultCode;
        this.c = data;
    }
}
