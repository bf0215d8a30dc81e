/*
 * Encrypts the text of the clicked EditText with the held payload and stores the result in the app
 * preferences under "ceiPwd".
 */
package com.talvenor.invest.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import app.util.Cipher;
import app.util.PayloadHolder;

public final class CeiPasswordSaver implements View.OnClickListener {

    public final PayloadHolder holder;
    
	public CeiPasswordSaver(PayloadHolder payloadHolder) {
		holder = payloadHolder;
	}

	@Override
	public final void onClick(View v) {
		
        EditText ed = (EditText) v;
        String pwd = ed.getText().toString();
        
        String encpwd = null;
        // If encryption throws, encpwd stays null and null is what gets written under the key.
        try {
            encpwd = Cipher.encrypt(pwd, holder.payload).toString();
        } catch (Exception e) {}
        
        SharedPreferences.Editor edit = Program.prefs.edit();
        edit.putString("ceiPwd", encpwd);
        edit.apply();
		
	}
	
}
