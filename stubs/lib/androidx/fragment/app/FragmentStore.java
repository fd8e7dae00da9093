package androidx.fragment.app;

import java.util.HashMap;

/** Stand-in for the fragment store: finds an active fragment by its who string. */
public class FragmentStore {
    public final HashMap<String, Fragment> active = new HashMap<>();

    public Fragment findFragmentByWho(String who) {
        // Direct key lookup only; androidx also searches the children of active fragments.
        return active.get(who);
    }
}
