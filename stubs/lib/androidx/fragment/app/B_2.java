package androidx.fragment.app;

import app.signin.ScanClient;

import java.util.ArrayDeque;

/** Stand-in for the fragment manager (obfuscated names): v parent fragment, C pending results, c fragment store, t_3 host, l lifecycle dispatcher, M() runs pending actions. */
public class B_2 {
    public n_2 v;
    public final ArrayDeque<y> C = new ArrayDeque<>();
    public final H_2 c = new H_2();
    public p_2 t_3;
    public ScanClient l = new ScanClient(this);

    public boolean M() {
        return false;
    }
}
