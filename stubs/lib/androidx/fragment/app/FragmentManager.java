package androidx.fragment.app;

import app.signin.ScanClient;

import java.util.ArrayDeque;

/** Stand-in for the fragment manager: the pending activity-result launches, the fragment store, the host and the lifecycle dispatcher. */
public class FragmentManager {
    public Fragment parent;
    public final ArrayDeque<LaunchedFragmentInfo> launchedFragments = new ArrayDeque<>();
    public final FragmentStore fragmentStore = new FragmentStore();
    public FragmentHostCallback host;
    public ScanClient lifecycleCallbacksDispatcher = new ScanClient(this);

    public boolean execPendingActions() {
        // Always false; androidx runs the queued transactions and reports whether any ran.
        return false;
    }
}
