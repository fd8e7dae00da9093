package androidx.fragment.app;

import android.content.Intent;

/** Stand-in for a fragment (obfuscated names): n() is its parent fragment manager, u delivers an activity result. */
public class n_2 {
    public B_2 manager;

    public B_2 n() {
        return manager;
    }

    public void u(int requestCode, int resultCode, Intent data) {
    }
}
