/*
 * Holds one MainActivity reference in a final field set once by the constructor.
 */
package app.bridge;

import com.selnenor.treetell.preview.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;
    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
