package androidx.fragment.app;

import android.content.Intent;

/** Stand-in for a fragment: its parent fragment manager, and the delivery of an activity result. */
public class Fragment {
    public FragmentManager manager;

    public FragmentManager getParentFragmentManager() {
        // Returns null when no manager is set, where androidx throws IllegalStateException.
        return manager;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
