/*
 * Robolectric tests for the portfolio list, PortfolioActivity, and the portfolio editor,
 * EditPortActivity, on a fresh database installed as Program.database. Helpers insert portfolios,
 * insert assets linked to any number of portfolios, open the editor for a new or an existing
 * portfolio, and press a button on the latest dialog. The tests cover saving with the date picker,
 * refusing a nameless portfolio, requerying the list only after a saved result, and the removal
 * flow. In that flow a first confirmation may be followed by a second dialog about assets held
 * only in the removed portfolio.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;


import app.db.InvestDatabase;
import app.model.Profile;
import app.model.Record;

import com.talvenor.invest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortfolioScreensTest {

	private Context context;
	private InvestDatabase db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Program.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		db = Program.database = new InvestDatabase(context);
	}

	/**
	 * insertPortfolio fills in profile.id, which is returned.
	 */
	private int portfolio(String name) {
		Profile profile = new Profile();
		profile.name = name;
		db.insertPortfolio(profile);
		return profile.id;
	}

	/**
	 * With no portfolios given, the asset is stored without any link.
	 */
	private int asset(String name, int... portfolios) {
		Record asset = new Record();
		asset.symbol = name;
		asset.name = name;
		db.insertAsset(asset);
		for (int portfolioId : portfolios) {
			db.linkAssetToPortfolio(asset.id, portfolioId);
		}
		return asset.id;
	}

	/**
	 * A null id adds no extra, so the editor starts on a new portfolio; otherwise it loads the
	 * given one.
	 */
	private EditPortActivity edit(Integer portfolioId) {
		Intent intent = new Intent(context, EditPortActivity.class);
		if (portfolioId != null) {
			intent.putExtra("portfolioId", portfolioId.intValue());
		}
		return Robolectric.buildActivity(EditPortActivity.class, intent).setup().get();
	}

	/**
	 * Idles after the click so what the button posts, such as a follow-up dialog or finishing the
	 * activity, happens before the caller asserts.
	 */
	private static void clickLatestDialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsListsAndEditsAPortfolio() {
		EditPortActivity add = edit(null);
		add.nameEditor.setText("Retirement");
		add.valueEditor.setText("50000");
		add.depositsEditor.setText("300");
		add.rateEditor.setText("7");
		// Tapping the date field opens a DatePickerDialog, which is taken as the latest dialog
		// after idling.
		add.dateField.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Android months count from 0, so this is 15 January 2030.
		picker.updateDate(2030, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(add).clickMenuItem(R.id.menSave);
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The saved portfolio's new id comes back in the result intent.
		int id = shadowOf(add).getResultIntent().getIntExtra("portfolioId", 0);
		Profile saved = db.getPortfolio(id);
		assertEquals("Retirement", saved.name);
		assertEquals(50000, saved.targetValue, 0.001);
		assertEquals(300, saved.deposits, 0.001);
		assertEquals(7, saved.targetRate, 0.001);
		// Date.getYear counts from 1900, so 2030 is stored as 130.
		assertEquals(2030 - 1900, saved.targetDate.getYear());

		PortfolioActivity list = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
		assertEquals(1, list.listView.getAdapter().getCount());
		android.view.View row = list.listView.getAdapter().getView(0, null, list.listView);
		assertEquals("Retirement", ((TextView) row.findViewById(R.id.tvPortfolio)).getText().toString());
		// The row is clicked with the portfolio id as its item id, and that id is passed to the
		// started editor.
		list.listView.performItemClick(row, 0, id);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(EditPortActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra("portfolioId", 0));

		EditPortActivity change = edit(id);
		assertEquals("Retirement", change.nameEditor.getText().toString());
		// The value field's text is parsed back to a number rather than compared as a string.
		assertEquals(50000, app.util.AndroidUtils.toDoubleOrZero(change.valueEditor.getText().toString()), 0.001);
		change.nameEditor.setText("Pension");
		shadowOf(change).clickMenuItem(R.id.menSave);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertEquals("Pension", db.getPortfolio(id).name);
	}

	@Test
	public void refusesAPortfolioWithoutName() {
		EditPortActivity add = edit(null);
		shadowOf(add).clickMenuItem(R.id.menSave);
		// A missing name keeps the editor open, shows a toast and stores nothing.
		assertFalse(add.isFinishing());
		assertEquals(context.getString(R.string.inform_the_portfolio_name), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.queryPortfolioList().getCount());
	}

	@Test
	public void removesAPortfolioAndOptionallyTheAssetsHeldOnlyThere() {
		int growth = portfolio("Growth");
		int income = portfolio("Income");
		// Alone is held only by Growth; Shared is held by both Growth and Income.
		int alone = asset("Alone", growth);
		int shared = asset("Shared", growth, income);

		EditPortActivity remove = edit(growth);
		shadowOf(remove).clickMenuItem(R.id.menRemove);
		// The first positive click confirms removing the portfolio. The second dialog then asks
		// about the one asset held only there, with that count formatted into its message.
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		TextView message = ShadowAlertDialog.getLatestDialog().findViewById(R.id.textView);
		assertEquals(String.format(context.getString(R.string.confirm_remove_portfolio_items), 1), message.getText().toString());
		// Yes removes Growth together with Alone, while Shared stays because Income still holds
		// it.
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(remove.isFinishing());
		assertNull(db.getPortfolio(growth));
		assertNull(db.getAsset(alone));
		assertNotNull(db.getAsset(shared));

		// "No" keeps the asset that only this portfolio held.
		remove = edit(income);
		shadowOf(remove).clickMenuItem(R.id.menRemove);
		// With Growth gone, Shared is now held only by Income, so the second dialog appears again.
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertNull(db.getPortfolio(income));
		assertNotNull(db.getAsset(shared));
		// The portfolio's link is removed even though the asset itself stays.
		assertFalse(db.isAssetInPortfolio(shared, income));
	}

	@Test
	public void listRequeriesOnlyAfterASavedPortfolio() {
		PortfolioActivity list = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
		list.fabAdd.performClick();
		// The add button starts the editor for a result.
		org.robolectric.shadows.ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(EditPortActivity.class.getName(), add.intent.getComponent().getClassName());
		// A portfolio is inserted directly while the editor is open, so only a requery shows it.
		portfolio("Income");
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result leaves the list as first loaded, with 0 rows.
		assertEquals(0, list.listView.getAdapter().getCount());
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
		// An OK result requeries, and the directly inserted portfolio shows as 1 row.
		assertEquals(1, list.listView.getAdapter().getCount());
	}

	@Test
	public void removesAPortfolioWithoutOwnAssetsAtOnceAndCancelKeepsIt() {
		int income = portfolio("Income");
		EditPortActivity remove = edit(income);
		shadowOf(remove).clickMenuItem(R.id.menRemove);
		// A portfolio holding no asset of its own is removed after the single confirmation and
		// reports it with a toast.
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(remove.isFinishing());
		assertNull(db.getPortfolio(income));
		assertEquals(context.getString(R.string.portfolio_removed), ShadowToast.getTextOfLatestToast());

		int growth = portfolio("Growth");
		int alone = asset("Alone", growth);
		remove = edit(growth);
		shadowOf(remove).clickMenuItem(R.id.menRemove);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// The neutral button on the second dialog cancels the whole removal: the portfolio, its
		// link and the open editor all stay.
		clickLatestDialog(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(remove.isFinishing());
		assertNotNull(db.getPortfolio(growth));
		assertTrue(db.isAssetInPortfolio(alone, growth));
	}
}
