/*
 * Robolectric tests of the savings simulation screen: each test opens a fresh SimulationActivity,
 * types values into its fields, then drives it through recalculate(), the solve buttons, the save
 * menu item or the portfolio/asset spinner. The database and preferences are installed into
 * Program before each test, so whatever one screen saves is what a second screen reloads. Toasts
 * and field text are the observable results, and the chart check reads the HTML file the web view
 * was pointed at.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;


import app.db.InvestDatabase;
import app.model.Profile;
import app.util.AndroidUtils;

import com.talvenor.invest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimulationActivityTest {

	private Context context;

	@Before
	public void setUp() {
		// Program's static prefs and database must be set before any activity is built, since the
		// screen reads them while it starts.
		context = RuntimeEnvironment.getApplication();
		Program.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Program.database = new InvestDatabase(context);
	}

	private SimulationActivity open() {
		return Robolectric.buildActivity(SimulationActivity.class).setup().get();
	}

	private static double number(android.widget.EditText field) {
		return AndroidUtils.toDoubleOrZero(field.getText().toString());
	}

	/**
	 * Inflation is always forced to 0 here, so the rate typed is also the net rate; tests that
	 * need inflation set it afterwards.
	 */
	private static void fill(SimulationActivity a, String years, String start, String rate, String deposits, String end) {
		a.yearsField.setText(years);
		a.startValueField.setText(start);
		a.returnRateField.setText(rate);
		a.inflationField.setText("0");
		a.depositsField.setText(deposits);
		a.finalValueField.setText(end);
	}

	@Test
	public void refusesANegativeNetRate() {
		SimulationActivity a = open();
		fill(a, "10", "1000", "2", "100", "");
		a.inflationField.setText("3");
		a.recalculate();
		assertEquals(context.getString(R.string.return_rate_must_be_greater), ShadowToast.getTextOfLatestToast());
		assertEquals("", a.finalValueField.getText().toString());
	}

	@Test
	public void savesTheGoalThatTheSelectionRestores() {
		Profile profile = new Profile();
		profile.name = "Retirement";
		Program.database.insertPortfolio(profile);

		SimulationActivity a = open();
		// Position 0 of the spinner is the no-portfolio choice, so 1 is the portfolio inserted
		// above; idling the main looper lets the posted selection callback run before the fields
		// are filled.
		a.assetSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// 18207.33 matches 1000·1.005^120 + 100·(1.005^120−1)/0.005, that is 6% split into 0.5% a
		// month over 120 months with 100 paid in each month.
		fill(a, "10", "1000", "6", "100", "18207.33");
		shadowOf(a).clickMenuItem(R.id.menSave);
		assertEquals(context.getString(R.string.goal_data_saved), ShadowToast.getTextOfLatestToast());

		Profile saved = Program.database.getPortfolio(profile.id);
		assertEquals(18207.33, saved.targetValue, 0.001);
		assertEquals(100, saved.deposits, 0.001);
		assertEquals(6, saved.targetRate, 0.001);
		// Only a target date is stored, not a year count; the second screen gets "10" back from
		// it.
		assertNotNull(saved.targetDate);

		// A second activity proves the goal comes back from the database and not from state left
		// in the first screen.
		SimulationActivity b = open();
		b.assetSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18207.33, number(b.finalValueField), 0.001);
		assertEquals(100, number(b.depositsField), 0.001);
		assertEquals(6, number(b.returnRateField), 0.001);
		assertEquals("10", b.yearsField.getText().toString());

		// Without a portfolio chosen nothing is saved.
		b.assetSpinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(b).clickMenuItem(R.id.menSave);
		assertEquals(context.getString(R.string.select_portfolio_to_save_goal_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachSolveButtonFillsItsFieldAndDrawsTheChart() throws Exception {
		SimulationActivity a = open();
		// buttons[i] solves fields[i] from the other fields, and the expected values are the same
		// set that was typed in, so each solve must reproduce its input within 0.5.
		int[] buttons = { R.id.btnCalcFinal, R.id.btnCalcStart, R.id.btnCalcDeposits, R.id.btnCalcYears };
		android.widget.EditText[] fields = { a.finalValueField, a.startValueField, a.depositsField, a.yearsField };
		fill(a, "10", "1000", "6", "100", "18207.33");
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(new double[] { 18207.33, 1000, 100, 10 }[i], number(fields[i]), 0.5);
		}
		String url = shadowOf(a.chartWebView).getLastLoadedUrl();
		String page = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(url.substring("file://".length()))), "UTF-8");
		// Either rounding of the final value is accepted, because the chart may show 18207.33 as
		// ,18207 or ,18206.
		assertTrue(page.contains(",18207") || page.contains(",18206"));

		// One year draws each of its twelve months.
		fill(a, "1", "1000", "6", "100", "");
		a.findViewById(R.id.btnCalcFinal).performClick();
		page = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(url.substring("file://".length()))), "UTF-8");
		// The first bracketed list in the page is taken as the chart data; one year has to yield
		// exactly twelve comma-separated monthly points.
		assertEquals(12, page.substring(page.indexOf("[") + 1, page.indexOf("]")).split(",").length);

		// No solver stands behind the rate button.
		a.findViewById(R.id.btnCalcRate).performClick();
		assertEquals(context.getString(R.string.insufficient_data_provided), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAssetSelectionFillsItsValueAndReturn() {
		app.model.Record asset = new app.model.Record();
		asset.symbol = asset.name = "Alpha";
		Program.database.insertAsset(asset);
		app.model.Plan buy = new app.model.Plan();
		buy.assetId = asset.id;
		// The buy is dated two years back (2·365 days in ms) at price 100, and the quote of 121
		// gives 1.21 = 1.1², which is the 10% yearly return expected below.
		buy.date = new java.util.Date(System.currentTimeMillis() - 2 * 365 * 86400000L);
		buy.quantity = 10;
		buy.price = 100;
		buy.value = 1000;
		Program.database.insertTransaction(buy);
		app.model.Timed quote = new app.model.Timed();
		quote.assetId = asset.id;
		quote.date = new java.util.Date();
		quote.price = quote.previousPrice = 121;
		Program.database.saveQuote(quote);
		// Recalculating the asset before the screen opens makes its stored position reflect the
		// buy and the quote.
		app.util.InvestUtils.recalculate(asset.id);

		SimulationActivity a = open();
		a.assetSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// 10 units at the quote of 121 give the start value of 1210.
		assertEquals(1210, number(a.startValueField), 0.001);
		assertEquals(10, number(a.returnRateField), 0.1);
		// 1990.82 is about 1210·(1+0.10/12)^60, the result of five years of monthly compounding at
		// 10% with no deposits.
		assertEquals(1990.82, number(a.finalValueField), 1);
	}
}
