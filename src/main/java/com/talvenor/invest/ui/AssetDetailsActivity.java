/*
 * Shows one asset summary page per id in a swipeable pager, with buttons and menu items that act
 * on the asset on screen. onCreate reads assetId and an optional assetIds list from the intent,
 * builds one AssetSummaryFragment per id, and moves to the starting asset's page. The page
 * listener then reloads asset from Program.database and sets which buttons and menu items show.
 * Every click and menu handler reads asset.id, so each one acts on the page selected last. Editors
 * started for a result report back through onActivityResult, which either rebuilds the pages or
 * writes a calculator value into the open adjust dialog.
 */
package com.talvenor.invest.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvenor.invest.R;

import app.model.Measurements;
import app.model.Record;
import app.model.Timed;

import app.util.AndroidUtils;
import app.util.PrintHelper;

import format.LicenseUtils;
import format.NumberFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ui.listeners.AdjustOkListener;
import ui.listeners.AssetSummaryFragment;
import ui.listeners.CalcClickListener;
import ui.listeners.CancelDialogClickListener;
import ui.listeners.PortfolioChoiceListener;
import ui.listeners.PortfolioOkListener;

/**
 * Pages through the assets listed in assetIds, one page per id. asset holds the record of the page
 * last reported to onPageSelected.
 */
public class AssetDetailsActivity extends AppCompatActivity implements View.OnClickListener {

	public Record asset;
	public ArrayList<Integer> assetIds;
	/**
	 * Kept as a field so onActivityResult can reattach it and the print item can look up the
	 * fragment on screen.
	 */
	public FragmentStatePagerAdapter pagerAdapter;
	public ViewPager viewPager;
	/**
	 * Holds the adjust dialog shown last, so a result for request code 12 can reach its edValue
	 * field. It is null until the first adjust.
	 */
	public AlertDialog alertDialog = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asset_details);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Check asset ID
		int assetId = getIntent().getIntExtra("assetId", 0);
		assetIds = getIntent().getIntegerArrayListExtra("assetIds");
		// An id of 0, which is also the default when the extra is missing, ends the activity
		// before any view is wired up.
		if (assetId == 0) {
			finish();
			return;
		}
		// Without a list only the one asset is paged, so the pager has a single page.
		if (assetIds == null) {
			assetIds = new ArrayList<Integer>();
			assetIds.add(assetId);
		}

		// Prepare asset
		asset = Program.database.getAsset(assetId);

		// Update price button
		final ImageButton btnUpdate = (ImageButton) findViewById(R.id.btnUpdatePrice);
		// All six buttons share this activity's onClick, which branches on the view id.
		btnUpdate.setOnClickListener(this);

		// Transaction button
		final ImageButton btnNewTrans = (ImageButton) findViewById(R.id.btnNewTrans);
		btnNewTrans.setOnClickListener(this);

		// Portfolio button
		final ImageButton btnPortfolios = (ImageButton) findViewById(R.id.btnPortfolios);
		btnPortfolios.setOnClickListener(this);

		// Adjust price button
		final ImageButton btnAdjust = (ImageButton) findViewById(R.id.btnAdjust);
		btnAdjust.setOnClickListener(this);

		// Price alert button
		final ImageButton btnNewAlert = (ImageButton) findViewById(R.id.btnNewAlert);
		btnNewAlert.setOnClickListener(this);

		// Event button
		final ImageButton btnNewEvent = (ImageButton) findViewById(R.id.btnNewEvent);
		btnNewEvent.setOnClickListener(this);

		// Prepare view pager
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Only onPageSelected does any work; the other two callbacks are empty because the
		// interface requires them.
		final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// position indexes assetIds in the same order getItem used to build the pages, so
				// it maps back to the asset shown.
				int assetId = assetIds.get(position);
				asset = Program.database.getAsset(assetId);
				// Buttons depend on the asset's type. Type 4 hides new-transaction and adjust,
				// and types 3 and 8 hide price update. The adjust dialog hides its method choice
				// for the same two types.
				btnNewTrans.setVisibility(asset.type == 4 ? View.GONE : View.VISIBLE);
				btnAdjust.setVisibility(asset.type == 4 ? View.GONE : View.VISIBLE);
				btnUpdate.setVisibility(asset.type == 3 || asset.type == 8 ? View.GONE : View.VISIBLE);
				// Each button's word label stands beside it in one column, which goes with it.
				for (View button : new View[] { btnNewTrans, btnAdjust, btnUpdate }) {
					((View) button.getParent()).setVisibility(button.getVisibility());
				}
				// Rebuilds the options menu so onPrepareOptionsMenu checks the info-page item
				// again for the new asset.
				invalidateOptionsMenu();
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		};

		// Set pager adapter
		pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Each page is a new fragment whose only argument is its asset id.
				Fragment fragment = new AssetSummaryFragment();
				Bundle args = new Bundle();
				args.putInt("assetId", assetIds.get(position));
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return assetIds.size();
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE for every page means that on any data-set change all pages are
				// dropped and rebuilt through getItem instead of being kept.
				return POSITION_NONE;
			}
		};

		// Register the page change listener
		viewPager.addOnPageChangeListener(onPageChangeListener);
		viewPager.setAdapter(pagerAdapter);

		// Set current page
		int pageIndex = assetIds.indexOf(assetId);
		// If assetIds lacks assetId, indexOf gives -1 and ViewPager clamps that to the first page.
		viewPager.setCurrentItem(pageIndex);
		// onPageSelected is not fired when the pager stays on its initial page 0, so it is called
		// by hand once the pager has settled. It reads back the page the pager actually landed on.
		// Until then, asset is the record loaded above and all buttons keep their layout
		// visibility.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				int pageIndex = viewPager.getCurrentItem();
				onPageChangeListener.onPageSelected(pageIndex);
			}
		});

		// Hide portfolio spinner
		final View pfSpinner = findViewById(R.id.spPortfolio);
		// The null check allows for layouts that have no portfolio spinner.
		if (pfSpinner != null)
			pfSpinner.setVisibility(View.GONE);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.asset_details_menu, menu);
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The info page opens asset.infoUrl, so the item shows only when it is non-empty.
		menu.findItem(R.id.menInfoPage).setVisible(asset != null && !AndroidUtils.isEmpty(asset.infoUrl));
		// Printing is offered only from KitKat on, which matches the version check in the print
		// handler.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			menu.findItem(R.id.menPrint).setVisible(false);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up behaves like the back button and returns to the previous screen.
			super.onBackPressed();
			return true;
		case R.id.menEdit:
			intent = new Intent(this, EditAssetActivity.class);
			// asset.id is the id that every intent here passes as assetId.
			intent.putExtra("assetId", asset.id);
			// Request code 1 is one of the codes onActivityResult answers by rebuilding the pages.
			startActivityForResult(intent, 1);
			return true;
		case R.id.menCopy:
			intent = new Intent(this, EditAssetActivity.class);
			intent.putExtra("assetId", asset.id);
			intent.putExtra("isCopy", true);
			startActivityForResult(intent, 0);
			// The activity finishes right after starting the copy editor, and request code 0 is
			// not among the codes onActivityResult handles.
			finish();
			return true;
		case R.id.menInfoPage:
			if (!AndroidUtils.isEmpty(asset.infoUrl))
				try {
					AndroidUtils.openUri(this, asset.infoUrl);
				} catch (Exception e) {
					Toast.makeText(this, "Error opening " + asset.infoUrl, Toast.LENGTH_LONG).show();
				}
			return true;
		case R.id.menPrint:
			// instantiateItem returns the fragment already created at this position, so this
			// prints the web view of the page on screen.
			AssetSummaryFragment summaryFragment = (AssetSummaryFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				PrintHelper.printPage(summaryFragment.getActivity(), summaryFragment.webView, summaryFragment.getString(R.string.app_name));
			}
			return true;
		case R.id.menHelp:
			String url = getString(R.string.help_url) + "#assetreport";
			Intent browser_intent = new Intent(android.content.Intent.ACTION_VIEW);
			browser_intent.setData(Uri.parse(url));
			startActivity(browser_intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results change nothing.
		if (resultCode != RESULT_OK)
			return;
		// These codes come from editors that can change the data shown. Reattaching the adapter
		// recreates the pages with fresh data, and the saved index returns the user to the same
		// page.
		if (requestCode == 1 || requestCode == 2 || requestCode == 6 || requestCode == 14 || requestCode == AlertActivity.REQUEST_CREATE_ALERT) {
			int pageIndex = viewPager.getCurrentItem();
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(pageIndex);
		} else if (requestCode == 12) {
			if (resultCode == RESULT_OK && data != null) {
				String result = data.getStringExtra("result");
				// Code 12 carries a value for the adjust dialog. It is written only while a dialog
				// object exists.
				if (alertDialog != null) {
					EditText editText = (EditText) alertDialog.findViewById(R.id.edValue);
					editText.setText(result);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Check if updating
		if (Program.isUpdating && (v.getId() == R.id.btnNewEvent || v.getId() == R.id.btnNewAlert)) {
			LicenseUtils.showPurchaseDialog(AssetDetailsActivity.this);
			return;
		}

		// Handle button clicks
		int assetId;
		switch (v.getId()) {
		case R.id.btnNewTrans:
			Intent intent = new Intent(this, EditTransactionActivity.class);
			intent.putExtra("assetId", asset.id);
			// Request codes 2, 14, 6 and REQUEST_CREATE_ALERT are all in the list that refreshes
			// the pages in onActivityResult.
			startActivityForResult(intent, 2);
			break;
		case R.id.btnNewEvent:
			intent = new Intent(this, EditEventActivity.class);
			intent.putExtra("assetId", asset.id);
			startActivityForResult(intent, 14);
			break;
		case R.id.btnNewAlert:
			intent = new Intent(this, EditAlertActivity.class);
			intent.putExtra("assetId", asset.id);
			startActivityForResult(intent, AlertActivity.REQUEST_CREATE_ALERT);
			break;
		case R.id.btnPortfolios:

			//
			// Retrieve the portfolios associated with the asset
			//
			assetId = asset.id;
			// A LinkedHashMap keeps the cursor's row order, so the arrays built from it below stay
			// in that order.
			final LinkedHashMap<Integer, String> portfolios = new LinkedHashMap<Integer, String>();

			Cursor cursor = Program.database.queryPortfolioList();
			while (cursor.moveToNext()) {
				final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				portfolios.put(id, name);
			}
			cursor.close();

			// With no portfolios there is nothing to choose, so a toast is shown instead of the
			// dialog.
			if (portfolios.size() == 0) {
				Toast.makeText(this, R.string.no_portfolios_are_defined, Toast.LENGTH_LONG).show();
				return;
			}

			// keySet and values of one LinkedHashMap iterate in the same order, so pfIds[i] and
			// pfNames[i] describe the same portfolio.
			final Integer[] pfIds = portfolios.keySet().toArray(new Integer[] {});
			final String[] pfNames = portfolios.values().toArray(new String[] {});
			final boolean[] selected = new boolean[pfIds.length];

			// selected starts from the asset's current memberships. The same array object goes to
			// the dialog, the choice listener and the OK listener.
			for (int i = 0; i < pfIds.length; i++)
				selected[i] = Program.database.isAssetInPortfolio(assetId, pfIds[i]);

			// Show dialog
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.portfolios)
					.setMultiChoiceItems(pfNames, selected, new PortfolioChoiceListener(selected)).setPositiveButton("OK", new PortfolioOkListener(pfIds, assetId, selected))
					.setNegativeButton(R.string.cancel, new CancelDialogClickListener()).create().show();
			break;
		case R.id.btnUpdatePrice:
			intent = new Intent(this, EditQuoteActivity.class);
			intent.putExtra("assetId", asset.id);
			startActivityForResult(intent, 6);
			break;
		case R.id.btnAdjust:
			assetId = asset.id;
			Measurements m = Program.database.getSummary(assetId);
			double currentPrice = m.value;

			// Get currency
			Record record = Program.database.getAsset(assetId);
			// currencySymbol stays null when currencyId is 0, and that selects the plain colon in
			// the message below.
			String currencySymbol = null;
			double currencyRate = 1;
			// A nonzero currencyId is used as a currency id, and the price is divided by that currency's
			// last quote price. For example, value 150 with price 1.5 gives 100. Without a quote
			// the rate stays 1.
			if (record.currencyId != 0) {
				currencySymbol = Program.database.getAssetSymbol(record.currencyId);
				Timed t = Program.database.getLatestQuote(record.currencyId);
				if (t != null)
					currencyRate = t.price;
			}
			currentPrice = currentPrice / currencyRate;

			// Read the current price
			String stringPrice = NumberFormatter.formatPlain(currentPrice, 4);

			// Setup the dialog
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.adjust, null);
			builder.setView(dialogView);

			// Market price value
			final EditText editText = (EditText) dialogView.findViewById(R.id.edValue);
			// A null result from formatPlain leaves the field empty.
			if (stringPrice != null)
				editText.setText(stringPrice);

			// Calculator
			final ImageButton btnCalc = (ImageButton) dialogView.findViewById(R.id.btnCalc);
			btnCalc.setOnClickListener(new CalcClickListener(this, editText));

			// Message
			final String msg = String.format(getString(R.string.enter_market_value_for_asset_s), currencySymbol == null ? ":" : " (" + currencySymbol + "):");

			// Calculation methods
			final RadioGroup rgMethod = (RadioGroup) dialogView.findViewById(R.id.rgMethod);
			if (record.type == 3 || record.type == 8)
				rgMethod.setVisibility(View.GONE);

			// Create and show the dialog
			alertDialog = builder.create();
			alertDialog.setTitle(record.name);
			alertDialog.setMessage(msg);
			// The OK listener receives the price after the currency division, not the raw summary
			// value.
			alertDialog.setButton("OK", new AdjustOkListener(this, editText, currentPrice, rgMethod, assetId));
			alertDialog.setButton2(getString(R.string.cancel), new CancelDialogClickListener());
			alertDialog.show();
		}
	}
}
