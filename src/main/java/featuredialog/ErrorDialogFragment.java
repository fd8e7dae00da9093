/*
 * Dialog fragment that shows a preset AlertDialog and forwards cancellation to an optional
 * listener. When no dialog was set, it turns off dialog showing and returns a single blank
 * AlertDialog, created lazily and then reused.
 */
package featuredialog;

import app.checks.Checks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
    public AlertDialog dialog;
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog fallbackDialog;

    public ErrorDialogFragment() {}

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no listener set, a cancel is ignored.
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = this.dialog;
        if (dialog == null) {
            // No dialog was supplied, so show an empty one instead
            setShowsDialog(false);
            if (this.fallbackDialog == null) {
                Activity activity = getActivity();
                // Creating the placeholder needs an attached activity.
                Checks.checkNotNull(activity);
                this.fallbackDialog = (new AlertDialog.Builder(activity)).create();
            }
            return this.fallbackDialog;
        }
        return dialog;
    }

    /**
     * The int argument is ignored; all fields start as null.
     */
    public ErrorDialogFragment(int i) {}
}
