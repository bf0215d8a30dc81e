/*
 * Builds and shows HTML reports for one portfolio, the summary of all portfolios, or a chosen list
 * of assets inside a WebView, and turns links in those reports into navigation. onCreate reads the
 * intent extras into the shared fields portfolioId, filter, assetIds, percents and title. It also
 * fills the portfolio spinner and installs a WebViewClient that decodes the showassets, showasset
 * and showport links written by the builders. ReportTask runs buildReport off the main thread,
 * which writes the asset-list page itself when assetIds is set and otherwise calls
 * buildPortfolioReport. Both fill an HTML template with table markup and chart data through
 * appendChartData, write the page to the cache directory and return its path. onPostExecute then
 * loads that file, or hands it to printReport when printMode was set by the Print menu item.
 */
package com.talvenor.invest.ui;

import app.util.InvestUtils;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import ui.listeners.CancelDialogListener;
import ui.listeners.PortfolioChoiceListener;
import ui.listeners.PortfolioCheckListener;
import ui.listeners.WebReportActivity;

import app.db.InvestDatabase;
import app.model.Flags;
import app.model.Measurements;
import app.model.Profile;
import app.model.Record;
import app.ui.ActivityNavigator;
import format.Holding;
import format.NumberFormatter;
import app.util.AndroidUtils;
import app.util.PrintHelper;

import com.talvenor.invest.R;

import app.base.CursorUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is also the Comparator that orders every Holding list by descending amount, and the
 * click listener for the section-jump submenu. webView, sections and the appendHeaderCell,
 * appendNumberCell, appendPercentCell, appendValueCell and appendSectionHeader helpers are used
 * here without being declared in this class, so they come from WebReportActivity.
 */
public class PortDetailsActivity extends WebReportActivity implements Comparator, MenuItem.OnMenuItemClickListener{
	
	/**
	 * Month keys from the deposit, dividend and history queries are parsed with periodFormat (year
	 * then two-digit month). They are then reformatted with labelFormat into short
	 * month/two-digit-year chart labels. Both formats are static and shared by every report built.
	 */
	public static final SimpleDateFormat periodFormat = new SimpleDateFormat("yyyyMM"); 
	public static final SimpleDateFormat labelFormat = new SimpleDateFormat("MMM/yy");
	
	/**
	 * Picks the report scope. -2 is the summary, -1 the no-portfolio entry, positive values real
	 * portfolios. With an asset list it stays 0, which is the all-assets scope for the summary
	 * query.
	 */
	public int portfolioId;
	/**
	 * Flags passed to queryAssetSummaries and queryPortfolioSummaries. onCreate sets its eleventh
	 * flag whatever the incoming extras hold.
	 */
	public Flags filter;
	/**
	 * When non-null, buildReport switches to the asset-list page. It arrives through the intent
	 * built from a showassets link.
	 */
	public ArrayList assetIds;
	/**
	 * Parallel to assetIds, entry for entry. Each value is the percent of that asset's value to
	 * count, 100 when the whole value counts.
	 */
	public ArrayList percents;
	/**
	 * Heading of the asset-list page. buildReport also scans it for the annual-result and loss
	 * strings to choose between value mode and gains mode.
	 */
	public String title;
	/**
	 * Off-screen WebView created on the first print, reused for later prints and destroyed in
	 * onDestroy.
	 */
	public WebView printWebView;
	/**
	 * Set by the Print menu item before the report is built, so the builders drop links and use
	 * the landscape layout. onPostExecute clears it after handing the file to printReport.
	 */
	public boolean printMode = false;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every branch returns true, so the report WebView never navigates away from the loaded
		// file itself. Each link becomes a new activity or an external view instead.
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// The showassets test must come before showasset, because every showassets url
				// also contains showasset. With the order swapped, list links would reach the
				// single-asset branch and fail to parse as one id.
				if(url.contains("showassets")){						
					
					try {
						// The label and name were Uri.encode'd when the link was built, so they
						// are decoded before splitting. If decoding throws, the raw url is split
						// as it is. The first "?" ends the ids, since a decoded name may hold one.
						url = URLDecoder.decode(url, "UTF-8");				
					} catch (UnsupportedEncodingException e) {					
						e.printStackTrace();
					}
					
					String listTitle = url.substring(url.indexOf("?") + 1);
					String query = url.substring(0, url.indexOf("?"));
					String ids = query.substring(query.lastIndexOf("/") + 1);
					
					String[] codes = ids.split("_");
					ArrayList<Integer> assetIds = new ArrayList<Integer>();
					ArrayList<Integer> percents = new ArrayList<Integer>();
					// Each code is either a bare id, counted in full as 100, or "id|percent" as
					// written by appendAssetLink when a position is known.
					for(int i = 0; i < codes.length; i++){
						int percent = 100;
						if(codes[i].contains("|")){
							assetIds.add(Integer.parseInt(codes[i].substring(0, codes[i].indexOf("|"))));
							percent = Integer.parseInt(codes[i].substring(codes[i].indexOf("|") + 1));
						} else {
							assetIds.add(Integer.parseInt(codes[i]));
						}
						// One percent is added per id, keeping both lists the same length and
						// order. buildReport relies on this when it looks up an asset's percent by
						// its index in assetIds.
						percents.add(percent);
					}
						
					// Opens another instance of this activity in list mode. Passing the current
					// portfolioId keeps the summary query limited to the same scope the link came
					// from.
					Intent intent = new Intent(PortDetailsActivity.this, PortDetailsActivity.class);
					intent.putIntegerArrayListExtra("assetIds", assetIds);
					intent.putIntegerArrayListExtra("percents", percents);
					intent.putExtra("title", listTitle);
					intent.putExtra("portfolioId", portfolioId);					
					startActivity(intent);					
                } else if(url.contains("showasset")){						
					
					// showasset links carry a single id after the last slash, e.g.
					// ".../showasset/37" opens asset 37.
					String queryString = url.substring(url.lastIndexOf("/") + 1);
					int assetId = Integer.parseInt(queryString);
					
					Intent intent = new Intent(PortDetailsActivity.this, AssetDetailsActivity.class);
					intent.putExtra("assetId", assetId);
					startActivity(intent);
			
				} else if(url.contains("showport")){						
					
					// A showport link starts a fresh report for that portfolio. No assetIds are
					// passed, so buildReport takes the portfolio branch.
					String queryString = url.substring(url.lastIndexOf("/") + 1);
					int portfolioId = Integer.parseInt(queryString);
					
					Intent intent = new Intent(PortDetailsActivity.this, PortDetailsActivity.class);
					intent.putExtra("portfolioId", portfolioId);
					startActivity(intent);
				
				} else {					
					// Any other link, such as an anchor made by linkify from the profile notes, is
					// opened by an external ACTION_VIEW after ensureHttp.
					url = AndroidUtils.ensureHttp(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);					
					return true;					
				}
				
				return true;
			}
		};
		
		webView.setWebViewClient(webViewClient);		
		
		// getIntExtra returns 0 when the extra is absent, which the next check treats as no
		// portfolio chosen.
		portfolioId = getIntent().getIntExtra("portfolioId", 0);		
		assetIds = getIntent().getIntegerArrayListExtra("assetIds");
		percents = getIntent().getIntegerArrayListExtra("percents");
		
		// A missing portfolioId extra arrives as 0 and is replaced by the saved initialPortfolio,
		// which defaults to the summary (-2). An asset list keeps 0, the all-assets query.
		if(portfolioId == 0 && assetIds == null) {
			portfolioId = Program.prefs.getInt("initialPortfolio", -2);   	
		}
		
		// A filter array in the extras is wrapped in Flags. Otherwise default Flags are used.
		boolean[] filterFlags = getIntent().getBooleanArrayExtra("filter");		
		filter = (filterFlags != null) ? new Flags(filterFlags) : new Flags();		
		filter.eleventh = true;
		title = getIntent().getStringExtra("title");
		
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
    	otherSymbols.setDecimalSeparator('.');
    	otherSymbols.setGroupingSeparator(',');
    	new DecimalFormat("0.##", otherSymbols);		
		
		// The first three spinner entries are fixed: summary at position 0, all assets at 1 and no
		// portfolio at 2. Database portfolios follow from position 3 in query order.
		ArrayList<String> portfolios = new ArrayList<String>();
		portfolios.add(getString(R.string.summary));
		portfolios.add(getString(R.string.all_assets));
		portfolios.add(getString(R.string.no_portfolio));
		
		// Position mapping before the cursor is read: -2 gives 0, -1 gives 2, and any other id
		// gives 1, unless a portfolio row below matches it.
		int position = 0;
		if(portfolioId != -2) {
			position = (portfolioId == -1) ? 2 : 1;
		}
		
		Cursor cursor = Program.database.queryPortfolioList();		
		while(cursor.moveToNext()){	
			portfolios.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			if(portfolioId == cursor.getInt(cursor.getColumnIndexOrThrow("_id"))) {
				// Adds 3 to skip the fixed entries, e.g. a matching portfolio in cursor row 0 is
				// selected at position 3.
				position = cursor.getPosition() + 3;
			}
		}				
		
		// The names are already copied into the list, so the cursor can be closed before the
		// adapter is built.
		cursor.close();		
		
		// The action bar's themed context makes the dropdown items use the toolbar's theme rather
		// than the activity's.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item,
                portfolios);
		
		Spinner port = (Spinner)findViewById(R.id.spPortfolio);
		port.setAdapter(adapter);
		// The listener is attached before setSelection, so it also receives the initial position
		// chosen from portfolioId.
		port.setOnItemSelectedListener(new PortfolioSpinnerListener(this));
		port.setSelection(position);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.port_details_menu, menu);
	    
	    MenuItem sectionsItem = menu.findItem(R.id.menSections);
	    // With one section or none there is nothing to jump between, so the item is hidden.
	    if(sections.size() > 1){
	    	// The submenu is cleared first so that rebuilding after each report does not stack
	    	// duplicate entries.
	    	sectionsItem.getSubMenu().clear();
	    	for(int i = 0; i < sections.size(); i++){
	    		// All entries share group 1 and item id 0, so the order value i is the only thing
	    		// onMenuItemClick can use to find the section.
	    		sectionsItem.getSubMenu().add(1, 0, i, sections.get(i)).setOnMenuItemClickListener(this);
	    	}
	    	sectionsItem.setVisible(true);
	    } else {
	    	sectionsItem.setVisible(false);
	    }
	    
	    return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu){	
		super.onPrepareOptionsMenu(menu);		
		// Printing is hidden below KitKat, matching the early return in printReport.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			menu.findItem(R.id.menPrint).setVisible(false);   	
    	}
		
		MenuItem menAddToPort = menu.findItem(R.id.menAddToPortfolio);
		
		// Add-to-portfolio appears only in list mode with at least one asset, since those ids are
		// what the dialog adds.
		boolean listMode = assetIds != null && assetIds.size() > 0;
		menAddToPort.setVisible(listMode);
		
		return true;
	}
	
	@Override
	public final void onBackPressed() {
		finish();
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menHelp:
	    	// The help page is opened at its portfolio-report anchor.
	    	String url = getString(R.string.help_url) + "#portreport";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
    		return true;
	    case android.R.id.home:
	    	// Home returns to MainActivity and finishes this activity.
	    	ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
	    	return true;
	    case R.id.menPrint:
	    	// printMode must be set before the task starts, because buildReport reads it while
	    	// writing the page and onPostExecute reads it to choose printing over display.
	    	this.printMode = true;		    	
	    	new ReportTask().execute();
    		return true;
	    case R.id.menRefresh:
	    	// Refresh rebuilds with the current orientation and preferences, e.g. after rotating
	    	// the device the chart size and layout change.
	    	new ReportTask().execute();
    		return true;
    	case R.id.menAddToPortfolio:
    		
    		// A LinkedHashMap keeps query order, so dialog row i, portfolioIds[i] and
    		// checkedItems[i] all refer to the same portfolio.
    		LinkedHashMap<Integer,String> portfolios = new LinkedHashMap<Integer,String>();
    		
    		Cursor cursor = Program.database.queryPortfolioList();
    		while(cursor.moveToNext()){		    			
    			portfolios.put(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
    					cursor.getString(cursor.getColumnIndexOrThrow("name")));
    		}
    		
    		cursor.close();
    		
    		// With no portfolios there is nothing to choose, so only a toast is shown and the
    		// dialog is skipped.
    		if(portfolios.size() == 0){
    			Toast.makeText(this, R.string.no_portfolios_are_defined, Toast.LENGTH_LONG).show();
				return true;
    		}
    		
    		Integer[] portfolioIds = portfolios.keySet().toArray(new Integer[0]);
    		String[] labels = portfolios.values().toArray(new String[0]);
    		// The same array is handed to both listeners and starts with every portfolio
    		// unchecked.
    		boolean[] checkedItems = new boolean[portfolioIds.length];
    		
    		new AlertDialog.Builder(this)
        	.setTitle(R.string.portfolios)
        	.setMultiChoiceItems(labels, checkedItems, new PortfolioChoiceListener(checkedItems))
        	.setPositiveButton("OK", new PortfolioCheckListener(PortDetailsActivity.this, portfolioIds, checkedItems))
        	.setNegativeButton(R.string.cancel, new CancelDialogListener())
        	.create().show();
    		return true;
	    default:
	        // Other items go to the base class.
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		webView.loadUrl("javascript:(function() { window.location.hash='#" + (item.getOrder()+1) + "';})()");
		return true;
	}
	
	/**
	 * Runs buildReport on a background thread and applies the resulting file path on the UI
	 * thread.
	 */
	public final class ReportTask extends AsyncTask<Void, Void, String> {
		@Override
	    public final String doInBackground(Void... v) {
	    	try {
				// Any exception becomes null, which onPostExecute reports with a toast.
				// buildReport also returns null when its own writing fails.
				return buildReport(PortDetailsActivity.this);
			} catch (Exception e) {
				return null;
			}
	    }

		@Override
	    public final void onPostExecute(String html) {
	    	
	    	try {
		    	// A null result means no file was written, so only the error toast is shown and
		    	// nothing is loaded.
		    	if(html == null){
		    		Toast.makeText(PortDetailsActivity.this, "An error occurred in report generation.", Toast.LENGTH_LONG).show();
		    	} else {				
					if(printMode){
						// printMode is cleared right after the hand-off, so the next refresh shows
						// the report instead of printing it again.
						printReport(html);
						printMode = false;
					} else {									
						// html holds the path of the written file, not markup, so it is loaded as
						// a file URL.
						webView.loadUrl("file:///" + html);
					}
		    	}
				
				// Rebuilds the menu so the section submenu matches the sections of the page just
				// built.
				invalidateOptionsMenu();
	    	} catch(Exception e) {}				    	
	    }
	}
	
	/**
	 * Prints the report file through a separate WebView, leaving the visible report untouched.
	 * Below KitKat it returns without printing, matching the hidden Print item.
	 */
	public final void printReport(String filePath){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)									
			return;				
		
		// The WebView and its client are made once. Later prints only load a new file into the
		// same view.
		if(printWebView == null){
			printWebView = new WebView(this);
			
			WebSettings webSettings = printWebView.getSettings();				
			// The template's charts are drawn by script into canvas elements, so scripts must run
			// for the printed page to show them.
			webSettings.setJavaScriptEnabled(true);				
			webSettings.setDomStorageEnabled(true);
			// File access lets the view load the report from the cache directory through a file
			// URL.
			webSettings.setAllowFileAccess(true);
			
			WebViewClient webViewClient = new WebViewClient() {				
				
				@Override 
			    public final void onPageFinished(WebView view, String url) {
			        super.onPageFinished(view, url);			        
			        // print once the page had time to draw its charts
					new Handler().postDelayed(new Runnable() {
						@Override
						public final void run() {
							// PrintHelper receives the loaded view and the app name.
							PrintHelper.printPage(PortDetailsActivity.this, view, getString(R.string.app_name));
						}
					}, 1000L);
			    }				
			};
			
			printWebView.setWebViewClient(webViewClient);
		}
		
		// Each load ends in onPageFinished, so every call to printReport leads to one more print
		// request.
		printWebView.loadUrl("file:///" + filePath);
	}
	
	@Override
	public final void onDestroy() {
		if(printWebView != null) {
			printWebView.destroy();
			printWebView = null;
		}		
		super.onDestroy();
	}
	
	/**
	 * Writes one name cell of a breakdown table. In print mode it is plain escaped text. Otherwise
	 * it is a showassets link whose ids, optional percents, label and name are read back by the
	 * WebViewClient.
	 */
	public final void appendAssetLink(StringBuilder content, String name, String label, List<Integer> ids, List<Integer> positions) {
		if(printMode) {
			content.append("<td>");
			content.append(TextUtils.htmlEncode(name));
			content.append("</td>");
		} else {
			content.append("<td><a href='http://showassets/");
			for(int i = 0; i < ids.size(); i++){
				if(i > 0) content.append("_");
				content.append(ids.get(i));

				// Positions may be shorter than ids, since only the type and class groups record
				// them. An id without "|percent" is then taken by the link handler as 100.
				if(positions.size() > i) {
					content.append("|");
					content.append(positions.get(i));
				}
			}
			content.append("?");
			content.append(Uri.encode(label));
			content.append(": ");
			content.append(Uri.encode(name));
			content.append("'>");
			// The visible text is HTML-escaped separately from the URL-encoded href.
			content.append(TextUtils.htmlEncode(name));
			content.append("</a></td>");
		}
	}
	
	/**
	 * Static and given the activity, because it runs inside ReportTask's background thread yet
	 * needs the activity's fields and resources. A non-null assetIds selects the asset-list page;
	 * otherwise the portfolio report is built.
	 */
	public static String buildReport(PortDetailsActivity activity){		
		if (activity.assetIds != null){
			StringBuilder content = new StringBuilder();
			// Sections are cleared so the menu lists only this page's sections.
			activity.sections.clear();
			
			try {
				//HTML template
				InputStream is = activity.getAssets().open("assets.html");				
				StringBuilder html = new StringBuilder(AndroidUtils.readStream(is));
				
				// The saved listOrder preference is passed as the query's sort order. The holdings
				// are re-sorted by amount below anyway.
				String order = Program.prefs.getString("listOrder", "0");
				boolean annualize = Program.prefs.getBoolean("annualizeRecent", true);
				// Reads every asset summary in the current scope and keeps only rows whose id is
				// in assetIds. The page's total therefore covers just the listed assets.
				Cursor cursor = Program.database.queryAssetSummaries(
		   				activity.portfolioId, activity.filter, null, order);
				
				// Gains mode is chosen when the title contains the annual-result string.
				// appendAssetLink passes that string as the label on profitability bucket links,
				// so those lists show gains instead of values.
				boolean showGains = activity.title.contains(activity.getString(R.string.annual_result));
				
				// Print mode always uses the landscape layout and the smaller chart size.
				boolean landscape = AndroidUtils.isLandscape(activity) || activity.printMode;
				
				ArrayList<Holding> holdings = new ArrayList<Holding>();
				// These maps are only created and filled in gains mode, keyed by asset id, and are
				// only read in gains mode.
				HashMap<Integer, Float> weightMap = null;
				HashMap<Integer, Float> gainMap = null;
				double total = 0;
				
				if(cursor.moveToFirst()) {
		    		do {
		    			int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		    			// Rows for assets not in the list give -1 and are skipped.
		    			int index = activity.assetIds.indexOf(id);
		    			
		    			if(index < 0)
	    					continue;

		    			String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
		    			double amount;

		    			if (showGains) {
		    				// In gains mode the amount is the absolute gain, so losses and gains
		    				// both size the chart. Assets with zero gain are skipped.
		    				amount = Math.abs(cursor.getDouble(cursor.getColumnIndexOrThrow("gain")));
		    				if (amount != 0) {
		    					// The summary gives the raw returnRate for the gain column and,
		    					// through annualizedReturn, the rate for the annual % column.
		    					Measurements summary = Program.database.getSummary(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));			
		    					float aer = InvestUtils.annualizedReturn(summary, annualize);
		    					if (weightMap == null) weightMap = new HashMap<Integer, Float>();
		    					weightMap.put(id, summary.returnRate);

		    					if (gainMap == null) gainMap = new HashMap<Integer, Float>();
		    					gainMap.put(id, aer);
		    				} else {
		    					continue;
		    				}
		    			} else {
		    				amount = cursor.getDouble(cursor.getColumnIndexOrThrow("value"));
		    				// When percents are given, only that share of the value counts, e.g. a
		    				// value of 2000 with percent 40 becomes 800.
		    				if (!activity.percents.isEmpty()) {		                
		    					int percent = (Integer) activity.percents.get(activity.assetIds.indexOf(id));
		    					amount = (amount * percent) / 100.0;
		    				}
		    				if (amount == 0) { //filter out zero positions
		    					continue;
		    				}
		    			}

		    			// Colors are random on each build, so a refresh recolors the table
		    			// swatches and the chart together.
		    			Holding holding = new Holding(id, name, amount, AndroidUtils.randomColorHex());
		    			holdings.add(holding);
		    			// total is the sum of the amounts kept, used for the heading figure and
		    			// each row's percent.
		    			total += amount;    			
		            } while(cursor.moveToNext());
		    	}
				
				cursor.close();
				
				// Sorted largest first through compare, so the table and the chart list holdings
				// in the same order.
				Collections.sort(holdings, activity);

				content.append("<br/>");
				content.append("<span class=\"section\">");
				content.append(TextUtils.htmlEncode(activity.title));
				content.append("</span>");
				content.append("<span style=\"float:right;\">");
				// The total of the listed amounts is shown at the right of the title.
				content.append(NumberFormatter.formatAmount(total, 0, null));
				content.append("</span>");
				
				content.append("<table class=\"table\">");
				content.append("<tr>");	
				
				// Landscape puts the table in a 60% cell with the chart beside it in the same row.
				// Portrait puts the chart in its own row spanning the four columns. Every section
				// of both builders repeats this pattern.
				if (landscape) {
					content.append("<td width='60%'>");
					content.append("<table width='100%'><tr>");
				}
				
				content.append("<th colspan=\"2\" class=\"header\">");				
				content.append(activity.getString(R.string.asset));				
				content.append("</th>");
				
				if (showGains) {
					content.append("<th class=\"header\">");
					// The first column header reads Loss when the title contains the loss string,
					// otherwise Gain.
					content.append(activity.getString(activity.title.contains(activity.getString(R.string.loss)) ? R.string.loss : R.string.gain));
					content.append("</th>");
					content.append("<th class=\"header\">");
					content.append(activity.getString(R.string.annual)); content.append(" %"); 
					content.append("</th>");
				} else {
					content.append("<th class=\"header\">");
					content.append(activity.getString(R.string.value));
					content.append("</th>");					
					content.append("<th class=\"header\">");
					content.append("%");
					content.append("</th>");
				}
				content.append("</tr>");
				
				for (int i = 0; i < holdings.size(); i++) {
			    	Holding asset = holdings.get(i);
			    	content.append("<tr>");
			    	content.append("<td bgcolor=\"");
			    	content.append(asset.color);
			    	content.append("\")>&nbsp;&nbsp;</td>");
			    	
			    	String name = TextUtils.htmlEncode(asset.name);
			    	int code = asset.id;
					
					if(activity.printMode) {
						content.append("<td>");
						content.append(name);
						content.append("</td>");
					} else {
						content.append("<td><a href='http://showasset/");
						content.append(code);
						content.append("'>");				
						content.append(name);
						content.append("</a></td>");	
					}
					
					if (showGains) {
						// The gain cell shows the amount followed, in parentheses, by the absolute
						// returnRate times 100, e.g. a returnRate of -0.125 shows 12.5.
						activity.appendValueCell(content, 
								NumberFormatter.formatAmount(asset.amount, 0, null) + " (" +
						NumberFormatter.formatAmount(Math.abs(weightMap.get(asset.id))*100, 4, null) + ")");			    	    		

						// The annual % column gets the annualized rate stored for this asset.
						activity.appendPercentCell(content, gainMap.get(asset.id));
					} else {
						activity.appendNumberCell(content, asset.amount, 0, null);
						
						//Percentage
						activity.appendPercentCell(content, asset.amount / total);								    		
					}
					
					content.append("</tr>");
			    }
				
				String tableHtml;
				
				if (landscape) {
					content.append("</table></td>");
					tableHtml = "<td align='center'>";
				} else 
					tableHtml = "<tr><td colspan='4' align='center'>";
				
				
				//Chart canvas
				tableHtml += "<canvas id=\"chart_asset\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
				
				tableHtml += "</td></tr>";				
				content.append(tableHtml);		
				content.append("</table>");				
				
				content.append("<p class=\"footer\">");
				Date date = new Date();
				content.append(NumberFormatter.formatDate(activity, date, 3, true));
				content.append("</p>");
				
				// Content goes in first because its canvas tags carry the size placeholders. The
				// CHART_WIDTH and CHART_HEIGHT replacements below must run afterwards to reach
				// them.
				AndroidUtils.replaceFirst(html, "<%CONTENT%>", content.toString());
				activity.appendChartData(holdings, html, "ASSET");
				
				// Charts are 220 pixels square in landscape or print, 280 in portrait.
				AndroidUtils.replaceAll(html, "<%CHART_WIDTH%>", "" + (landscape ? 220 : 280));
				AndroidUtils.replaceAll(html, "<%CHART_HEIGHT%>", "" + (landscape ? 220 : 280));
				
				// Every asset-list page is written to the same file, replacing the previous one.
				String filename = "details.html";
				
				File rep = new File(activity.getCacheDir(), filename);
				File f = rep.getAbsoluteFile();
				FileWriter fstream = new FileWriter(f);
			    BufferedWriter out = new BufferedWriter(fstream);
			    out.write(html.toString());
			    // Closing the writer flushes the page to disk before the path is handed to the
			    // WebView.
			    out.close();

				// The absolute path is what onPostExecute loads or prints.
				return rep.getAbsolutePath();
				
			} catch(Exception e) {e.printStackTrace(); return null;}
		} else {
			// Without an asset list the full portfolio report is built instead.
			return activity.buildPortfolioReport();
		} 
	}
	
	/**
	 * HTML-escapes free text and turns each http or https URL in it into an anchor opening in a
	 * new target. The pieces before, between and after the matches are escaped one by one. The
	 * href and the link text both use the escaped match. Clicked anchors reach the WebViewClient's
	 * external-view branch.
	 */
	private static String linkify(String text) {
		Matcher m = Pattern.compile("https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)").matcher(text);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while(m.find()) {
			sb.append(TextUtils.htmlEncode(text.substring(last, m.start())));
			String link = TextUtils.htmlEncode(m.group());
			sb.append("<a href='").append(link).append("' target='_blank'>").append(link).append("</a>");
			last = m.end();
		}
		sb.append(TextUtils.htmlEncode(text.substring(last)));
		return sb.toString();
	}
	
	/**
	 * Adds the amounts into an int, dropping fractions through the compound assignment. It is used
	 * on the return buckets, whose amounts are asset counts, e.g. buckets of 2, 1 and 4 give 7.
	 */
	public static int totalValue(ArrayList<Holding> data){
		int total = 0;
		for(Holding holding : data){
			total += holding.amount;
		}
		return total;
	}
	
	/**
	 * Builds the portfolio or summary page. A first cursor pass sums the totals. A second pass
	 * sorts each asset into the breakdown groups. Deposit, dividend and history queries follow,
	 * then projections, and finally the HTML sections and chart data are written into the
	 * template.
	 */
	public final String buildPortfolioReport(){		
		
		StringBuilder content = new StringBuilder();
		
		boolean landscape = AndroidUtils.isLandscape(this) || printMode;
		// howMany caps the number of monthly points queried and the size of the best/worst list:
		// 36 in landscape or print, 12 in portrait.
		int howMany = landscape ? 36 : 12;
		
		Calendar.getInstance();
		Date today = new Date();		
		
		// Sections are cleared so the jump menu reflects only this page.
		sections.clear();
				
		try {
			//HTML template
			InputStream is = getAssets().open("portfolio.html");		
			
			StringBuilder html = new StringBuilder(AndroidUtils.readStream(is));
			
			Resources res = getResources();
			
			Profile profile = null;
			// Only a positive id loads a profile. The summary, no-portfolio and all-assets scopes
			// have none, so targets, goal, history and notes are skipped for them.
			if(portfolioId > 0){
				profile = Program.database.getPortfolio(portfolioId);				
				
				content.append("<br/>");
				content.append("<span class=\"title\">" + TextUtils.htmlEncode(profile.getName()) + "</span><br/>");
			}
			
			String order = Program.prefs.getString("listOrder", "0");
			boolean annualize = Program.prefs.getBoolean("annualizeRecent", true);
			boolean holdLosses = Program.prefs.getBoolean("holdLosses", false);
			
			// The same cursor is read twice: the loop below sums totals, then moveToFirst starts
			// the per-asset pass.
			Cursor cursor = Program.database.queryAssetSummaries(portfolioId, filter, null, order);
			
			float totalGain = 0;
			int totalWeight = 0;
			float marketValue = 0;
			
			//first pass: totals of the listed assets
			while(cursor.moveToNext()){
				// Archived assets are left out of marketValue and totalWeight, but their gain
				// still adds to totalGain. The footer under the totals table notes that archived
				// assets are included.
				if(!CursorUtils.getBoolean(cursor, "archived")){
					marketValue = (float)(marketValue + CursorUtils.getDouble(cursor, "value"));
					totalWeight += CursorUtils.getInt(cursor, "weight");
				}
				totalGain = (float)(totalGain + CursorUtils.getDouble(cursor, "gain"));
			}
			
			ArrayList<Holding> portfolios = new ArrayList<Holding>();
			ArrayList<Holding> assets = new ArrayList<Holding>();
			ArrayList<Holding> targets = new ArrayList<Holding>();
	    	// Index 0 is fixed income and index 1 variable. Both are filled from types after the
	    	// asset loop.
	    	ArrayList<Holding> classes = new ArrayList<Holding>(2);
	    	classes.add(new Holding(getString(R.string.fixed), 0.0, "#6497b1"));
	    	classes.add(new Holding(getString(R.string.variable), 0.0, "#ff6f69"));
	    	
	    	// Slot order is fixed and used by index in the switch below: 0 stocks, 1 bonds and
	    	// loans, 2 cash, 3 currencies, 4 options, 5 real estate, 6 other.
	    	ArrayList<Holding> types = new ArrayList<Holding>(7);
			types.add(new Holding(getString(R.string.stocks), 0.0, AndroidUtils.randomColorHex()));
			types.add(new Holding(getString(R.string.bonds_loans), 0.0, AndroidUtils.randomColorHex()));
			types.add(new Holding(getString(R.string.cash), 0.0, AndroidUtils.randomColorHex()));
			types.add(new Holding(getString(R.string.currencies), 0.0, AndroidUtils.randomColorHex()));
			types.add(new Holding(getString(R.string.options), 0.0, AndroidUtils.randomColorHex()));
			types.add(new Holding(getString(R.string.real_estate), 0.0, AndroidUtils.randomColorHex()));
			types.add(new Holding(getString(R.string.other), 0.0, AndroidUtils.randomColorHex()));
			
			// The risk column is used directly as an index here: 0 undefined, then very low
			// through very high.
			ArrayList<Holding> risks = new ArrayList<Holding>(6);
			risks.add(new Holding("(" + getString(R.string.undefined) + ")", 0.0, AndroidUtils.colorToHex(R.color.white, res)));
			risks.add(new Holding(getString(R.string.very_low), 0.0, AndroidUtils.colorToHex(R.color.green, res)));
	    	risks.add(new Holding(getString(R.string.low), 0.0, AndroidUtils.colorToHex(R.color.light_green, res)));
	    	risks.add(new Holding(getString(R.string.moderate), 0.0, AndroidUtils.colorToHex(R.color.yellow, res)));
			risks.add(new Holding(getString(R.string.high), 0.0, AndroidUtils.colorToHex(R.color.light_red, res)));
			risks.add(new Holding(getString(R.string.very_high), 0.0, AndroidUtils.colorToHex(R.color.red, res)));
			
			// Indices follow the liquidity buckets computed below: 0 immediate, 1 to 6 the time
			// ranges, 7 undefined.
			ArrayList<Holding> liquids = new ArrayList<Holding>(6);
			liquids.add(new Holding(getString(R.string.immediate), 0.0, AndroidUtils.randomColorHex()));
			liquids.add(new Holding("< 6 " + getString(R.string.months), 0.0, AndroidUtils.randomColorHex()));
			liquids.add(new Holding("6m-1 " + getString(R.string.year), 0.0, AndroidUtils.randomColorHex()));
			liquids.add(new Holding("1-3 " + getString(R.string.years), 0.0, AndroidUtils.randomColorHex()));
			liquids.add(new Holding("3-5 " + getString(R.string.years), 0.0, AndroidUtils.randomColorHex()));
			liquids.add(new Holding("5-10 " + getString(R.string.years), 0.0, AndroidUtils.randomColorHex()));
			liquids.add(new Holding("> 10 " + getString(R.string.years), 0.0, AndroidUtils.randomColorHex()));
			liquids.add(new Holding(getString(R.string.undefined), 0.0, AndroidUtils.randomColorHex()));
			
			ArrayList<Holding> deposits = new ArrayList<Holding>();
			ArrayList<Holding> plannedDeposits = new ArrayList<Holding>();
			ArrayList<Holding> dividendsList = new ArrayList<Holding>();
			ArrayList<Holding> histList = new ArrayList<Holding>();
			ArrayList<Holding> profits = new ArrayList<Holding>();
			
			// The sector column indexes this list directly, so its order must match the
			// sectorOptions array.
			String[] sectorLabels = res.getStringArray(R.array.sectorOptions);
			ArrayList<Holding> sectors = new ArrayList<Holding>(sectorLabels.length);
	    	for(int i = 0; i < sectorLabels.length; i++){
	    		sectors.add(new Holding(sectorLabels[i], 0.0, AndroidUtils.randomColorHex()));
			}
			
	    	// Assets with a null institution are given the "(undefined)" name, so the seed entry
	    	// collects them through the name match below.
	    	ArrayList<Holding> institutions = new ArrayList<Holding>();
			institutions.add(new Holding("(" + getString(R.string.undefined) + ")", 0.0, AndroidUtils.randomColorHex()));
			
			ArrayList<Holding> fields_1 = new ArrayList<Holding>();
			fields_1.add(new Holding("(" + getString(R.string.undefined) + ")", 0.0, AndroidUtils.randomColorHex()));
			
			ArrayList<Holding> fields_2 = new ArrayList<Holding>();
			fields_2.add(new Holding("(" + getString(R.string.undefined) + ")", 0.0, AndroidUtils.randomColorHex()));
			
			ArrayList<Holding> tags = new ArrayList<Holding>();
			
			ArrayList<Holding> currencies = new ArrayList<Holding>();
			String localCurrency = Program.prefs.getString("localCurrency", null);
			String localLabel = localCurrency != null ? getString(R.string.local) + " (" + localCurrency + ")"
					: getString(R.string.local);
			// The seed entry has id 0, so assets with currency_id 0 add to it. Other ids are
			// looked up once and appended. If the lookup returns null, that price is left out of
			// the currency breakdown. The currency section appears only when a second entry
			// exists.
			currencies.add(new Holding(0, localLabel, 0.0, AndroidUtils.randomColorHex()));
			
			// annual return buckets, from the best to the worst
			ArrayList<Holding> gains = new ArrayList<Holding>();
			// The rank computed in the asset loop indexes these buckets, from rank 0 for over 50%
			// down to rank 11 for losses over 50%.
			gains.add(new Holding(getString(R.string.gain) + " > 50%", 0.0, "#0D1A81"));
			gains.add(new Holding(getString(R.string.gain) + " > 40%", 0.0, "#0000B0"));
			gains.add(new Holding(getString(R.string.gain) + " > 30%", 0.0, "#3340BD"));
			gains.add(new Holding(getString(R.string.gain) + " > 20%", 0.0, "#004BFF"));
			gains.add(new Holding(getString(R.string.gain) + " > 10%", 0.0, "#263BEB"));
			gains.add(new Holding(getString(R.string.gain) + " < 10%", 0.0, "#96B1D2"));
			gains.add(new Holding(getString(R.string.loss) + " < 10%", 0.0, "#F1B3B3"));
			gains.add(new Holding(getString(R.string.loss) + " > 10%", 0.0, "#E26E6E"));
			gains.add(new Holding(getString(R.string.loss) + " > 20%", 0.0, "#FF584F"));
			gains.add(new Holding(getString(R.string.loss) + " > 30%", 0.0, "#FC3D32"));
			gains.add(new Holding(getString(R.string.loss) + " > 40%", 0.0, "#DB1F2A"));
			gains.add(new Holding(getString(R.string.loss) + " > 50%", 0.0, "#A12830"));
			
			// One bar per asset with a nonzero gain, holding its annualized return in percent.
			ArrayList<Holding> returns = new ArrayList<Holding>();
			ArrayList<Holding> goal = new ArrayList<Holding>();
			ArrayList<Holding> projection = new ArrayList<Holding>();
			
			// Value-weighted annualized return. For example, prices 6000 and 4000 in a market
			// value of 10000 with yields 0.10 and 0.05 give 0.06 + 0.02 = 0.08.
			float weightedReturn = 0;
			
			if(cursor.moveToFirst()){
				do {
					int assetId = CursorUtils.getInt(cursor, "_id");									
					int instType = CursorUtils.getInt(cursor, "type");						
					
					// Type 4 assets are left out of every part of the second pass.
					if(instType == 4) continue;
					
					double price = CursorUtils.getDouble(cursor, "value");
					
					//Skip negative values
					if(price < 0)
						continue;
					
					String instName = CursorUtils.getString(cursor, "Name");
					boolean archived = CursorUtils.getBoolean(cursor, "archived");
					
					// Type 3 assets, which the switch files as cash, still count in the breakdowns
					// but are left out of the weighted return and the return charts.
					if(instType != 3) {
						Measurements summary = Program.database.getSummary(CursorUtils.getInt(cursor, "_id"));
						
						if(summary != null){
							float yield = InvestUtils.annualizedReturn(summary, annualize);
							weightedReturn = (float)(price / marketValue * yield + weightedReturn);
							
							if(summary.getGain() != 0) {
								float pct = yield * 100;
								// Worked ranks: 25% gives 3 (over 20%), 0% gives 5, -15% gives 7.
								// A value exactly on a boundary falls to the next bucket down,
								// e.g. 50% gives rank 1.
								int rank = 0;
								if(pct > 50) rank = 0;
								else if(pct > 40) rank = 1;
								else if(pct > 30) rank = 2;
								else if(pct > 20) rank = 3;
								else if(pct > 10) rank = 4;
								else if(pct >= 0) rank = 5;
								else if(pct > -10) rank = 6;
								else if(pct > -20) rank = 7;
								else if(pct > -30) rank = 8;
								else if(pct > -40) rank = 9;
								else if(pct > -50) rank = 10;
								else rank = 11;
								
								// Bucket amounts count assets rather than value. The ids are kept
								// so a bucket's link can list its assets.
								gains.get(rank).setAmount(gains.get(rank).getAmount() + 1);
								gains.get(rank).getIndices().add(summary.getAssetId());
								
								// Red for negative returns and blue otherwise in the best/worst
								// chart.
								String color = (pct < 0) ? "#FF0000" : "#0000FF";
								returns.add(new Holding(instName, pct, color));
							}
						}
					}							
					
					// One color per asset, shared by its composition entry and its target entry so
					// both charts match.
					String color = AndroidUtils.randomColorHex();
					int baseWeight = CursorUtils.getInt(cursor, "weight");
					int baseRef = CursorUtils.getInt(cursor, "base_port_id");
					
					// A target is made only for assets whose base_port_id equals this report's
					// profile.getId(). The target value is the base total times this asset's
					// share of totalWeight. For example, a total of 10000 with weight 30 out of
					// 120 gives 2500.
					if(baseWeight > 0 && !archived && profile != null && baseRef == profile.getId()) {
						//calculate total value
						double total = InvestDatabase.sumTotals(baseRef, null, null).getValue();						
						// The share uses the first-pass totalWeight, which counts only
						// non-archived assets.
						float share = (float)baseWeight / totalWeight;
						targets.add(new Holding(assetId, instName, total * share, color));
					}
					
					// Only non-archived assets worth more than 0.1 enter the composition and
					// breakdown groups. Smaller positions still count in the totals and returns
					// above.
					if(price > .1 && !archived){					
						assets.add(new Holding(assetId, instName, price, color));											
						
						String instIns = CursorUtils.getString(cursor, "institution");
						if(instIns == null)
							instIns = "(" + getString(R.string.undefined) + ")";
						
						String instTag1 = CursorUtils.getString(cursor, "tag_1");
						if(instTag1 == null)
							instTag1 = "(" + getString(R.string.undefined) + ")";
						
						String instTag2 = CursorUtils.getString(cursor, "tag_2");
						if(instTag2 == null)
							instTag2 = "(" + getString(R.string.undefined) + ")";
						
						String instTags = CursorUtils.getString(cursor, "tags");
						String[] tagsA = null;
						// The tags text is split on commas into separate tag names.
						if(!AndroidUtils.isEmpty(instTags))
							tagsA = instTags.split(",");
						
						// The type column picks a slot in types. Positions record the percent of
						// the price counted in that slot. appendAssetLink carries them into the
						// list page, which scales each value by them.
						switch(instType){
							case 0:					    	    	
								types.get(0).setAmount(types.get(0).getAmount() + price);
								types.get(0).getIndices().add(assetId);		
								types.get(0).getPositions().add(100);
								break;
							case 1:	
								String strComp = CursorUtils.getString(cursor, "composition");
								// A fund adds each positive share of its price to the matching
								// slot, e.g. a price of 1000 with stocks 60 and bonds 40 puts 600
								// in stocks and 400 in bonds, with positions 60 and 40.
								app.model.FundComposition composition = app.model.FundComposition.parse(strComp);
								
								// When the five shares are all zero, the whole price goes to the
								// Other slot (index 6).
								if(composition.getStocks() == 0 && composition.getBonds() == 0 && composition.getCurrencies() == 0 
									&& composition.getRealEstate() == 0 && composition.getCash() == 0) {
									types.get(6).setAmount(types.get(6).getAmount() + price);
									types.get(6).getIndices().add(assetId);		
									types.get(6).getPositions().add(100);
									break;
								}
								
								if(composition.getStocks() > 0){
									types.get(0).setAmount(types.get(0).getAmount() + (composition.getStocks() * price) / 100);
									types.get(0).getIndices().add(assetId);
									types.get(0).getPositions().add(composition.getStocks());
								}
								
								if(composition.getBonds() > 0){
									types.get(1).setAmount(types.get(1).getAmount() + (composition.getBonds() * price) / 100);
									types.get(1).getIndices().add(assetId);
									types.get(1).getPositions().add(composition.getBonds());
								}
								
								if(composition.getCash() > 0){
									types.get(2).setAmount(types.get(2).getAmount() + (composition.getCash() * price) / 100);
									types.get(2).getIndices().add(assetId);
									types.get(2).getPositions().add(composition.getCash());
								}
								
								if(composition.getCurrencies() > 0){
									types.get(3).setAmount(types.get(3).getAmount() + (composition.getCurrencies() * price) / 100);
									types.get(3).getIndices().add(assetId);
									types.get(3).getPositions().add(composition.getCurrencies());
								}
								
								if(composition.getRealEstate() > 0){
									types.get(5).setAmount(types.get(5).getAmount() + (composition.getRealEstate() * price) / 100);
									types.get(5).getIndices().add(assetId);
									types.get(5).getPositions().add(composition.getRealEstate());
								}
								
								if(composition.getOther() > 0){
									types.get(6).setAmount(types.get(6).getAmount() + (composition.getOther() * price) / 100);
									types.get(6).getIndices().add(assetId);
									types.get(6).getPositions().add(composition.getOther());
								}								
								break;
							// Types 2 and 8 both count as bonds and loans.
							case 2:
							case 8:
								types.get(1).setAmount(types.get(1).getAmount() + price);
								types.get(1).getIndices().add(assetId);
								types.get(1).getPositions().add(100);						
								break;
							case 3:
							    types.get(2).setAmount(types.get(2).getAmount() + price);
								types.get(2).getIndices().add(assetId);
								types.get(2).getPositions().add(100);						
								break;							
							case 5:
								types.get(3).setAmount(types.get(3).getAmount() + price);
								types.get(3).getIndices().add(assetId);
								types.get(3).getPositions().add(100);						
								break;
							case 6:
								types.get(4).setAmount(types.get(4).getAmount() + price);
								types.get(4).getIndices().add(assetId);	
								types.get(4).getPositions().add(100);
								break;
							case 7:
								types.get(5).setAmount(types.get(5).getAmount() + price);
								types.get(5).getIndices().add(assetId);
								types.get(5).getPositions().add(100);						
								break;
							default:
								types.get(6).setAmount(types.get(6).getAmount() + price);
								types.get(6).getIndices().add(assetId);
								types.get(6).getPositions().add(100);						
								break;
						}				
						
						//risk level
						int riskId = CursorUtils.getInt(cursor, "risk");
						risks.get(riskId).setAmount(risks.get(riskId).getAmount() + price);
						risks.get(riskId).getIndices().add(assetId);
						
						//liquidity
						int liquidId = 0;
						// With expiration-based liquidity on and a date present, the days from
						// today to expiration become the starting figure.
						if(CursorUtils.getBoolean(cursor, "liquid_exp")){
							boolean liquidExp = CursorUtils.getBoolean(cursor, "liquid_exp");
							Date expiration = CursorUtils.getDate(cursor, "expiration");
							
							if(liquidExp && expiration != null){						
								liquidId = InvestUtils.daysBetween(today, expiration);						
							}
						}					
						
						// The larger of the days to expiration and the redemption column decides
						// the bucket.
						liquidId = Math.max(liquidId, CursorUtils.getInt(cursor, "redemption"));
						
						// Day thresholds use 30-day months: under 180 goes to bucket 1, under 360
						// to 2, under 1080 to 3, under 1800 to 4, under 3600 to 5, otherwise 6.
						// E.g. 400 days falls in 1-3 years. With no positive figure, a loss goes
						// to 7 when holdLosses is on, else to immediate.
						if(liquidId > 0){
							if(liquidId < 3*60)
								liquidId = 1;
							else if(liquidId < 12*30)
								liquidId = 2;
							else if(liquidId < 3*12*30)
								liquidId = 3;
							else if(liquidId < 5*12*30)
								liquidId = 4;
							else if(liquidId < 10*12*30)
								liquidId = 5;
							else
								liquidId = 6;
						} else if(holdLosses && CursorUtils.getDouble(cursor, "gain") < 0) {
							liquidId = 7;
						} else {
							liquidId = 0;
						}
						
						liquids.get(liquidId).setAmount(liquids.get(liquidId).getAmount() + price);
						liquids.get(liquidId).getIndices().add(assetId);			
						
						//sectors
						int sectorId = CursorUtils.getInt(cursor, "sector");
						sectors.get(sectorId).setAmount(sectors.get(sectorId).getAmount() + price);
						sectors.get(sectorId).getIndices().add(assetId);
						
						// Groups are matched by name ignoring case. The price is added to each
						// matching entry, and the flag stops a new group from being made.
						boolean exists = false;
						Holding asset;
						//institutions
						for(Holding holding : institutions){
							if(holding.getName().equalsIgnoreCase(instIns)){
								holding.setAmount(holding.getAmount() + price);
								holding.getIndices().add(assetId);
								exists = true;
							}
						}
						if(!exists){
							// A name not seen before starts a new group under the spelling first
							// met.
							asset = new Holding(instIns, price, AndroidUtils.randomColorHex());
							asset.getIndices().add(assetId);
							institutions.add(asset);				
						}
						
						//custom field 1
						exists = false;
						for(Holding holding : fields_1){
							if(holding.getName().equalsIgnoreCase(instTag1)){
								holding.setAmount(holding.getAmount() + price);
								holding.getIndices().add(assetId);
								exists = true;
							}
						}
						if(!exists){
							asset = new Holding(instTag1, price, AndroidUtils.randomColorHex());
							asset.getIndices().add(assetId);
							fields_1.add(asset);				
						}		
						
						//custom field 2
						exists = false;
						for(Holding holding : fields_2){
							if(holding.getName().equalsIgnoreCase(instTag2)){
								holding.setAmount(holding.getAmount() + price);
								holding.getIndices().add(assetId);
								exists = true;
							}
						}
						if(!exists){
							asset = new Holding(instTag2, price, AndroidUtils.randomColorHex());
							asset.getIndices().add(assetId);
							fields_2.add(asset);				
						}				
						
						//tags
						if(tagsA != null){
							for(String tag : tagsA){
								exists = false;
								for(Holding holding : tags){
									if(holding.getName().equalsIgnoreCase(tag)){
										holding.setAmount(holding.getAmount() + price);
										holding.getIndices().add(assetId);
										exists = true;
									}
								}
								if(!exists){
									asset = new Holding(tag, price, AndroidUtils.randomColorHex());
									asset.getIndices().add(assetId); 
									tags.add(asset);				
								}
							}
						}
						
						//currency
						int currencyId = CursorUtils.getInt(cursor, "currency_id");				
						exists = false;
						for(Holding holding : currencies){
							if(holding.getId() == currencyId){
								holding.setAmount(holding.getAmount() + price);
								holding.getIndices().add(assetId);
								exists = true;
							}
						}				
						
						if(!exists){
							Record currencyAsset = Program.database.getAsset(currencyId);
							if(currencyAsset != null){
								asset = new Holding(currencyId, currencyAsset.getName(), price, AndroidUtils.randomColorHex());
								asset.getIndices().add(assetId);
								currencies.add(asset);
							}
						}
					} //price				
				} while(cursor.moveToNext());
			}
			
			cursor.close();
			
			// bonds and cash count as fixed income, everything else as variable
			for(int i = 0; i < types.size(); i++){
				// Bonds (index 1) and cash (index 2) go into fixed income; all other slots go into
				// variable. Indices and positions are copied along, so class links keep the fund
				// shares.
				Holding clas = classes.get(i != 1 && i != 2 ? 1 : 0);
				clas.setAmount(clas.getAmount() + types.get(i).getAmount());
				clas.getIndices().addAll(types.get(i).getIndices());
				clas.getPositions().addAll(types.get(i).getPositions());
			}
			
			// Only the summary report lists portfolios. Rows whose names match ignoring case are
			// merged under the first row's id.
			if(portfolioId == -2){
				Cursor portCursor = Program.database.queryPortfolioSummaries(filter, order);
				while(portCursor.moveToNext()){
					int portId = CursorUtils.getInt(portCursor, "_id");
					String portName = CursorUtils.getString(portCursor, "name");
					double portValue = CursorUtils.getDouble(portCursor, "value");
					boolean exists = false;
					for(Holding portf : portfolios){
						if(portName.equalsIgnoreCase(portf.getName())){
							portf.setAmount(portf.getAmount() + portValue);
							exists = true;
						}
					}
					if(!exists){
						portfolios.add(new Holding(portId, portName, portValue, AndroidUtils.randomColorHex()));
					}
				}
				portCursor.close();
			}
			
			// The inflation preference is a percent string. An unparsable value counts as 0, and
			// "4" becomes 0.04 after the division.
			String inflationRate = Program.prefs.getString("inflationRate", "0");
			float inflation;
			try {
				inflation = Float.parseFloat(inflationRate);
			} catch(Exception e){
				inflation = 0;
			}
			inflation /= 100;	
			
			boolean projectInflation = Program.prefs.getBoolean("projectInflation", false);			
			boolean useTargetRate = Program.prefs.getBoolean("useTargetRate", false);
			
			float averageRate = weightedReturn * 100;
			// Real return by dividing growth factors, e.g. 0.08 with inflation 0.04 gives 1.08 /
			// 1.04 - 1, about 0.0385, shown as 3.85.
			float averageRateReal = (weightedReturn != 0 && inflation != 0 ? 
					(weightedReturn + 1) / (inflation + 1) - 1 : weightedReturn) * 100;
			
			// The deposit starts at the profile deposits, or 0 without a profile, and may be
			// replaced after the monthly deposits are read.
			double deposit = profile != null ? profile.getDeposits() : 0;
			float rate = weightedReturn;
			
			// Up to howMany monthly deposit rows in the current scope.
			Cursor depCursor = Program.database.queryMonthlyDeposits(portfolioId, howMany);		
			double totalIncome = 0;
			
			//construct time series
			while(depCursor.moveToNext()) {
				String period = CursorUtils.getString(depCursor, "period");						
				// A period that fails to parse throws out of the whole build, which then returns
				// null.
				String label = labelFormat.format(periodFormat.parse(period));
				double value = CursorUtils.getDouble(depCursor, "total_deposits");
				totalIncome += value;
				
				Holding deposited = new Holding(label, value, "#0000FF");
				deposits.add(deposited);				
				// The planned bar uses deposit as it stands here, which is the profile deposits or
				// 0, before the reassignment below.
				Holding planned = new Holding(label, deposit, "#FF0000");
				plannedDeposits.add(planned);
			}			
			
			depCursor.close();
			
			// The profile's target rate is a percent, so 6 becomes 0.06. It replaces the weighted
			// return only when the preference is on and the rate is nonzero.
			if(useTargetRate && profile != null && profile.getTargetRate() != 0){				
				rate = profile.getTargetRate() / 100; 				
			}
			// The monthly deposit is the profile deposits figure when the target rate is in use and it
			// is nonzero. Otherwise it is the average of the listed months. For example, 300, 500
			// and 400 give 400. With no months listed, it keeps its earlier value.
			if(useTargetRate && profile != null && profile.getDeposits() != 0){					
				deposit = profile.getDeposits(); 
			} else if(deposits.size() > 0) {
				deposit = totalIncome / deposits.size();
			}
			
			float futureRate = rate;
			// With projectInflation on, projections use the real rate, computed the same way as
			// averageRateReal.
			if(projectInflation && rate != 0 && inflation != 0) {
				futureRate = (rate + 1) / (inflation + 1) - 1;
			}
			float futureRatePct = futureRate * 100;
			
			// Each projection is called with the current market value, the monthly deposit, the
			// chosen rate and a number of years.
			double future2 = InvestUtils.projectValue(marketValue, deposit, futureRate, 2);
			double future5 = InvestUtils.projectValue(marketValue, deposit, futureRate, 5);
			double future10 = InvestUtils.projectValue(marketValue, deposit, futureRate, 10);
			double future15 = InvestUtils.projectValue(marketValue, deposit, futureRate, 15);
			double future20 = InvestUtils.projectValue(marketValue, deposit, futureRate, 20);
			double future25 = InvestUtils.projectValue(marketValue, deposit, futureRate, 25);
			double future30 = InvestUtils.projectValue(marketValue, deposit, futureRate, 30);
			
			// The first cursor variable is reused for the dividend query after its asset rows were
			// closed.
			cursor = Program.database.queryMonthlyDividends(portfolioId, howMany);
			double totalDividends = 0;
			while(cursor.moveToNext()) {
				String period = CursorUtils.getString(cursor, "period");
				String label = labelFormat.format(periodFormat.parse(period));
				double amount = CursorUtils.getDouble(cursor, "total_dividends");
				totalDividends += amount;
				dividendsList.add(new Holding(label, amount, "#FFC300"));
			}
			
			cursor.close();
			
			if(profile != null){
				boolean useFullHistory = Program.prefs.getBoolean("fullHistory", false);
				// Full history asks for up to 9999 rows; otherwise only howMany.
				cursor = Program.database.queryPortHistory(profile.getId(), useFullHistory ? 9999 : howMany);
				
				int count = cursor.getCount();
				// keep at most about howMany points of the history
				int step = count > howMany ? (int)Math.ceil(((float)count)/howMany) : 1;
				
				int index = 0;
				while(cursor.moveToNext()) {
					double prValue = CursorUtils.getDouble(cursor, "value");
					
					// Only every step-th row is kept, e.g. 30 rows with howMany 12 give a step of
					// ceil(2.5) = 3, keeping rows 0, 3 and so on to 27, ten points.
					if(index % step == 0 || count <= 0){				
						String period = CursorUtils.getString(cursor, "period");
						String label = labelFormat.format(periodFormat.parse(period));
						Holding holding = new Holding(label, prValue, null);
						histList.add(holding);
						
						// return_rate is a fraction scaled to percent. Only positive months become
						// profit bars.
						float gain = cursor.getFloat(cursor.getColumnIndexOrThrow("return_rate")) * 100;					
						if(gain > 0){
							Holding profit = new Holding(label, gain, "#0000FF");
							profits.add(profit);
						}				
					}
					
					index++;
				}
				
				cursor.close();
			}
			
			// Breakdown lists are sorted largest first. Time series such as deposits, dividends,
			// history and projection keep their query order. gains is ordered by asset count, not
			// by its bucket order.
			Collections.sort(portfolios, this);
			Collections.sort(assets, this);
			Collections.sort(targets, this);
			Collections.sort(types, this);
			Collections.sort(sectors, this);
			Collections.sort(institutions, this);
			Collections.sort(fields_1, this);
			Collections.sort(fields_2, this);
			Collections.sort(tags, this);
			Collections.sort(currencies, this);
			Collections.sort(risks, this);
			Collections.sort(liquids, this);
			Collections.sort(gains, this);
			Collections.sort(returns, this);
			
			if(returns.size() > howMany) {
				// keep the best and the worst
				ArrayList<Holding> resHoldings = new ArrayList<Holding>(howMany);

				// E.g. 20 returns with howMany 12 keep the first 6 and the last 6 of the
				// descending list, the six best and the six worst.
				for (int i = 0; i < howMany/2; i++) {						    	    
					resHoldings.add(returns.get(i));			    			
				}

				for (int i = returns.size() - howMany/2; i < returns.size(); i++) {						    	    			
					resHoldings.add(returns.get(i));
				}	

				Collections.sort(resHoldings, this);
				returns = resHoldings;
			}

			String strItemLabel = getString(R.string.position_gains);
			appendSectionHeader(content, strItemLabel);

			content.append("<table class=\"table\">");	
			
			content.append("<tr>");
			appendHeaderCell(content, getString(R.string.market_value));
			// The header says Loss once totalGain is below -0.01, otherwise Gain.
			appendHeaderCell(content, getString(R.string.total) + " " + (totalGain < -0.01 ? getString(R.string.loss) : getString(R.string.gain)));
			content.append("</tr>");
			
			content.append("<tr>");
			appendNumberCell(content, marketValue, 0, null);
			appendNumberCell(content, totalGain, 0, null);
			content.append("</tr>");
			
			content.append("<tr>");
			appendHeaderCell(content, getString(R.string.avg_annual_ret));
			appendHeaderCell(content, getString(R.string.avg_real_ret));
			content.append("</tr>");			
			
			content.append("<tr>");
			// The cell style switches between "value loss" and "value gain" at the same -0.01
			// threshold.
			appendStyledNumberCell(content, averageRate, 4, averageRate < -0.01 ? "value" + " loss" : "value" + " gain");
			appendStyledNumberCell(content, averageRateReal, 4, averageRateReal < -0.01 ? "value" + " loss" : "value" + " gain");
			content.append("</tr>");			
			
			content.append("</table>");
			
			content.append("<div class=\"footer\">");
			content.append("*");
			content.append(getString(R.string.includes_archived_assets));
			content.append("</div>");
			
			String tableHtml;
			
			// The portfolio allocation section appears only in the summary report.
			if(portfolioId == -2){
				
				appendSectionHeader(content, getString(R.string.portfolio_allocation));				
				content.append("<table class=\"table\">");
				content.append("<tr>");	
				
				if (landscape) {
					content.append("<td width='60%'>");
					content.append("<table width='100%'><tr>");						
				}
				
				content.append("<th colspan=\"2\" class=\"header\">");				
				content.append(getString(R.string.portfolio));				
				content.append("</th>");
				appendHeaderCell(content, getString(R.string.value));					
				appendHeaderCell(content, "%");
				content.append("</tr>");

				for(Holding portf : portfolios) {
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(portf.getColor());
					content.append("\")>&nbsp;&nbsp;</td>");
					// Each portfolio row links through showport to that portfolio's own report.
					content.append("<td><a href='http://showport/");
					content.append(portf.getId());
					content.append("'>");
					content.append(TextUtils.htmlEncode(portf.getName()));
					content.append("</a></td>");

					appendNumberCell(content, portf.getAmount(), 0, null);

					//Percentage
					appendPercentCell(content, portf.getAmount() / marketValue);
					content.append("</tr>");
				}
				
				if (landscape) {
					content.append("</table></td>");
					tableHtml = "<td align='center'>";
				} else
					tableHtml = "<tr><td colspan='4' align='center'>";		
				
				tableHtml += "<canvas id=\"chart_portfolio\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
				tableHtml += "</td></tr>";
				content.append(tableHtml);
				content.append("</table>");
			} 

			appendSectionHeader(content, getString(R.string.composition));

			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");			
			content.append(getString(R.string.asset));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.value));
			appendHeaderCell(content, "%");
			content.append("</tr>");

			for (Holding asset : assets) {

				content.append("<tr>");
				content.append("<td bgcolor=\"");
				content.append(asset.getColor());
				content.append("\")>&nbsp;&nbsp;</td>");

				if(!printMode) {
					content.append("<td><a href='http://showasset/");
					content.append(asset.getId());
					content.append("'>");
					content.append(TextUtils.htmlEncode(asset.getName()));
					content.append("</a></td>");
				} else {
					content.append("<td>");
					content.append(TextUtils.htmlEncode(asset.getName()));
					content.append("</td>");
				}
				
				appendNumberCell(content, asset.getAmount(), 0, null);

				//Percentage
				appendPercentCell(content, asset.getAmount() / marketValue);
				content.append("</tr>");
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_asset\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";				
			content.append(tableHtml);		
			content.append("</table>");
			
			//Target composition
			if(targets.size() > 0) {
				appendSectionHeader(content, getString(R.string.target_allocation));

				content.append("<table class=\"table\">");
				content.append("<tr>");	
				
				if (landscape) {
					content.append("<td width='60%'>");
					content.append("<table width='100%'><tr>");						
				}
				content.append("<th colspan=\"2\" class=\"header\">");
				content.append(getString(R.string.asset));				
				content.append("</th>");
				appendHeaderCell(content, getString(R.string.value));

				appendHeaderCell(content, "%");
				content.append("</tr>");

				for(Holding asset : targets){
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(asset.getColor());
					content.append("\")>&nbsp;&nbsp;</td>");
					if(printMode) {
						content.append("<td>");
						content.append(TextUtils.htmlEncode(asset.getName()));
						content.append("</td>");
					} else {
						content.append("<td><a href='http://showasset/");
						content.append(asset.getId());
						content.append("'>");
						content.append(TextUtils.htmlEncode(asset.getName()));
						content.append("</a></td>");
					}

					appendNumberCell(content, asset.getAmount(), 0, null);
					//Percentage
					appendPercentCell(content, asset.getAmount() / marketValue);
					content.append("</tr>");
				}

				if (landscape) {
					content.append("</table></td>");
					tableHtml = "<td align='center'>";
				} else
					tableHtml = "<tr><td colspan='4' align='center'>";
				
				tableHtml += "<canvas id=\"chart_target\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
				tableHtml += "</td></tr>";
				
				content.append(tableHtml);
				content.append("</table>");
			}			
			
			appendSectionHeader(content, getString(R.string.asset_type));
			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");				
			content.append(getString(R.string.type));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.value));
			appendHeaderCell(content, "%");
			content.append("</tr>");
			
			for(Holding type : types) {
				// Only nonzero types get a table row, but appendChartData later receives all seven
				// slots, zeros included.
				if(type.getAmount() > 0){
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(type.getColor());
					content.append("\">&nbsp&nbsp</td>");
					// The type link carries each asset's counted percent, so opening a type lists
					// only that share of each fund.
					appendAssetLink(content, type.getName(), getString(R.string.type), type.getIndices(), type.getPositions());
					appendNumberCell(content, type.getAmount(), 0, null);

					//Percentage
					appendPercentCell(content, type.getAmount() / marketValue);
					content.append("</tr>");
				}				
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_composition\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";
			content.append(tableHtml);		
			content.append("</table>");
			
			appendSectionHeader(content, getString(R.string.income_type));
			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");				
			content.append(getString(R.string.type));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.value));
			appendHeaderCell(content, "%");
			content.append("</tr>");
			
			for(Holding clas : classes) {
				if(clas.getAmount() > 0){
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(clas.getColor());
					content.append("\">&nbsp&nbsp</td>");
					appendAssetLink(content, clas.getName(), getString(R.string.type), clas.getIndices(), clas.getPositions());
					appendNumberCell(content, clas.getAmount(), 0, null);

					//Percentage
					appendPercentCell(content, clas.getAmount() / marketValue);
					content.append("</tr>");
				}				
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_class\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";
			
			content.append(tableHtml);		
			content.append("</table>");
			
			appendSectionHeader(content, getString(R.string.sectors));
			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");				
			content.append(getString(R.string.sector));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.value));
			appendHeaderCell(content, "%");
			content.append("</tr>");
			
			for(Holding sector : sectors) {
				if(sector.getAmount() > 0){
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(sector.getColor());
					content.append("\">&nbsp&nbsp</td>");
					appendAssetLink(content, sector.getName(), getString(R.string.sector), sector.getIndices(), sector.getPositions());
					appendNumberCell(content, sector.getAmount(), 0, null);

					//Percentage
					appendPercentCell(content, sector.getAmount() / marketValue);
					content.append("</tr>");
				}				
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_sector\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";
			content.append(tableHtml);		
			content.append("</table>");
			
			appendSectionHeader(content, getString(R.string.institutions));
			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");				
			content.append(getString(R.string.institution));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.value));
			appendHeaderCell(content, "%");
			content.append("</tr>");
			
			for(Holding inst : institutions) {
				if(inst.getAmount() > 0){
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(inst.getColor());
					content.append("\">&nbsp&nbsp</td>");
					appendAssetLink(content, inst.getName(), getString(R.string.institution), inst.getIndices(), inst.getPositions());
					appendNumberCell(content, inst.getAmount(), 0, null);

					//Percentage
					appendPercentCell(content, inst.getAmount() / marketValue);										
					content.append("</tr>");
				}				
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_institution\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";
			content.append(tableHtml);		
			content.append("</table>");

			//currencies
			if(currencies.size() > 1){
				appendSectionHeader(content, getString(R.string.currencies));
				content.append("<table class=\"table\">");
				content.append("<tr>");	
				
				if (landscape) {
					content.append("<td width='60%'>");
					content.append("<table width='100%'><tr>");						
				}
				
				content.append("<th colspan=\"2\" class=\"header\">");				
				content.append(getString(R.string.currency));				
				content.append("</th>");
				appendHeaderCell(content, getString(R.string.value));
				appendHeaderCell(content, "%");
				content.append("</tr>");
				
				for(Holding val : currencies) {         	
					if(val.getAmount() > 0){
						content.append("<tr>");
						content.append("<td bgcolor=\"");
						content.append(val.getColor());
						content.append("\">&nbsp&nbsp</td>");
						appendAssetLink(content, val.getName(), getString(R.string.currency), val.getIndices(), val.getPositions());
						appendNumberCell(content, val.getAmount(), 0, null);

						//Percentage
						appendPercentCell(content, val.getAmount() / marketValue);
						content.append("</tr>");
					}					
				}
				
				if (landscape) {
					content.append("</table></td>");
					tableHtml = "<td align='center'>";
				} else
					tableHtml = "<tr><td colspan='4' align='center'>";
				
				tableHtml += "<canvas id=\"chart_currency\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
				tableHtml += "</td></tr>";
				content.append(tableHtml);
				content.append("</table>");
			}			
			
			appendSectionHeader(content, getString(R.string.risk));
			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");				
			content.append(getString(R.string.risk_level));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.value));
			appendHeaderCell(content, "%");
			content.append("</tr>");
			
			for(Holding risk : risks) {
				if(risk.getAmount() > 0){
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(risk.getColor());
					content.append("\">&nbsp&nbsp</td>");
					appendAssetLink(content, risk.getName(), getString(R.string.risk), risk.getIndices(), risk.getPositions());
					appendNumberCell(content, risk.getAmount(), 0, null);

					//Percentage
					appendPercentCell(content, risk.getAmount() / marketValue);									
					content.append("</tr>");
				}							
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_risk\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";
			content.append(tableHtml);		
			content.append("</table>");
			
			appendSectionHeader(content, getString(R.string.liquidity));
			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");				
			content.append(getString(R.string.period));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.value));
			appendHeaderCell(content, "%");
			content.append("</tr>");
			
			for(Holding liquidity : liquids) {
				if(liquidity.getAmount() > 0){
					content.append("<tr>");
					content.append("<td bgcolor=\"");
					content.append(liquidity.getColor());
					content.append("\">&nbsp&nbsp</td>");
					appendAssetLink(content, liquidity.getName(), getString(R.string.liquidity), liquidity.getIndices(), liquidity.getPositions());
					appendNumberCell(content, liquidity.getAmount(), 0, null);

					//Percentage
					appendPercentCell(content, liquidity.getAmount() / marketValue);								
					content.append("</tr>");
				}			
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_liquid\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";
			content.append(tableHtml);		
			content.append("</table>");
			
			appendSectionHeader(content, getString(R.string.profitability));
			content.append("<table class=\"table\">");
			content.append("<tr>");	
			
			if (landscape) {
				content.append("<td width='60%'>");
				content.append("<table width='100%'><tr>");						
			}
			
			content.append("<th colspan=\"2\" class=\"header\">");				
			content.append(getString(R.string.annual_result));				
			content.append("</th>");
			appendHeaderCell(content, getString(R.string.assets));			
			appendHeaderCell(content, "%");	
			content.append("</tr>");
			
			// number of assets counted in the return buckets
			int assetsCount = totalValue(gains);
			
			for(Holding gain : gains) {
				if(gain.getAmount() == 0)
					continue;
				
				content.append("<tr>");
				content.append("<td bgcolor=\"");
				content.append(gain.getColor());
				content.append("\">&nbsp&nbsp</td>");					
				appendAssetLink(content, gain.getName(), getString(R.string.annual_result), gain.getIndices(), gain.getPositions());
				// The bucket's value cell shows its asset count as a whole number.
				appendValueCell(content, "" + (int)gain.getAmount());

				//Percentage
				appendPercentCell(content, gain.getAmount() / assetsCount);
								
				content.append("</tr>");
			}
			
			if(gains.size() > 20) {
				int overLimit = 20 - gains.size();
						
				for(int i = 0; i < overLimit; i++){
					gains.remove(gains.size()/2);
				}
			}
			
			if (landscape) {
				content.append("</table></td>");
				tableHtml = "<td align='center'>";
			} else
				tableHtml = "<tr><td colspan='4' align='center'>";
			
			tableHtml += "<canvas id=\"chart_return\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
			tableHtml += "</td></tr>";
			
			content.append(tableHtml);		
			content.append("</table>");
			
			// The best/worst chart appears only when some asset had a nonzero gain.
			if(returns.size() > 0){
				appendSectionHeader(content, getString(R.string.best_worst));
				
				content.append("<table class=\"table\">");			
				tableHtml = "<tr><td align='center' class=\"chart_title\">";
				tableHtml += getString(R.string.annualized_return);
				tableHtml += " %";
				tableHtml += "</td></tr>";
				content.append(tableHtml);
				
				tableHtml = "<tr><td align='center'>";
				tableHtml += "<div class=\"chart_container\">";
				tableHtml += "<canvas id=\"chart_returns\" ></canvas>";
				tableHtml += "</div>";
				tableHtml += "</td></tr>";
				tableHtml += "</table>";
				content.append(tableHtml);		
			}								
			
			// A size above 1 means some asset had a value besides the "(undefined)" seed, so the
			// section is shown.
			if(fields_1.size() > 1 || fields_2.size() > 1) {
				appendSectionHeader(content, getString(R.string.custom_fields));
				
				content.append("<table class=\"table\">");
				String labelKey = "tag1Label";
				if(fields_1.size() > 1){
					String tagTitle = getString(R.string.custom_field) + "_1";
					// A label saved under tag1Label replaces the default field title.
					tagTitle = Program.prefs.getString(labelKey, tagTitle);
					
					content.append("<tr>");	
					if (landscape) {
						content.append("<td width='60%'>");
						content.append("<table width='100%'><tr>");						
					}
					
					content.append("<th colspan=\"2\" class=\"header\">");				
					content.append(tagTitle);				
					content.append("</th>");
					appendHeaderCell(content, getString(R.string.value));
					appendHeaderCell(content, "%");
					content.append("</tr>");					
					
					for(Holding tag : fields_1){
						if(tag.getAmount() > 0){
							content.append("<tr>");
							content.append("<td bgcolor=\"");
							content.append(tag.getColor());
							content.append("\">&nbsp&nbsp</td>");
							appendAssetLink(content, tag.getName(), tagTitle, tag.getIndices(), tag.getPositions());
							appendNumberCell(content, tag.getAmount(), 0, null);

							//Percentage
							appendPercentCell(content, tag.getAmount() / marketValue);

							content.append("</tr>");
						}					
					}
					
					if (landscape) {
						content.append("</table></td>");
						tableHtml = "<td align='center'>";
					} else
						tableHtml = "<tr><td colspan='4' align='center'>";
					
					tableHtml += "<canvas id=\"chart_field_1\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
					tableHtml += "</td></tr>";
					
					content.append(tableHtml);
				} 
			
				if(fields_2.size() > 1){
					
					labelKey = "tag2Label";
					String tagTitle = getString(R.string.custom_field) + "_2";
					tagTitle = Program.prefs.getString(labelKey, tagTitle);
					
					// A spacer row separates the two field tables when both are shown.
					if(fields_1.size() > 1){
						content.append("<tr><td>&nbsp;</td></tr>");
					}
					
					content.append("<tr>");	
					
					if (landscape) {
						content.append("<td width='60%'>");
						content.append("<table width='100%'><tr>");						
					}
					content.append("<th colspan=\"2\" class=\"header\">");				
					content.append(tagTitle);				
					content.append("</th>");
					appendHeaderCell(content, getString(R.string.value));
					appendHeaderCell(content, "%");
					content.append("</tr>");					
					
					for(Holding tag : fields_2){
						if(tag.getAmount() > 0){
							content.append("<tr>");
							content.append("<td bgcolor=\"");
							content.append(tag.getColor());
							content.append("\">&nbsp&nbsp</td>");
							appendAssetLink(content, tag.getName(), tagTitle, tag.getIndices(), tag.getPositions());
							appendNumberCell(content, tag.getAmount(), 0, null);

							//Percentage
							appendPercentCell(content, tag.getAmount() / marketValue);											
							content.append("</tr>");
						}					
					}
					
					if (landscape) {
						content.append("</table></td>");
						tableHtml = "<td align='center'>";
					} else
						tableHtml = "<tr><td colspan='4' align='center'>";
					
					tableHtml += "<canvas id=\"chart_field_2\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
					tableHtml += "</td></tr>";
					
					content.append(tableHtml);
				} 
				
				content.append("</table>");
			} 
			
			if(tags.size() > 0) {
				appendSectionHeader(content, getString(R.string.tags));
				
				content.append("<table class=\"table\">");
				content.append("<tr>");	
				
				if (landscape) {
					content.append("<td width='60%'>");
					content.append("<table width='100%'><tr>");						
				}
				
				content.append("<th colspan=\"2\" class=\"header\">");				
				content.append(getString(R.string.tag));				
				content.append("</th>");
				appendHeaderCell(content, getString(R.string.value));
				appendHeaderCell(content, "%");
				content.append("</tr>");
				
				for(Holding tag : tags) {
					if(tag.getAmount() > 0){
						content.append("<tr>");
						content.append("<td bgcolor=\"");
						content.append(tag.getColor());
						content.append("\">&nbsp&nbsp</td>");
						appendAssetLink(content, tag.getName(), getString(R.string.tag), tag.getIndices(), tag.getPositions());
						appendNumberCell(content, tag.getAmount(), 0, null);

						//Percentage
						appendPercentCell(content, tag.getAmount() / marketValue);
						content.append("</tr>");
					}					
				}
				
				if (landscape) {
					content.append("</table></td>");
					tableHtml = "<td align='center'>";
				} else
					tableHtml = "<tr><td colspan='4' align='center'>";
				
				tableHtml += "<canvas id=\"chart_tags\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
				tableHtml += "</td></tr>";
				tableHtml += "</td></tr>";
				
				content.append(tableHtml);
				content.append("</table>");
			}
			
			if(deposits.size() > 0) {					
				
				String depositTitle = getString(R.string.in_cash_accounts_withdrawals);
				// The title shows the average of the listed months, e.g. deposits of 300, 500 and
				// 400 show an average of 400 over 3m.
				depositTitle += "<br/>" + getString(R.string.avg) + " " + deposits.size() + "m: ";								
				depositTitle += NumberFormatter.formatNumber(totalIncome / deposits.size(), 0);
				
				if(profile != null && profile.getDeposits() != 0)
					depositTitle += " - " + String.format(getString(R.string.planned_month), 
							NumberFormatter.formatNumber(profile.getDeposits(), 0));
				
				appendSectionHeader(content, getString(R.string.new_deposits));
				content.append("<table class=\"table\">");
				tableHtml = "<tr><td align='center' class=\"chart_title\">";
				tableHtml += depositTitle;
				tableHtml += "</td></tr>";
				content.append(tableHtml);
				
				tableHtml = "<tr><td align='center'>";
				tableHtml += "<div class=\"chart_container\">";
				tableHtml += "<canvas id=\"chart_deposits\" ></canvas>";
				tableHtml += "</div>";
				tableHtml += "</td></tr>";
				tableHtml += "</table>";
				
				content.append(tableHtml);		
			}			
			
			if(dividendsList.size() > 0) {					
				
				// Average of the listed dividend months, worded like the deposit title.
				String dividendTitle = getString(R.string.avg) + " " + dividendsList.size() + "m: ";
				dividendTitle += NumberFormatter.formatNumber(totalDividends / dividendsList.size(), 0);
				
				appendSectionHeader(content, getString(R.string.dividends));
				content.append("<table class=\"table\">");
				tableHtml = "<tr><td align='center' class=\"chart_title\">";
				tableHtml += dividendTitle;
				tableHtml += "</td></tr>";
				content.append(tableHtml);
				
				tableHtml = "<tr><td align='center'>";
				tableHtml += "<div class=\"chart_container\">";
				tableHtml += "<canvas id=\"chart_dividends\" ></canvas>";
				tableHtml += "</div>";
				tableHtml += "</td></tr>";
				tableHtml += "</table>";
				
				content.append(tableHtml);		
			}
			
			if(histList.size() > 0) {					
				
				appendSectionHeader(content, getString(R.string.value_evolution));
				content.append("<table class=\"table\">");							
				
				tableHtml = "<tr><td align='center'>";
				tableHtml += "<div class=\"chart_container\">";
				tableHtml += "<canvas id=\"chart_history\" ></canvas>";
				tableHtml += "</div>";
				tableHtml += "</td></tr>";
				tableHtml += "</table>";
				
				content.append(tableHtml);		
			}
			
			// The projection appears only when the two-year value is positive. Its first point is
			// today's market value.
			if(future2 > 0) {
				
				Holding now = new Holding(getString(R.string.now), marketValue, null);
				projection.add(now);
				
				now = new Holding("2y", future2, null);
				projection.add(now);
				now = new Holding("5y", future5, null);
				projection.add(now);
				now = new Holding("10y", future10, null);
				projection.add(now);
				now = new Holding("15y", future15, null);
				projection.add(now);
				now = new Holding("20y", future20, null);
				projection.add(now);
				now = new Holding("25y", future25, null);
				projection.add(now);
				now = new Holding("30y", future30, null);
				projection.add(now);
				
				// The chart title shows the yearly rate used and, when nonzero, the monthly
				// deposit.
				String projectionTitle = NumberFormatter.formatNumber(futureRatePct, 4) + "/" +
						getString(R.string.year);
				if(deposit != 0)
					projectionTitle += " + " + NumberFormatter.formatNumber(deposit, 0) + "/" + getString(R.string.month);
				
				appendSectionHeader(content, getString(R.string.value_projection));
				content.append("<table class=\"table\">");	
				
				tableHtml = "<tr><td align='center' class=\"chart_title\">";
				tableHtml += projectionTitle;
				tableHtml += "</td></tr>";
				content.append(tableHtml);
				
				tableHtml = "<tr><td align='center'>";
				tableHtml += "<div class=\"chart_container\">";
				tableHtml += "<canvas id=\"chart_projection\" ></canvas>";
				tableHtml += "</div>";
				tableHtml += "</td></tr>";
				tableHtml += "</table>";
				
				content.append(tableHtml);		
			}			
			
			//Goals chart
			if(profile != null && profile.getTargetValue() > 0){
				Holding currentHolding = new Holding(getString(R.string.current_value), marketValue, "#0000FF");
				goal.add(currentHolding);
				
				String targetTitle = getString(R.string.diff_to_target);
				// The remaining amount to the target is floored at 0 once the market value passes
				// it.
				double toTarget = profile.getTargetValue() - marketValue < 0 ? 0 : (profile.getTargetValue() - marketValue);
				Holding targetHolding = new Holding(targetTitle, toTarget, "#FF0000");
				goal.add(targetHolding);									
				
				String goalTitle;
				
				if(profile.getTargetValue() > marketValue){

					// getTargetDate is compared to today to word how far the due date is.
					if (profile.getTargetDate() != null) {
						if ( DateUtils.isToday(profile.getTargetDate().getTime()) ) {
							goalTitle = getString(R.string.due_today);
						} else if (profile.getTargetDate().after(today)) {
							goalTitle = String.format(getString(R.string.due_in_s), 
									InvestUtils.formatDuration(this, today, profile.getTargetDate()));
						} else {
							goalTitle = String.format(getString(R.string.due_s_ago), 
									InvestUtils.formatDuration(this, profile.getTargetDate(), today));															
						}
					} else {
						goalTitle = "";
					}

					if(rate != 0){
						// The monthly rate is the yearly rate divided by 12. The deposit and
						// current value are passed negated.
						double months = InvestUtils.monthsToTarget(rate / 12, -deposit, -marketValue, profile.getTargetValue());
						Calendar calendar = Calendar.getInstance();
						// The calendar moves to the first of the month before adding the months,
						// so the estimate lands on a month that exists.
						calendar.set(Calendar.DAY_OF_MONTH, 1);
						calendar.add(Calendar.MONTH, (int)months);
						goalTitle += "<br/>" + getString(R.string.estimate) + ": " +
								new SimpleDateFormat("MMM/yy").format(calendar.getTime());
					}
					
				} else {
					goalTitle = getString(R.string.goal_reached);								
				}
				
				appendSectionHeader(content, getString(R.string.goal));
				
				content.append("<table class=\"table\">");	
				content.append("<tr>");	
				
				if (landscape) {
					content.append("<td width='60%'>");
					content.append("<table width='100%'><tr>");						
				}
				
		    	for(Holding holding : goal) {
		    		content.append("<tr>");
		    		content.append("<td bgcolor=\"");
		    		content.append(holding.getColor());
		    		content.append("\">&nbsp&nbsp</td>");
		    		content.append("<td>");
		    		content.append(holding.getName());
		    		content.append("</td>");
		    		appendNumberCell(content, holding.getAmount(), 0, null);
		    		// Each goal row's share of the target value, times 100.
		    		appendValueCell(content, NumberFormatter.formatAmount(holding.getAmount() / profile.getTargetValue() * 100, 4, null));
		    		content.append("</tr>");
		    	}
				
				content.append("<tr><td colspan='4' align='center' class=\"chart_title\">");
				content.append(goalTitle);
				content.append("</td></tr>");

				if (landscape) {
					content.append("</table></td>");
					tableHtml = "<td align='center'>";
				} else
					tableHtml = "<tr><td colspan='4' align='center'>";				
				
				tableHtml += "<canvas id=\"chart_goal\" width=\"<%CHART_WIDTH%>\" height=\"<%CHART_HEIGHT%>\"></canvas>";
				tableHtml += "</td></tr>";
				content.append(tableHtml);
						
				content.append("</table>");					
			}
			
			if(profile != null && !AndroidUtils.isEmpty(profile.getNotes())) {
				appendSectionHeader(content, getString(R.string.notes));
				content.append("<table class=\"table\">");
				content.append("<tr><td>");
				// Notes go through linkify, which also HTML-escapes the text around the links.
				String nickname = profile.getNotes();
				
				if(nickname != null){
					// turn plain links into anchors
					nickname = linkify(nickname);
				}
				
				content.append(nickname);
				content.append("</td></tr>");
				content.append("</table>");
			}
			
			content.append("<p class=\"footer\">");		
			content.append(NumberFormatter.formatDate(this, new Date(), 3, true));
			content.append("</p>");
			
			// Content goes in before the chart data and the sizes, since its canvas tags carry the
			// size placeholders.
			AndroidUtils.replaceFirst(html, "<%CONTENT%>", content.toString());
			// Each call fills that tag's _DATA, _LABELS and _COLORS placeholders in the template.
			appendChartData(assets, html, "ASSET");
			appendChartData(targets, html, "TARGET");
			appendChartData(portfolios, html, "PORTFOLIO");
			appendChartData(types, html, "TYPE");
			appendChartData(classes, html, "CLASS");
			appendChartData(deposits, html, "DEPOSIT");
			appendChartData(plannedDeposits, html, "PLANNED_DEPOSIT");
			appendChartData(dividendsList, html, "DIVIDENDS");
			appendChartData(sectors, html, "SECTOR");
			appendChartData(institutions, html, "INSTITUTION");
			appendChartData(fields_1, html, "FIELD_1");
			appendChartData(fields_2, html, "FIELD_2");
			appendChartData(tags, html, "TAG");
			appendChartData(currencies, html, "CURRENCY");
			appendChartData(risks, html, "RISK");			
			appendChartData(liquids, html, "LIQUID");
			appendChartData(gains, html, "RETURN");
			appendChartData(returns, html, "RETURNS");
			appendChartData(histList, html, "HISTORY");
			appendChartData(profits, html, "PROFIT");
			appendChartData(goal, html, "GOAL");
			appendChartData(projection, html, "PROJECTION");
			
			// The template's assets label is set to the localized string.
			AndroidUtils.replaceFirst(html, "<%ASSETS_LABEL%>", getString(R.string.assets));
			
			AndroidUtils.replaceAll(html, "<%CHART_WIDTH%>", "" + (landscape ? 220 : 280));
			AndroidUtils.replaceAll(html, "<%CHART_HEIGHT%>", "" + (landscape ? 220 : 280));
			
			// One cache file per scope, e.g. p-2.html for the summary, replaced on each build.
			String filename = "p" + portfolioId + ".html";
			
			File rep = new File(getCacheDir(), filename);
			File f = rep.getAbsoluteFile();
			FileWriter fstream = new FileWriter(f);
		    BufferedWriter out = new BufferedWriter(fstream);
		    out.write(html.toString());
		    out.close();
			
		    return rep.getAbsolutePath();
			
		} catch(Exception e) { e.printStackTrace(); return null; }
	}
	
	/**
	 * Writes three comma-terminated lists into the template placeholders of one chart: amounts,
	 * quoted labels and quoted colors, all in the list's order. E.g. holdings A 300 and B 100 give
	 * "300.0,100.0," and "'A','B',".
	 */
	public final void appendChartData(ArrayList<Holding> records, StringBuilder html, String tag) {			

		StringBuilder chartItems = new StringBuilder();
    	for(Holding asset : records){ 		    		
    		chartItems.append(asset.amount);
    		chartItems.append(",");
    	}
    	AndroidUtils.replaceFirst(html, "<%" + tag + "_DATA%>", chartItems.toString());
		
    	chartItems = new StringBuilder();
    	for(Holding asset : records){         		
    		chartItems.append("'");				
    		// labels go into a quoted script string
    		chartItems.append(asset.name != null ? asset.name.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C") : null);
			chartItems.append("',");
    	}
    	AndroidUtils.replaceFirst(html, "<%" + tag + "_LABELS%>", chartItems.toString());
    	
    	chartItems = new StringBuilder();
    	for(Holding asset : records){         		
    		chartItems.append("'");				
    		// Holdings made without a color, such as the history and projection points, write the
    		// text null here.
    		chartItems.append(asset.color);
    		chartItems.append("',");
    	}
    	AndroidUtils.replaceFirst(html, "<%" + tag + "_COLORS%>", chartItems.toString());
	}
		
	@Override
	public final int compare(Object obj1, Object obj2){
		double amount1 = ((Holding)obj1).amount;
		double amount2 = ((Holding)obj2).amount;
		int result = 0;
		
		if (amount1 < amount2) {
		    result = 1;
		} else if (amount1 > amount2) {
		    result = -1;
		}
		
		return result;
	}	
}
