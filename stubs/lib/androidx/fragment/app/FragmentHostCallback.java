package androidx.fragment.app;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

/** Stand-in for the fragment host: the host activity and its fragment manager. */
public class FragmentHostCallback {
    public SignInHubActivity activity;
    public final FragmentManager fragmentManager = new FragmentManager();
}
