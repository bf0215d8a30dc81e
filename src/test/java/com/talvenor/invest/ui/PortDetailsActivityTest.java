/*
 * Robolectric tests for the portfolio report screen, PortDetailsActivity, run against a fresh
 * database. setUp builds a portfolio named Growth that holds Alpha (10 at 60, so 600) and an
 * unlinked asset Beta (4 at 100, so 400). Each asset gets a buy dated one day back and a quote for
 * today. The tests read the HTML file the activity's WebView last loaded through shown(), then
 * check asset names and formatted totals. They also drive the spinner, the menu, the dialogs and
 * the WebViewClient's link handling, and check the intents that result.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;


import app.db.InvestDatabase;
import app.model.Plan;
import app.model.Profile;
import app.model.Record;
import app.model.Timed;
import app.util.InvestUtils;

import com.talvenor.invest.R;

import format.NumberFormatter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PortDetailsActivityTest {

	/**
	 * Application context, used for intents, resources and the database.
	 */
	private Context context;
	private InvestDatabase db;
	/**
	 * Row ids set in setUp: growth is the portfolio, alpha and beta are the two assets.
	 */
	private int growth, alpha, beta;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Program.prefs and Program.database are static, so they are set before any activity is
		// built because the activities read them.
		Program.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		db = Program.database = new InvestDatabase(context);
		NumberFormatter.configure(context, 0, true, false);
		// Background tasks run on the calling thread, so a report build has finished by the time
		// the triggering call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Profile profile = new Profile();
		profile.name = "Growth";
		// insertPortfolio fills in profile.id, which is read on the next line.
		db.insertPortfolio(profile);
		growth = profile.id;
		// Alpha is linked to Growth; Beta is linked to no portfolio, so the reports differ by
		// portfolio: 600 for Growth, 400 for unlinked assets, 1000 for all.
		alpha = asset("Alpha", 10, 60);
		db.linkAssetToPortfolio(alpha, growth);
		beta = asset("Beta", 4, 100);
	}

	/** An asset bought yesterday and priced today, recalculated as a saved transaction would be. */
	private int asset(String name, double quantity, double price) {
		Record asset = new Record();
		asset.symbol = name;
		asset.name = name;
		db.insertAsset(asset);
		Plan buy = new Plan();
		buy.assetId = asset.id;
		// 86400000 ms is one day, so the buy is dated before today's quote.
		buy.date = new Date(System.currentTimeMillis() - 86400000L);
		buy.quantity = quantity;
		buy.price = price;
		buy.value = quantity * price;
		db.insertTransaction(buy);
		Timed quote = new Timed();
		quote.assetId = asset.id;
		quote.date = new Date();
		quote.price = price;
		// With the previous price equal to the price, the quote carries no change over the day.
		quote.previousPrice = price;
		db.saveQuote(quote);
		// Runs after both the transaction and the quote are stored, so the recalculated asset
		// includes them.
		InvestUtils.recalculate(asset.id);
		return asset.id;
	}

	private static String shown(PortDetailsActivity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(activity.webView).getLastLoadedUrl();
		return new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), "UTF-8");
	}

	private static String total(double value) {
		// The leading ">" and trailing "</td>" match a cell whose whole text is the amount, so for
		// example 400 does not match inside 1,400.
		return ">" + NumberFormatter.formatAmount(value, 0, null) + "</td>";
	}

	@Test
	public void eachReportKindShowsItsAssetsAndTotals() throws Exception {
		// portfolioId -2 opens the summary of all portfolios, which is why "Growth" appears in it.
		// The spinner positions used below are 1 for all assets (id 0), 2 for assets in no
		// portfolio (id -1), and 3 for Growth.
		PortDetailsActivity activity = Robolectric.buildActivity(PortDetailsActivity.class,
				new Intent(context, PortDetailsActivity.class).putExtra("portfolioId", -2)).setup().get();
		Spinner spinner = activity.findViewById(R.id.spPortfolio);

		String summary = shown(activity);
		// 1000 is Alpha's 600 plus Beta's 400.
		assertTrue(summary.contains("Alpha") && summary.contains("Beta") && summary.contains(total(1000)));
		assertTrue(summary.contains("Growth"));

		spinner.setSelection(1);
		String all = shown(activity);
		assertEquals(0, activity.portfolioId);
		assertTrue(all.contains("Alpha") && all.contains("Beta") && all.contains(total(1000)));

		spinner.setSelection(2);
		String none = shown(activity);
		assertEquals(-1, activity.portfolioId);
		// Only the unlinked Beta is in this report, so its total is 400.
		assertTrue(none.contains("Beta") && none.contains(total(400)));
		assertFalse(none.contains("Alpha"));

		spinner.setSelection(3);
		String one = shown(activity);
		assertEquals(growth, activity.portfolioId);
		// The Growth report holds only Alpha, so its total is 600.
		assertTrue(one.contains("Alpha") && one.contains(total(600)));
		assertFalse(one.contains("Beta"));

		// Opened without a portfolio, the screen starts on the one chosen in the settings.
		Program.prefs.edit().putInt("initialPortfolio", growth).commit();
		// No portfolioId extra is given here, so the start portfolio comes from the
		// initialPortfolio preference stored just above.
		activity = Robolectric.buildActivity(PortDetailsActivity.class).setup().get();
		shown(activity);
		assertEquals(growth, activity.portfolioId);
	}

	@Test
	public void listsTheChosenAssetsAndAddsThemToAPortfolio() throws Exception {
		// As a showassets link of the all-assets report opens it: Alpha in full and 50% of Beta,
		// whatever portfolio the screen starts on.
		Program.prefs.edit().putInt("initialPortfolio", growth).commit();
		// With percents taken per asset, the shown total is 600 for all of Alpha plus 200 for half
		// of Beta's 400, giving 800. The explicit portfolioId 0 wins over the Growth preference.
		Intent intent = new Intent(context, PortDetailsActivity.class)
				.putIntegerArrayListExtra("assetIds", new ArrayList<>(Arrays.asList(alpha, beta)))
				.putIntegerArrayListExtra("percents", new ArrayList<>(Arrays.asList(100, 50)))
				.putExtra("title", "Stocks")
				.putExtra("portfolioId", 0);
		PortDetailsActivity activity = Robolectric.buildActivity(PortDetailsActivity.class, intent).setup().get();

		String html = shown(activity);
		assertTrue(html.contains("Stocks") && html.contains(NumberFormatter.formatAmount(800, 0, null)));
		// Alpha comes before Beta in the listing.
		assertTrue(html.indexOf("Alpha") < html.indexOf("Beta"));

		// With Growth as the only portfolio, the dialog's first choice is Growth; clicking it and
		// then the positive button adds every listed asset to it.
		shadowOf(activity).clickMenuItem(R.id.menAddToPortfolio);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		android.widget.ListView choices = dialog.getListView();
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(db.isAssetInPortfolio(beta, growth));
		assertTrue(db.isAssetInPortfolio(alpha, growth));
		// Alpha was already linked in setUp, and adding it again leaves a single link row rather
		// than a second one.
		assertEquals(1, countLinks(alpha, growth));

		// Deletes every portfolio row directly, so the same menu item now shows a toast instead of
		// the choice dialog.
		db.db.delete("Portfolio", null, null);
		shadowOf(activity).clickMenuItem(R.id.menAddToPortfolio);
		assertEquals(context.getString(R.string.no_portfolios_are_defined), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Counts rows in the AssetPort link table for one asset and portfolio pair, so a duplicate
	 * link shows as 2. The cursor is closed before the count is returned.
	 */
	private int countLinks(int assetId, int portfolioId) {
		android.database.Cursor c = db.db.rawQuery("SELECT COUNT(1) FROM AssetPort WHERE asset_id = ? AND portfolio_id = ?",
				new String[] { Integer.toString(assetId), Integer.toString(portfolioId) });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	private static Intent follow(PortDetailsActivity activity, String url) {
		// Hands the URL to the page's WebViewClient as a tapped link would, then returns the
		// intent of the next activity it started.
		shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String link(String html, String text) {
		// Finds the anchor whose text is exactly text, then searches back from it for the
		// single-quoted href; 6 is the length of "href='". For example, "<a href='x'>Alpha</a>"
		// yields "x".
		int end = html.indexOf("'>" + text + "</a>");
		return html.substring(html.lastIndexOf("href='", end) + 6, end);
	}

	@Test
	public void portfolioReportShowsItsSectionsAndFollowsItsLinks() throws Exception {
		Profile profile = db.getPortfolio(growth);
		// The target value, the notes with a URL, Alpha's institution, weight and base portfolio,
		// and the type 4 transaction below give the report the extra sections checked at the
		// assertion on sections.
		profile.targetValue = 5000;
		profile.notes = "Plan at http://example.com/plan";
		db.updatePortfolio(profile);
		Record record = db.getAsset(alpha);
		record.institution = "Bank?";
		record.weight = 30;
		record.basePortId = growth;
		db.updateAsset(record);
		Plan dividend = new Plan();
		dividend.assetId = alpha;
		dividend.type = 4;
		dividend.date = new Date(System.currentTimeMillis() - 86400000L);
		dividend.value = 20;
		db.insertTransaction(dividend);
		// Recalculates after the added transaction so Alpha's figures include it.
		InvestUtils.recalculate(alpha);

		PortDetailsActivity activity = Robolectric.buildActivity(PortDetailsActivity.class,
				new Intent(context, PortDetailsActivity.class).putExtra("portfolioId", growth)).setup().get();
		String html = shown(activity);
		assertTrue(activity.sections.containsAll(Arrays.asList(context.getString(R.string.target_allocation),
				context.getString(R.string.institutions), context.getString(R.string.dividends),
				context.getString(R.string.goal), context.getString(R.string.notes))));
		// The URL written in the notes is turned into a link.
		assertTrue(html.contains("<a href='http://example.com/plan'"));

		// Spaces are encoded as %20 the way a WebView passes them. The link reopens this screen
		// with only Alpha at 100%, a "Type: Stocks" title and the report's own portfolio id.
		Intent list = follow(activity, link(html, "Stocks").replace(" ", "%20"));
		assertEquals(PortDetailsActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Arrays.asList(alpha), list.getIntegerArrayListExtra("assetIds"));
		assertEquals(Arrays.asList(100), list.getIntegerArrayListExtra("percents"));
		assertEquals(context.getString(R.string.type) + ": " + context.getString(R.string.stocks), list.getStringExtra("title"));
		assertEquals(growth, list.getIntExtra("portfolioId", 0));

		// A name holding a "?" keeps it in the title.
		list = follow(activity, link(html, "Bank?"));
		assertEquals(Arrays.asList(alpha), list.getIntegerArrayListExtra("assetIds"));
		assertEquals(context.getString(R.string.institution) + ": Bank?", list.getStringExtra("title"));

		// A profitability group lists gains and annual returns instead of values.
		list = follow(activity, link(html, "Gain &gt; 50%"));
		// Builds the screen from the followed intent and checks that its table has a gain column
		// header and lists Alpha.
		String gains = shown(Robolectric.buildActivity(PortDetailsActivity.class, list).setup().get());
		assertTrue(gains.contains(context.getString(R.string.gain) + "</th>") && gains.contains("Alpha"));

		// An asset's own link opens AssetDetailsActivity for that asset id.
		Intent asset = follow(activity, link(html, "Alpha"));
		assertEquals(AssetDetailsActivity.class.getName(), asset.getComponent().getClassName());
		assertEquals(alpha, asset.getIntExtra("assetId", 0));
		// A link outside the report's own scheme is handed to an ACTION_VIEW intent.
		Intent web = follow(activity, "http://example.com/plan");
		assertEquals(Intent.ACTION_VIEW, web.getAction());

		PortDetailsActivity summary = Robolectric.buildActivity(PortDetailsActivity.class,
				new Intent(context, PortDetailsActivity.class).putExtra("portfolioId", -2)).setup().get();
		// In the summary, a portfolio's name links to that portfolio's own report.
		Intent port = follow(summary, link(shown(summary), "Growth"));
		assertEquals(PortDetailsActivity.class.getName(), port.getComponent().getClassName());
		assertEquals(growth, port.getIntExtra("portfolioId", 0));
	}

	@Test
	public void menuJumpsToSectionsPrintsRefreshesAndHelps() throws Exception {
		PortDetailsActivity activity = Robolectric.buildActivity(PortDetailsActivity.class,
				new Intent(context, PortDetailsActivity.class).putExtra("portfolioId", growth)).setup().get();
		shown(activity);
		android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		android.view.SubMenu sections = menu.findItem(R.id.menSections).getSubMenu();
		// The Sections submenu holds exactly one item per report section.
		assertEquals(activity.sections.size(), sections.size());
		// Adding to a portfolio is hidden when the report shows a portfolio rather than a chosen
		// asset list.
		assertFalse(menu.findItem(R.id.menAddToPortfolio).isVisible());
		// The third submenu item (index 2) jumps to anchor #3, so sections are numbered from 1.
		activity.onMenuItemClick(sections.getItem(2));
		assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("hash='#3'"));

		shadowOf(activity).clickMenuItem(R.id.menPrint);
		shadowOf(Looper.getMainLooper()).idle();
		// Printing renders into a separate printWebView. The printed page keeps the content but
		// not the showasset links, and printMode is off again afterwards.
		String printed = shadowOf(activity.printWebView).getLastLoadedUrl();
		String page = new String(Files.readAllBytes(Paths.get(printed.substring("file://".length()))), "UTF-8");
		assertTrue(page.contains("Alpha") && !page.contains("http://showasset"));
		assertFalse(activity.printMode);

		// Gamma is added and linked after the first render, so only a refresh rebuilds the report
		// with it.
		db.linkAssetToPortfolio(asset("Gamma", 1, 50), growth);
		shadowOf(activity).clickMenuItem(R.id.menRefresh);
		assertTrue(shown(activity).contains("Gamma"));

		shadowOf(activity).clickMenuItem(R.id.menHelp);
		// Help opens the help URL at the portreport anchor.
		assertEquals(context.getString(R.string.help_url) + "#portreport",
				shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// The toolbar's home button starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
