package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Listener invoked when an input dialog is confirmed (i.e. OK was tapped).
 */
public final class TextInputConfirmListener implements DialogInterface.OnClickListener {

    /**
     * EditText view containing the new value.
     */
    public final EditText editText;

    /**
     * Invoked on dialog closed.
     */
    public final View.OnClickListener listener;

    /**
     * Ctor.
     *
     */
    public TextInputConfirmListener(View.OnClickListener listener, EditText editText) {
        this.listener = listener;
        this.editText = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (listener != null) {
            // The EditText itself is passed, so the listener reads the value; AlertDialog closes
            // the dialog after its button handler.
            listener.onClick(editText);
        }
    }
}
