package androidx.fragment.app;

import java.util.HashMap;

/** Stand-in for the fragment store (obfuscated names): c finds an active fragment by its who string. */
public class H_2 {
    public final HashMap<String, n_2> active = new HashMap<>();

    public n_2 c(String who) {
        return active.get(who);
    }
}
