/*
 * Watches the PIN entry view on the lock dialog. Once the entry holds four characters, it checks
 * them half a second later against the PIN stored under "pwd2", decrypted the same way
 * PinDialogShowListener encrypts it. A match, or no stored PIN, marks the activity unlocked, shows
 * the main panel, dismisses the dialog and runs any pending authentication prompt. A mismatch
 * shows a toast and clears the entry.
 */
package com.talvenor.invest.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.talvenor.invest.R;

import app.util.Cipher;
import app.util.Cipher.CipherInput;
import app.util.PayloadHolder;

import auth.AuthPrompt;

import config.CipherDefaults;

import me.philio.pinentry.PinEntryView;

import fingerprint.FingerprintManager;

public final class PinEntryWatcher implements TextWatcher {

    public final MainActivity activity;
    public final AlertDialog dialog;
    public final PinEntryView pinView;

    public PinEntryWatcher(MainActivity activity, PinEntryView pinView, AlertDialog dialog) {
        this.activity = activity;
        this.pinView = pinView;
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only a trimmed length of exactly 4 starts a check; "12 " trims to length 2 and does
        // nothing.
        if (pinView.getText().toString().trim().length() == 4) {
            // The handler binds to the looper of the thread calling afterTextChanged, which is the
            // UI thread, so the delayed run can touch views and dismiss the dialog.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    PayloadHolder payloadHolder = new PayloadHolder(Program.class.getName(), CipherDefaults.KEY_SALT);

                    String savedPwd = Program.prefs.getString("pwd2", null);
                    try {
                        savedPwd = Cipher.decrypt(new CipherInput(savedPwd), payloadHolder.payload);
                    } catch (Exception ex) {
                        // A stored value that does not decrypt is compared as stored, so it never
                        // counts as no PIN.
                    }

                    // The text is read again when the delayed run fires, so it reflects any edit
                    // made during the 500 ms wait.
                    String pwd = pinView.getText().toString();
                    // null here means no PIN was stored. A stored value that failed to decrypt is
                    // compared in its stored form.
                    if (savedPwd == null || pwd.equals(savedPwd)) {
                        activity.unlocked = true;
                        View view = activity.findViewById(R.id.pnlMain);
                        view.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                        // Run the pending prompt, if any
                        AuthPrompt prompt = FingerprintManager.INSTANCE.pendingPrompt.getAndSet(null);
                        if (prompt != null) {
                            try {
                                prompt.proceed();
                            } catch (NullPointerException ex) {
                            }
                        }
                    } else {
                        Toast.makeText(activity, R.string.incorrect_pin, Toast.LENGTH_LONG).show();
                        // Clearing the entry drops its length below four, so the next four digits
                        // start a fresh check.
                        pinView.setText("");
                    }
                }
            }, 500);
        }
    }
}
