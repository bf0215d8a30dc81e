/*
 * Lets the user create, edit, copy or remove a dated event, optionally tied to an asset, with
 * reminder, to-do and repeat settings. onCreate builds the asset spinner with a leading none entry
 * and wires the date field, the today button and the frequency spinner. It then loads the event
 * named by the eventId extra or preselects the assetId extra. saveAndFinish checks the date and
 * title, copies the widgets into event, and updates or inserts its Events row. Both saving and
 * removing send an update broadcast to the agenda widget so it redraws.
 */
package com.talvenor.invest.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.widget.AgendaWidgetProvider;

import app.db.InvestDatabase;
import app.model.Notice;
import app.ui.DialogUtils;
import app.ui.ImageSpinnerAdapter;
import app.ui.SpinnerItem;
import app.util.AndroidUtils;

import format.NumberFormatter;
import format.UiUtils;

import java.util.ArrayList;
import java.util.Date;

import ui.listeners.EditMenuBaseActivity;

/**
 * Creates or edits an event stored as a Notice. repeat holds the frequency position and interval
 * the repeat interval.
 */
public class EditEventActivity extends EditMenuBaseActivity {

	/**
	 * Stored event being edited or copied. It is null when creating, which hides copy and remove.
	 */
	public Notice event;
	
	public EditText titleEdit;

	public EditText notesEdit;

	/**
	 * 14 for creating or copying and 15 for editing. Only 15 updates or deletes the stored row;
	 * the other code inserts.
	 */
	public int requestMode;

	public Spinner assetSpinner;

	public CheckBox todoCheck;

	public Spinner frequencySpinner;

	public EditText intervalEdit;

	public CheckBox remindCheck;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.event_edit);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		assetSpinner = (Spinner) findViewById(R.id.spAsset);

		dateField = (EditText) findViewById(R.id.edDate);
		// Tapping the field opens the date picker instead of letting the user type.
		dateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		ImageButton todayButton = (ImageButton) findViewById(R.id.btnToday);
		todayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces date with the current moment and refreshes the field's text from it.
				date = new Date();
				updateDateText();
			}
		});

		remindCheck = (CheckBox) findViewById(R.id.chkRemind);
		todoCheck = (CheckBox) findViewById(R.id.chkTodo);

		frequencySpinner = (Spinner) findViewById(R.id.spFrequency);
		frequencySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                            int position, long arg3) {
                        
                        // Position 0 means no repeat, so the interval and its label disappear. Any
                        // other position shows them and fills an empty interval with 1.
                        if (position == 0) {
                            intervalEdit.setVisibility(View.GONE);
                        } else {
                            if (AndroidUtils.isEmpty(intervalEdit.getText().toString())) {
                                intervalEdit.setText("1");
                            }
                            intervalEdit.setVisibility(View.VISIBLE);
                        }
                        // The label copies the edit's visibility, so the two show or hide
                        // together.
                        findViewById(R.id.tvInterval).setVisibility(intervalEdit.getVisibility());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // nothing to do
                    }
                });

		intervalEdit = (EditText) findViewById(R.id.edInterval);

		titleEdit = (EditText) findViewById(R.id.edTitle);
		notesEdit = (EditText) findViewById(R.id.edNotes);
		
		final ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
		// The none entry has id 0, which is saved as assetId 0 for events tied to no asset.
		final String none = "(" + getString(R.string.none) + ")";
		SpinnerItem noAssetItem = new SpinnerItem(0, none);
		items.add(noAssetItem);
		
		String name;
		int iconRes;
		int id;
		
		// Each asset becomes an item keyed by its own id and shown with the icon for its type.
		final Cursor cursor = Program.database.queryAssetsByName(false);
		while (cursor.moveToNext()) {
			iconRes = UiUtils.getIconRes(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
			name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			items.add(new SpinnerItem(iconRes, id, name));
		}
		
		cursor.close();
		
		assetSpinner = (Spinner) findViewById(R.id.spAsset);
		SpinnerAdapter adapter = new ImageSpinnerAdapter(
				EditEventActivity.this, items);
		assetSpinner.setAdapter(adapter);

		if (getIntent().hasExtra("eventId")) {
			// A copy keeps code 14, so saving inserts a new row. The title changes only for a real
			// edit (15).
			requestMode = getIntent().getBooleanExtra("isCopy", false) ? 14 : 15;
			if (requestMode == 15) {
				setTitle(R.string.edit_event);
			}
			this.event = Program.database.getEvent(getIntent().getIntExtra("eventId", 0));
			// An agenda widget's expiration row (id 0) is no stored event, as in the events list.
			if (event == null) {
				Toast.makeText(this, R.string.cannot_edit_event, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Keeps the stored date, so saving without opening the picker writes it back
			// unchanged.
			date = event.date;
			if (event.assetId > 0) {
				AndroidUtils.selectItemById(assetSpinner, event.assetId);
			} else {
				AndroidUtils.selectItemById(assetSpinner, 0);
			}
			dateField.setText(NumberFormatter.formatDate(this, event.date, 1, false));
			titleEdit.setText(event.title);
			notesEdit.setText(event.notes);
			remindCheck.setChecked(event.remind);
			// Repeat is a spinner position, not an id, so it must match the frequency list's
			// order. An interval of 0 leaves the field empty.
			frequencySpinner.setSelection(event.repeat);
			if (event.interval > 0) {
				intervalEdit.setText(String.valueOf(event.interval));
			}
			todoCheck.setChecked(event.todo);
		} else {
			// New events start on the current date with the asset from the assetId extra, or the
			// none entry for 0.
			requestMode = 14;
			int assetId = getIntent().getIntExtra("assetId", 0);
			AndroidUtils.selectItemById(assetSpinner, assetId);
			date = new Date();
		}
		
		updateDateText();
		
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {

		// Copy and remove appear only when an event was loaded, which includes copy mode.
		menu.findItem(R.id.menCopy).setVisible(event != null);
		menu.findItem(R.id.menRemove).setVisible(event != null);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menCopy:
			
        	final int eventId = this.event.id;
			final Intent intent = new Intent(EditEventActivity.this, EditEventActivity.class);
			intent.putExtra("eventId", eventId);
			intent.putExtra("isCopy", true);
			// Opens a copy screen for the same event and closes this one.
			startActivityForResult(intent, 14);
			finish();
			
			break;
		case R.id.menRemove:
			
			DialogUtils.showDialogRes(
					EditEventActivity.this,
					R.string.remove_event,
					R.string.confirm_removal,
					R.string.yes,
					R.string.cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// After deleting, the agenda widget is told to refresh so it stops
							// showing the event. A copy is not stored yet and still holds the
							// original's row id, so removing it only discards it.
							if (requestMode == 15) {
								Program.database.db.delete("Events", "_id = " + event.id, null);
							}
							Context context = getApplicationContext();
							Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
							ComponentName widget = new ComponentName(context, AgendaWidgetProvider.class);
							// The explicit component limits the update broadcast to
							// AgendaWidgetProvider.
							update.setComponent(widget);
							context.sendBroadcast(update);
							finish();
						}
					},
					null);
			
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
		
	}
	
	@Override
    public final void saveAndFinish() {
		
		final boolean isWrong;

		int message = 0;

		// The date check reads the field's text rather than date, so an empty field blocks saving.
		if (dateField.getText().length() == 0) {
			message = R.string.please_inform_the_event_date;
		} else if (titleEdit.getText().length() == 0) {
			message = R.string.please_inform_the_event_description_;
		} 

		isWrong = message != 0;

		if (isWrong) {

			Toast.makeText(EditEventActivity.this, message, Toast.LENGTH_LONG).show();

		} else {
        	
			if (event == null) {
				event = new Notice();
			}

            // Id 0 from the none entry stores an event with no asset.
            final int assetId = ((SpinnerItem) assetSpinner.getSelectedItem()).value;
            
            event.assetId =  assetId;
 			event.date = date;
			event.title = titleEdit.getText().toString();
			event.remind = remindCheck.isChecked();
			event.todo = todoCheck.isChecked();
			// Stores the frequency position itself, matching how onCreate restores it.
			event.repeat = frequencySpinner.getSelectedItemPosition();
			// The interval is parsed only for repeating frequencies. Otherwise it is stored as 0.
			// An empty field counts as 1, the value the frequency listener puts in it.
			String interval = intervalEdit.getText().toString();
			event.interval = frequencySpinner.getSelectedItemPosition() > 0 ? (AndroidUtils.isEmpty(interval) ? 1 : Integer.parseInt(interval)) : 0;
			event.notes = notesEdit.getText().toString();
			if (requestMode == 15) {
				Program.database.updateEvent(event);
			} else {
				ContentValues values = InvestDatabase.eventValues(event);
				// SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is
				// cast to int and kept in event.id.
				event.id = (int) Program.database.db.insert("Events", null, values);
			}
			
			Context context = getApplicationContext();
			// The same widget refresh as after removal, so the agenda shows the new or changed
			// event.
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			ComponentName widget = new ComponentName(context, AgendaWidgetProvider.class);
			update.setComponent(widget);
			context.sendBroadcast(update);
			
			// Runs only after the row is written and the widget is notified.
			super.saveAndFinish();
        	
        }
		
	}

}
