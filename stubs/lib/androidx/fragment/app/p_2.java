package androidx.fragment.app;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

/** Stand-in for the fragment host controller (obfuscated names): h the host activity, j its fragment manager. */
public class p_2 {
    public SignInHubActivity h;
    public final B_2 j = new B_2();
}
