/*
 * Creates or edits a portfolio record through Program.database. When the intent carries a
 * portfolioId, the stored Profile is loaded into the form and saveAndFinish later updates it.
 * Otherwise a new Profile is inserted and its id is returned to the caller. Removal is offered
 * only for a saved portfolio, and deletePortfolio removes the row, optionally with assets linked
 * to no other portfolio.
 */
package com.talvenor.invest.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.db.InvestDatabase;
import app.model.Profile;
import app.ui.DialogUtils;
import app.util.AndroidUtils;

import com.talvenor.invest.R;

import format.NumberFormatter;

import ui.listeners.EditMenuBaseActivity;

public class EditPortActivity extends EditMenuBaseActivity {

	public EditText nameEditor, valueEditor;
	public EditText depositsEditor, rateEditor, notesEditor;
	/**
	 * Zero means a new portfolio. A positive id selects the update path, the Remove menu item and
	 * the copy source.
	 */
	public int portfolioId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.port_edit);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nameEditor = (EditText) findViewById(R.id.edName);
		valueEditor = (EditText) findViewById(R.id.edValue);
		dateField = (EditText) findViewById(R.id.edDate);
		dateField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePicker();
			}
		});
		depositsEditor = (EditText) findViewById(R.id.edDeposits);
		rateEditor = (EditText) findViewById(R.id.edRate);		
		notesEditor = (EditText) findViewById(R.id.edNotes);		

		Intent intent = getIntent();
		if (intent.hasExtra("portfolioId")) {
			portfolioId = intent.getIntExtra("portfolioId", 0);
			Profile profile = Program.database.getPortfolio(portfolioId);
			if (profile != null) {
				setTitle(R.string.edit_portfolio);
				nameEditor.setText(profile.name);
				// Target value, deposits and rate are shown only when positive; otherwise the
				// field is left empty.
				if (profile.targetValue > 0) {
					valueEditor.setText(NumberFormatter.formatPlain(profile.targetValue, 2));
				}
				if (profile.deposits > 0) {
					depositsEditor.setText(NumberFormatter.formatPlain(profile.deposits, 2));
				}
				if (profile.targetRate > 0) {
					rateEditor.setText(NumberFormatter.formatPlain(profile.targetRate, 2));
				}
				notesEditor.setText(profile.notes);
				// The profile's target date is the portfolio date.
				date = profile.targetDate;
			}
		}
		updateDateText();
	}

	@Override
	public void saveAndFinish() {
		String name = nameEditor.getText().toString();

		if (AndroidUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.inform_the_portfolio_name, Toast.LENGTH_LONG).show();
			return;
		}
		
		double value = AndroidUtils.toDoubleOrZero(valueEditor.getText().toString());
		double deposits = AndroidUtils.toDoubleOrZero(depositsEditor.getText().toString());
		float rate = AndroidUtils.toFloatOrZero(rateEditor.getText().toString());

		// For an existing id, the stored record is reloaded and overwritten field by field before
		// the update.
		Profile profile = portfolioId > 0 ? Program.database.getPortfolio(portfolioId) : new Profile();
		profile.name = name;
		profile.targetValue = value;
		profile.targetDate = date;
		profile.deposits = deposits;  
		profile.targetRate = rate;
		profile.notes = notesEditor.getText().toString();
		
		if (portfolioId > 0) {
			Program.database.updatePortfolio(profile);
			super.saveAndFinish();
		} else {
			Program.database.insertPortfolio(profile);
			Intent intent = new Intent();
			// The caller receives profile.id under the "portfolioId" key after insertion.
			intent.putExtra("portfolioId", profile.id);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Copy is always hidden here, and Remove shows only for a saved portfolio.
		menu.findItem(R.id.menCopy).setVisible(false);
		menu.findItem(R.id.menRemove).setVisible(portfolioId > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menRemove:
			int id = portfolioId;
			Profile profile = Program.database.getPortfolio(id);
			// Removal waits for confirmation. The yes choice is handled by
			// RemovePortfolioItemsListener, built with this activity and the id.
			DialogUtils.showMessageDialog(this, getString(R.string.remove_portfolio), 
					String.format(getString(R.string.confirm_remove_portfolio), profile.name), 
					getString(R.string.yes), getString(R.string.cancel), null, new RemovePortfolioItemsListener(this, id), null);
			return true;
		case R.id.menCopy:
			id = portfolioId;
			profile = Program.database.getPortfolio(id);
			// The loaded profile is inserted again as a copy, and profile.id is then read as the
			// copy's id. The new screen edits the copy and this one closes.
			Program.database.insertPortfolio(profile);
			id = profile.id;
			portfolioId = id;
			Intent intent = new Intent(this, EditPortActivity.class);
			intent.putExtra("portfolioId", id);
			this.startActivityForResult(intent, 5);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public static void deletePortfolio(final EditPortActivity activity, int profileId, boolean deleteOrphanedAssets) {
		InvestDatabase database = Program.database; 
		if (deleteOrphanedAssets) {
			// Removes assets whose only AssetPort link is to this portfolio. An asset linked to
			// portfolios 3 and 7 has a count of 2 and stays when 3 is deleted, while one linked
			// only to 3 has a count of 1 and is removed.
			final String deleteAssetsSql = "DELETE FROM Asset WHERE _id IN ("
					+ "SELECT ap.asset_id FROM AssetPort ap WHERE ap.portfolio_id = {0} AND " 
					+ " (SELECT COUNT(1) FROM AssetPort WHERE asset_id = ap.asset_id) = 1)";
			// The asset delete runs before the portfolio row itself is removed.
			database.db.execSQL(deleteAssetsSql.replace("{0}", Integer.toString(profileId)));
		}
		database.db.delete("Portfolio", "_id = " + profileId, null);
		Toast.makeText(activity, R.string.portfolio_removed, Toast.LENGTH_SHORT).show();
		activity.finish();
	}

}
