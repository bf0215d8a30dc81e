/*
 * Cancel-button handler for input dialogs: it cancels the dialog, then notifies an optional plain
 * click listener.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * Listener invoked when closing an input dialog.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {

    /**
     * Invoked on dialog closed.
     */
    public final View.OnClickListener listener;

    /**
     * Ctor.
     *
     */
    public CancelClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();

        if (listener != null) {
            // The listener gets a null view, since no view is tied to the dialog button.
            listener.onClick(null);
        }
    }
}
