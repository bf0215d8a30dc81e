/*
 * Sets up the positive button of a PIN-change dialog so that it checks the entries instead of
 * closing the dialog on every press. On a press it reads the current, new and confirm fields and
 * decrypts the value stored under "pwd2" with a holder built from Program's class name and
 * CipherDefaults.KEY_SALT. It then removes the PIN, stores an encrypted new one, or rejects the
 * input. Each rejection shows a toast and clears the field at fault, and the dialog stays open for
 * another try.
 */
package com.talvenor.invest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvenor.invest.R;

import app.util.AndroidUtils;
import app.util.Cipher;
import app.util.Cipher.CipherInput;
import app.util.PayloadHolder;

import config.CipherDefaults;

public final class PinDialogShowListener implements DialogInterface.OnShowListener {
    public final PreferencesActivity activity;
    public final EditText currentPinField;
    public final EditText newPinField;
    public final EditText confirmPinField;

    public PinDialogShowListener(PreferencesActivity activity,
                                 EditText currentPinField,
                                 EditText newPinField,
                                 EditText confirmPinField) {
        this.activity = activity;
        this.currentPinField = currentPinField;
        this.newPinField = newPinField;
        this.confirmPinField = confirmPinField;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        AlertDialog mDialog = (AlertDialog) dialog;

        // AlertDialog buttons exist only once the dialog is shown, so the button is fetched here.
        // Setting its own click listener replaces the default one that would dismiss the dialog
        // after any press.
        Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same class name and salt pair is used in PinEntryWatcher, so a PIN encrypted
                // here decrypts there.
                PayloadHolder payloadHolder = new PayloadHolder(Program.class.getName(), CipherDefaults.KEY_SALT);

                String currPwd = currentPinField.getText().toString();
                String pwd = newPinField.getText().toString();
                String confirmPwd = confirmPinField.getText().toString();

                EditText control = null;

                // A missing key gives null, which counts as empty below, so with no PIN stored any
                // current entry is accepted.
                String savedPwd = Program.prefs.getString("pwd2", null);
                if (!AndroidUtils.isEmpty(savedPwd)) {
                    try {
                        savedPwd = Cipher.decrypt(new CipherInput(savedPwd), payloadHolder.payload);
                    } catch (Exception ex) {
                        // A stored value that does not decrypt is compared as stored, so it never
                        // counts as no PIN.
                    }
                }

                // Passes when no PIN is stored or the current entry equals the decrypted value;
                // e.g. stored "1234" with current "1234" passes, and current "" fails.
                if (AndroidUtils.isEmpty(savedPwd) || currPwd.equals(savedPwd)) {
                    // Lengths 1 to 3 are rejected; length 0 means removal and 4 or more is
                    // allowed. For example "12" fails here, while "" and "12345" move on to the
                    // confirmation check.
                    if (pwd.length() > 0 && pwd.length() < 4) {
                        Toast.makeText(activity, R.string.incomplete_pin, Toast.LENGTH_LONG).show();
                        control = newPinField;
                    } else if (pwd.equals(confirmPwd)) {
                        // New and confirm both empty means the user asked to remove the PIN.
                        if (pwd.length() == 0) {
                            SharedPreferences.Editor editor = Program.prefs.edit();
                            editor.remove("pwd2");
                            editor.apply();
                            Toast.makeText(activity, R.string.pin_removed, Toast.LENGTH_SHORT).show();
                        } else {
                            String payload;
                            try {
                                payload = Cipher.encrypt(pwd, payloadHolder.payload).toString();
                            } catch (Exception ex) {
                                // With payload null, putString below removes the "pwd2" key, as
                                // SharedPreferences treats a null string that way.
                                payload = null;
                            }
                            Toast.makeText(activity, R.string.pin_set, Toast.LENGTH_SHORT).show();
                            SharedPreferences.Editor editor = Program.prefs.edit();
                            editor.putString("pwd2", payload);
                            editor.apply();
                        }
                        // This is the only dismiss, reached only after a removal or a store; every
                        // other branch leaves the dialog open.
                        dialog.dismiss();
                    } else {
                        control = confirmPinField;
                        Toast.makeText(activity, R.string.pin_not_confirmed, Toast.LENGTH_LONG).show();
                    }
                } else {
                    control = currentPinField;
                    Toast.makeText(activity, R.string.incorrect_pin, Toast.LENGTH_LONG).show();
                }

                // control is the field to clear: the new PIN after a short entry, the confirmation
                // after a mismatch, or the current PIN after a wrong current entry.
                if (control != null) {
                    control.setText("");
                }
            }
        });

    }
}
