package androidx.activity.result;

import android.content.Intent;

/** Stand-in for the activity-result holder: the result code and the data. */
public final class ActivityResult {
    /**
     * Public fields here; androidx exposes these through getResultCode() and getData().
     */
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
