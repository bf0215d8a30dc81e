package app.ui;

import android.content.DialogInterface;

/**
 * Listener invoked to dismiss an alert dialog.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Closes without cancelling, so no cancel listener on the dialog is called.
        dialog.dismiss();
    }
}
