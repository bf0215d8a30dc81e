/*
 * Settings screen built from the preferences XML, with a toolbar inserted by hand above the list
 * and above the dialog of any nested preference screen. onPreferenceClick dispatches on the
 * preference key to open pickers, dialogs and other screens: a two-step start and end time pick, a
 * PIN dialog, the news sources screen, single-choice lists for the starting portfolio and default
 * account, the system notification page, the update log, and an encrypted password entry. While
 * resumed, the activity listens to preference changes and reapplies update scheduling, number
 * formatting or language as their keys change.
 */
package com.talvenor.invest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;
import com.talvenor.invest.receiver.ServiceReceiver;

import app.ui.ActivityNavigator;
import app.ui.DialogUtils;

import app.util.AndroidUtils;
import app.util.Cipher;
import app.util.PayloadHolder;

import config.CipherDefaults;

import format.NumberFormatter;
import format.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ui.listeners.PinDialogCancelListener;
import ui.listeners.DefaultAccountListener;
import ui.listeners.DelegatePreferenceActivity;
import ui.listeners.DialogDismissListener;
import ui.listeners.InitialPortfolioListener;

public class PreferencesActivity extends DelegatePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener,
        Preference.OnPreferenceClickListener {

    public TimePickerDialog timeDialog;
    /**
     * True while the start-time dialog is the open one; onTimeSet uses it to decide whether the
     * chosen time is the start or the end of the update window.
     */
    public boolean pickingStart;
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        
        if ("updatePeriod".equals(preference.getKey())) {
            
            // Defaults of 8:00 apply when no start time has been saved.
            int hour = Program.prefs.getInt("updateStartHour", 8);
            int minute = Program.prefs.getInt("updateStartMinute", 0);
            
            timeDialog = new TimePickerDialog(this, this, hour, minute, DateFormat.is24HourFormat(this));
            timeDialog.setTitle(getString(R.string.start_time));
            timeDialog.show();
            
            // Marks the next onTimeSet as the start-time pick.
            pickingStart = true;
        
        } else if ("pwd2".equals(preference.getKey())) {
            
            View layout = getLayoutInflater().inflate(R.layout.password_set, null);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            AlertDialog dlg = builder.create();
            
            EditText edCurrent = (EditText) layout.findViewById(R.id.edPassword);
            
            // The current-PIN field is shown only when a PIN is already stored, so a first setup
            // asks just for the new value and its confirmation.
            int visibility = View.GONE;
            if (!AndroidUtils.isEmpty(Program.prefs.getString("pwd2", null))) {
                visibility = View.VISIBLE;
            }
            
            edCurrent.setVisibility(visibility);
            
            EditText edNew = (EditText) layout.findViewById(R.id.edNew);
            edNew.setVisibility(View.VISIBLE);
            
            EditText edConfirm = (EditText) layout.findViewById(R.id.edConfirm);
            edConfirm.setVisibility(View.VISIBLE);
            
            dlg.setTitle(getString(R.string.pin));
            // The positive button gets no click listener here; the show listener receives all
            // three fields.
            dlg.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
            dlg.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new PinDialogCancelListener());
            dlg.setOnShowListener(new PinDialogShowListener(this, edCurrent, edNew, edConfirm));
            
            dlg.show();
            
        } else if ("rssFeeds".equals(preference.getKey())) {
            
            startActivity(new Intent(this, NewsSourcesActivity.class));
       
        } else if ("initialPortfolio".equals(preference.getKey())) {
            
            // The stored value -2, also the default, selects Summary at index 0, -1 selects No
            // portfolio at index 2, and any other value starts at index 1, All assets, until a
            // portfolio id matches it.
            int initPort = Program.prefs.getInt("initialPortfolio", -2);
            int selectedIndex = 1;
            
            if (initPort == -2) {
                selectedIndex = 0;
            } else if (initPort == -1) {
                selectedIndex = 2;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_portfolio);
            
            List<String> portfolios = new ArrayList<>();
            portfolios.add(getString(R.string.summary));
            portfolios.add(getString(R.string.all_assets));
            portfolios.add(getString(R.string.no_portfolio));
            
	        Cursor cursor = Program.database.queryPortfolioList();
	        while (cursor.moveToNext()) {
	        	
	            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	            portfolios.add(name);
	            
	            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	        	// Example: initPort 7 matching the portfolio at cursor position 0 gives index 3.
	        	if (initPort == id) {
	        		// the first three entries are the fixed choices above
	        		selectedIndex = cursor.getPosition() + 3;
	        	}
	        	
	        }
	        
	        cursor.close();
            
            String[] portfoliosArray = new String[portfolios.size()];
            portfolios.toArray(portfoliosArray);
            
            builder.setSingleChoiceItems(portfoliosArray, selectedIndex, new InitialPortfolioListener());
            builder.create().show();

        } else if ("defaultAccount".equals(preference.getKey())) {
        	
            // 0 is the stored value for no default account, matched by the leading "none" entry at
            // index 0.
            int defaultAccountId = Program.prefs.getInt("defaultAccount", 0);
            int selectedIndex = 0;
            
            ArrayList<Integer> accountIds = new ArrayList<>();
            // accountIds runs parallel to accountTitles, so dialog index i names the account
            // accountIds.get(i).
            accountIds.add(0);
            
            List<String> accountTitles = new ArrayList<>();
            accountTitles.add(getString(R.string.none_f));
            
	        Cursor cursor = Program.database.queryAssetsByType(3);
	        while (cursor.moveToNext()) {
	        	
	            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
	            
	            accountIds.add(id);
	            accountTitles.add(name);
	            
	        	if (defaultAccountId == id) {
	        		// The +1 skips the "none" entry; an account at cursor position 2 becomes index
	        		// 3.
	        		selectedIndex = cursor.getPosition() + 1;
	        	}
	        	
	        }
	        
	        cursor.close();
            
            String[] titlesArray = new String[accountTitles.size()];
            accountTitles.toArray(titlesArray);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_account);
            
            builder.setSingleChoiceItems(
                titlesArray, selectedIndex, new DefaultAccountListener(accountIds));
            builder.create().show();

        } else if ("notifications".equals(preference.getKey())) {
        	
        		Intent intent = new Intent();
        		
        		// Opens the system notification settings page for this app; both the
        		// "app_package"/"app_uid" extras and the provider-prefixed package extra are set,
        		// so either form the settings screen reads is present.
        		intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        		intent.putExtra("app_package", getPackageName());
        		intent.putExtra("app_uid", getApplicationInfo().uid);
        		
        		intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

        		startActivity(intent);
            
        } else if ("updateLog".equals(preference.getKey())) {

            File log = new File(getFilesDir(), "UpdateLog.txt");
            startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("url", Uri.fromFile(log).toString()));

        } else if ("ceiPwd".equals(preference.getKey())) {
            // The same holder is handed to CeiPasswordSaver, so saving encrypts with the payload
            // used here to decrypt.
            PayloadHolder payloadHolder = new PayloadHolder(Program.class.getName(), CipherDefaults.KEY_SALT);
            String storedPwd = Program.prefs.getString("ceiPwd", null);
            String ceiPwd = null;
            
            // A stored value is decrypted for display and ceiPwd stays null if decryption throws;
            // an empty or missing value is passed through unchanged.
            if (!AndroidUtils.isEmpty(storedPwd)) {
                try {
                    ceiPwd = Cipher.decrypt(new Cipher.CipherInput(storedPwd), payloadHolder.payload);
                } catch (Exception e) {}
            } else {
                ceiPwd = storedPwd;
            }
            
            String title = getString(R.string.password);
            CeiPasswordSaver ceiPasswordSaver = new CeiPasswordSaver(payloadHolder);
            
            // The input is a password-type text field, and CeiPasswordSaver is the listener that
            // stores the new value.
            DialogUtils.showInputDialog(
            	this, title, null, ceiPwd, new EditText(this), 
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 
                ceiPasswordSaver, null
            );
            
        }
        
        // Returning false leaves the click unhandled, so any default handling for the preference
        // still runs.
        return false;
        
    }

    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        
        if (preference instanceof PreferenceScreen) {
            PreferenceScreen prefScreen = (PreferenceScreen) preference;
            Dialog dialog = prefScreen.getDialog();
            
            ViewGroup toolbarContainer;
            
            // put a toolbar above the nested screen's list
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From N on, the content's first child wraps the list; its children are cleared
                // and only the toolbar and the list wrapper are added back, in that order, putting
                // the toolbar on top.
                ViewGroup root = dialog.findViewById(android.R.id.content);
                ViewGroup mainWrapper = (ViewGroup) root.getChildAt(0);
                ViewGroup listViewWrapper = (ViewGroup) mainWrapper.getChildAt(0);
                
                mainWrapper.removeAllViews();
                
                toolbarContainer = (ViewGroup) LayoutInflater.from(this).inflate(
                    R.layout.toolbar, mainWrapper, false);
                mainWrapper.addView(toolbarContainer);
                mainWrapper.addView(listViewWrapper);
            } else {
                // Before N the toolbar is inserted at index 0 of the list's own parent.
                ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.list).getParent();
                
                toolbarContainer = (ViewGroup) LayoutInflater.from(this).inflate(
                    R.layout.toolbar, root, false);
                root.addView(toolbarContainer, 0);
            }
            
            Toolbar toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
            toolbar.setTitle(prefScreen.getTitle());
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            // The back arrow dismisses the nested screen's dialog, returning to the parent screen.
            toolbar.setNavigationOnClickListener(new DialogDismissListener(dialog));
        }

        // Returns false whatever super returned.
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The list's great-grandparent is the container the toolbar goes into, and index 0 places
        // it above the list; this depends on the platform's preference layout nesting.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();
        ViewGroup toolbarContainer = (ViewGroup) LayoutInflater.from(this).inflate(
        	R.layout.toolbar, root, false);
        root.addView(toolbarContainer, 0);
        
        Toolbar toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        addPreferencesFromResource(R.xml.preferences);
        
        Preference updating = 	   findPreference("updatePeriod");
        Preference pwd2 = 		   findPreference("pwd2");
        Preference rssFeeds = 	   findPreference("rssFeeds");
        Preference initPort =      findPreference("initialPortfolio");
        Preference defacc =        findPreference("defaultAccount");
        Preference notifications = findPreference("notifications");
        findPreference("updateLog").setOnPreferenceClickListener(this);
        
        // Only these keys get this activity as click listener; other preferences keep their
        // default click handling.
        updating.setOnPreferenceClickListener(this);
        pwd2.setOnPreferenceClickListener(this);
        rssFeeds.setOnPreferenceClickListener(this);
        initPort.setOnPreferenceClickListener(this);
        defacc.setOnPreferenceClickListener(this);
        
        // Below API 21 the notifications entry is disabled and gets no listener.
        if (Build.VERSION.SDK_INT >= 21) {
        		notifications.setOnPreferenceClickListener(this);
        } else {
        		notifications.setEnabled(false);
        }
        
        String currency = Program.prefs.getString("localCurrency", null);
        
        // Remove the CEI import preference screen option
        Preference cei = findPreference("prefCEI");
        PreferenceScreen transScreen = (PreferenceScreen) findPreference("prefTrans");
        transScreen.removePreference(cei);
        
        // An optional "pref" extra names a preference to open at start: its order is passed as the
        // row position to the root screen's onItemClick, simulating a tap. The key must exist and
        // its order must equal its row position; a missing key throws and a mismatch opens another
        // row.
        String pref = getIntent().getStringExtra("pref");
        if (pref != null) {
            int ordinal = findPreference(pref).getOrder();
            getPreferenceScreen().onItemClick(null, null, ordinal, 0);
        }
        
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
	    		return true;
	    		
	    	default:
	    		return super.onOptionsItemSelected(item);
    	}
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are handled only while this screen
        // is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("updateInterval".equals(key)) {
            // A change to the update interval sends the schedule-update action to ServiceReceiver.
            Intent serviceIntent = new Intent(this, ServiceReceiver.class);
            serviceIntent.setAction("com.talvenor.invest.action.SCHEDULE_UPDATE_SERVICE");
            sendBroadcast(serviceIntent);
        } else if ("numberFormat".equals(key) || "shortenNumbers".equals(key) || "hideDecimals".equals(key)) {
            // Any of the three number settings re-reads all three, since configure takes them
            // together; numberFormat is stored as a string and parsed, defaulting to "0".
            NumberFormatter.configure(this,
            	Integer.parseInt(Program.prefs.getString("numberFormat", "0")), 
            	Program.prefs.getBoolean("shortenNumbers", true),
                Program.prefs.getBoolean("hideDecimals", false));
        } else if ("language".equals(key)) {
            UiUtils.setLanguage(this, Program.prefs.getString("language", "auto"));
        }     
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The first call saves the start and goes straight on to the end-time dialog, default
        // 18:00; the second call saves the end. Cancelling the end dialog keeps the new start with
        // the old end.
        if (pickingStart) {
            
            SharedPreferences.Editor edit = Program.prefs.edit();
            edit.putInt("updateStartHour", view.getCurrentHour());
            edit.putInt("updateStartMinute", view.getCurrentMinute());
            edit.apply();
            
            int endHour = Program.prefs.getInt("updateEndHour", 18);
            int endMinute = Program.prefs.getInt("updateEndMinute", 0);
            
            timeDialog = new TimePickerDialog(this, this, endHour, endMinute, DateFormat.is24HourFormat(this));
            timeDialog.setTitle(getString(R.string.end_time));
            timeDialog.show();
            
            pickingStart = false;
            
        } else {
            
            SharedPreferences.Editor edit = Program.prefs.edit();
            edit.putInt("updateEndHour", view.getCurrentHour());
            edit.putInt("updateEndMinute", view.getCurrentMinute());
            edit.apply();
            
        }
        
    }

}
