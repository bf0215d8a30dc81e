/*
 * Lets the user create, edit, copy or remove a price alert that watches one asset, one portfolio
 * or the total portfolio. onCreate fills the target, condition and action spinners from the
 * database and from fixed lists. It then either loads an existing alert by the alertId extra or
 * preselects the target from the assetId extra. Picking a target rebuilds the param spinner
 * through loadParamOptions, whose choices depend on the target's asset type, and picking the
 * adjust action reveals the adjustment fields. saveAndFinish checks the inputs, copies every
 * widget value into alert, and updates or inserts it depending on requestMode.
 */
package com.talvenor.invest.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;

import app.model.Alert;
import app.ui.DialogUtils;
import app.ui.ImageSpinnerAdapter;
import app.ui.SpinnerItem;
import app.util.AndroidUtils;

import format.NumberFormatter;
import format.UiUtils;

import java.util.ArrayList;

import ui.listeners.EditMenuBaseActivity;

public class EditAlertActivity extends EditMenuBaseActivity {

	/**
	 * Alert being edited or copied. It is null while creating, so onPrepareOptionsMenu hides copy
	 * and remove and saveAndFinish builds a new one.
	 */
	public Alert alert;
	
	/**
	 * Holds either the create or the edit request code. Only the edit code makes saveAndFinish
	 * update instead of insert, so copies are inserted as new rows.
	 */
	public int requestMode;

	/**
	 * Holds the targets in order: id 0 for the total portfolio, then portfolio ids plus 100000,
	 * then plain asset ids.
	 */
	public Spinner assetSpinner;

	public Spinner paramSpinner;

	public Spinner conditionSpinner;

	public EditText valueEdit;

	public EditText adjustEdit;

	public TextView adjustLabel;

	public Spinner actionSpinner;

	public EditText notesEdit;

	public TextView adjustNoteView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_edit);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		assetSpinner = (Spinner) findViewById(R.id.spAsset);
		// Each target change rebuilds the param choices, since the allowed params depend on the
		// target's type.
		assetSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
                        
                        loadParamOptions();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // nothing to do
                    }
                });
		
		paramSpinner = (Spinner) findViewById(R.id.spParam);
		conditionSpinner = (Spinner) findViewById(R.id.spCondition);
		valueEdit = (EditText) findViewById(R.id.edValue);
		adjustLabel = (TextView) findViewById(R.id.tvAdjust);
		adjustEdit = (EditText) findViewById(R.id.edAdjust);
		adjustNoteView = (TextView) findViewById(R.id.tvAdjustNote);
		actionSpinner = (Spinner) findViewById(R.id.spAction);
		actionSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
                        
                        // Only the action with value 3, labelled with the adjust string, uses the
                        // adjustment fields. The label and edit turn INVISIBLE, so their row keeps
                        // its space, while the note turns GONE and frees its space.
                        SpinnerItem item = (SpinnerItem) actionSpinner.getSelectedItem();
                        if (item.value == 3) {
                            adjustLabel.setVisibility(View.VISIBLE);
                            adjustEdit.setVisibility(View.VISIBLE);
                            adjustNoteView.setVisibility(View.VISIBLE);
                        } else {
                            adjustLabel.setVisibility(View.INVISIBLE);
                            adjustEdit.setVisibility(View.INVISIBLE);
                            adjustNoteView.setVisibility(View.GONE);
                        }
                        
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // nothing to do
                    }
                });
		
		notesEdit = (EditText) findViewById(R.id.edNotes);
		
		// The first item added is the total portfolio with id 0. Each pass adds the pending item
		// and then builds the next one from the cursor, so the loop ends right after the last
		// portfolio is added.
		final ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
		final Cursor portfolios = Program.database.queryPortfolioList();
		String name = getString(R.string.total_portfolio);
		SpinnerItem item = new SpinnerItem(R.drawable.ic_folder_black_36dp, 0, name);
		while (true) {
			items.add(item);
			if (portfolios.moveToNext()) {
				name = portfolios.getString(portfolios.getColumnIndexOrThrow("name"));
				// portfolios share the spinner with assets, so their ids are shifted by 100000
				int id = portfolios.getInt(portfolios.getColumnIndexOrThrow("_id")) + 100000;
				item = new SpinnerItem(R.drawable.ic_folder_black_36dp, id, name);
			} else {
				break;
			}
		}
		portfolios.close();
		
		// Assets follow the portfolios in query order, keyed by their own ids and shown with the
		// icon for their type.
		final Cursor cursor = Program.database.queryAssetsByName(false);
		int iconRes;
		int id;
		while (cursor.moveToNext()) {
			iconRes = UiUtils.getIconRes(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
			name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			items.add(new SpinnerItem(iconRes, id, name));
		}
		
		cursor.close();
		
		assetSpinner = (Spinner) findViewById(R.id.spAsset);
		final SpinnerAdapter adapter = new ImageSpinnerAdapter(
				EditAlertActivity.this, items);
		assetSpinner.setAdapter(adapter);

		// Conditions 1 to 6 in order. Their ids are stored in alert.condition and matched by id
		// when editing.
		ArrayAdapter<SpinnerItem> conditionAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
		conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		conditionAdapter.add(new SpinnerItem(1, Alert.conditionText(1)));
		conditionAdapter.add(new SpinnerItem(2, Alert.conditionText(2)));
		conditionAdapter.add(new SpinnerItem(3, Alert.conditionText(3)));
		conditionAdapter.add(new SpinnerItem(4, Alert.conditionText(4)));
        conditionAdapter.add(new SpinnerItem(5, Alert.conditionText(5)));
        conditionAdapter.add(new SpinnerItem(6, Alert.conditionText(6)));
		
        conditionSpinner.setAdapter(conditionAdapter);
        
        ArrayAdapter<SpinnerItem> actionAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionAdapter.add(new SpinnerItem(0, getString(R.string.remove)));
        actionAdapter.add(new SpinnerItem(1, getString(R.string.disable)));
        actionAdapter.add(new SpinnerItem(2, getString(R.string.invert)));
        actionAdapter.add(new SpinnerItem(3, getString(R.string.adjust)));
        
        actionSpinner.setAdapter(actionAdapter);
        
        // New alerts default to the action with id 1, labelled with the disable string.
        AndroidUtils.selectItemById(actionSpinner, 1);
        
		if (getIntent().hasExtra("alertId")) {
			// A copy starts from an existing alert but keeps the create code, so saving inserts
			// rather than overwriting the source. Only a real edit changes the title.
			requestMode = getIntent().getBooleanExtra("isCopy", false) ? AlertActivity.REQUEST_CREATE_ALERT : AlertActivity.REQUEST_EDIT_ALERT;
			if (requestMode == AlertActivity.REQUEST_EDIT_ALERT) {
				setTitle(R.string.edit_alert);
			}
			alert = Program.database.getAlert(getIntent().getIntExtra("alertId", 0));
			// Example: an alert with portfolioId 7 selects item 100007. With neither id set, it
			// selects the total portfolio item 0.
			if (alert.portfolioId > 0) {
				AndroidUtils.selectItemById(assetSpinner, alert.portfolioId + 100000);
			} else if (alert.assetId > 0) {
				AndroidUtils.selectItemById(assetSpinner, alert.assetId);
			} else {
				AndroidUtils.selectItemById(assetSpinner, 0);
			}
			// Called directly so paramSpinner already holds this target's params before
			// alert.param is matched by id below.
			loadParamOptions();
			AndroidUtils.selectItemById(paramSpinner, alert.param);
			AndroidUtils.selectItemById(conditionSpinner, alert.condition);
			AndroidUtils.selectItemById(actionSpinner, alert.action);
			// The value is shown with two decimals. The adjust text is restored as stored, which
			// may include a percent sign.
			valueEdit.setText(NumberFormatter.formatPlain(alert.value, 2));
			adjustEdit.setText(alert.adjust);
			notesEdit.setText(alert.notes);

		} else {
			requestMode = AlertActivity.REQUEST_CREATE_ALERT;
			// Without an assetId extra, the id 0 selects the total portfolio item.
			final int assetId = getIntent().getIntExtra("assetId", 0);
			AndroidUtils.selectItemById(assetSpinner, assetId);
		}
		
	}
	
	/**
	 * Rebuilds paramSpinner's choices for the selected target, then restores the previous position
	 * if the new list is long enough. The position is kept, not the param id, so switching between
	 * lists that start with different params can change which param ends up selected.
	 */
	public final void loadParamOptions() {

		int prevPosition = paramSpinner.getSelectedItemPosition();

		final ArrayAdapter<SpinnerItem> paramAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
		paramAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final SpinnerItem item = (SpinnerItem) assetSpinner.getSelectedItem();
		final int assetId = item.value;

		// The total portfolio (0) and shifted portfolio ids (above 100000) have no asset type and
		// get params 1 to 3.
		if (assetId == 0 || assetId > 100000) {

			paramAdapter.add(new SpinnerItem(1, getString(Alert.paramRes(1))));
			paramAdapter.add(new SpinnerItem(2, getString(Alert.paramRes(2))));
			paramAdapter.add(new SpinnerItem(3, getString(Alert.paramRes(3))));

		} else {

			final String sql = "SELECT type FROM Asset WHERE _id = " + assetId;
			final Cursor cursor = Program.database.db.rawQuery(sql, null);
			// Stays -1 when no Asset row matches, which falls through to the full list of params 0
			// to 4.
			int assetType = -1;
			if (cursor.moveToFirst()) {
				assetType = cursor.getInt(0);
			}
			cursor.close();

			// Traced per type: type 3 gives only param 1, type 4 only param 0, type 8 params 1 to
			// 4, and any other type params 0 to 4.
			if (assetType != 3 && assetType != 8) {
				paramAdapter.add(new SpinnerItem(0, getString(Alert.paramRes(0))));
			}
			if (assetType != 4) {
				paramAdapter.add(new SpinnerItem(1, getString(Alert.paramRes(1))));
				if (assetType != 3) {
					paramAdapter.add(new SpinnerItem(2, getString(Alert.paramRes(2))));
					paramAdapter.add(new SpinnerItem(3, getString(Alert.paramRes(3))));
					paramAdapter.add(new SpinnerItem(4, getString(Alert.paramRes(4))));
				}
			}
		}

		paramSpinner.setAdapter(paramAdapter);
		
		// Example: position 3 is kept when moving to a five-item list. It is dropped when moving
		// to a three-item list, and the new adapter's first item stays selected.
		if (paramSpinner.getCount() > prevPosition) {
			paramSpinner.setSelection(prevPosition);
		}

	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {

		final MenuItem copy = menu.findItem(R.id.menCopy);
		final MenuItem remove = menu.findItem(R.id.menRemove);
		// Copy and remove need a stored alert, so they show only once alert is loaded, which
		// includes copy mode.
		final boolean exists = alert != null;
		copy.setVisible(exists);
		remove.setVisible(exists);

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menCopy:
			// Opens a fresh copy screen for the same alert and closes this one, so going back does
			// not return here.
			final int alertId = this.alert.id;
			final Intent intent = new Intent(EditAlertActivity.this, EditAlertActivity.class);
			intent.putExtra("alertId", alertId);
			intent.putExtra("isCopy", true);
			startActivityForResult(intent, AlertActivity.REQUEST_CREATE_ALERT);
			finish();
			break;
		case R.id.menRemove:
			DialogUtils.showDialogRes(
					EditAlertActivity.this,
					R.string.remove_alert,
					R.string.confirm_removal,
					R.string.yes,
					R.string.cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Runs only after the user confirms. The cancel button gets no
							// listener.
							Program.database.deleteAlert(alert.id);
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

		final double value = AndroidUtils.toDoubleOrZero(valueEdit.getText().toString());
		int message = 0;

		// A value that reads as zero is rejected first. The adjustment is checked only when action
		// 3 is chosen, after all percent signs are removed, so 5% is read as 5.
		if (value == 0.0) {
			message = R.string.value_must_be_informed;
		} else if (((SpinnerItem)actionSpinner.getSelectedItem()).value == 3 &&
                AndroidUtils.toDoubleOrZero(adjustEdit.getText().toString().replace("%", "")) == 0) {
		    message = R.string.invalid_adjustment_value;
		}

		isWrong = message != 0;

		if (isWrong) {

			Toast.makeText(EditAlertActivity.this, message, Toast.LENGTH_LONG).show();

		} else {
        	
			final int assetId = ((SpinnerItem) assetSpinner.getSelectedItem()).value;
			if (alert == null) {
				alert = new Alert();
			}

			// Splits the combined spinner id back apart. For example, 100007 becomes portfolioId 7
			// with assetId 0, and 42 becomes assetId 42 with portfolioId 0. The total portfolio
			// leaves both at 0.
			if (assetId > 100000) {
				alert.assetId = 0;
				alert.portfolioId = assetId - 100000;
			} else {
				alert.assetId = assetId;
				alert.portfolioId = 0;
			}
			alert.param = ((SpinnerItem) paramSpinner.getSelectedItem()).value;
			alert.condition = ((SpinnerItem) conditionSpinner.getSelectedItem()).value;
			alert.value = value;
			alert.action = ((SpinnerItem) actionSpinner.getSelectedItem()).value;
			// The adjust text is saved raw, percent sign included, even when another action is
			// chosen.
			alert.adjust = adjustEdit.getText().toString();
			// Every save re-enables the alert.
			alert.enabled = true;
			alert.notes = notesEdit.getText().toString();

			if (requestMode == AlertActivity.REQUEST_EDIT_ALERT) {
				Program.database.updateAlert(alert);
			} else {
				Program.database.insertAlert(alert);
			}

			// Reached only after a successful check and write. A failed check keeps the screen
			// open with a toast.
			super.saveAndFinish();
        	
        }

	}

}
