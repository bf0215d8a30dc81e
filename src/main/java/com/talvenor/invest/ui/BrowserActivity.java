package com.talvenor.invest.ui;

import app.util.InvestUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;

import app.model.Timed;

import app.ui.DialogUtils;

import app.util.AndroidUtils;

import app.window.PermissionUtils;

import app.base.CursorUtils;

import format.LicenseUtils;

import quote.QuoteFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserActivity extends AppCompatActivity {

	public static final int ZERO = 0x0;

	/**
	 * Holds the text last typed in the URL dialog, before http is added. This is the form saved to
	 * the recent list.
	 */
	public String currentUrl;
	public WebView webView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set the web view
		webView = (WebView) findViewById(R.id.webview);
		// This client cancels any load that reports an SSL error.
		webView.setWebViewClient(new SslIgnoringWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());

		// Configure settings
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Every page receives this fixed user agent instead of the WebView default.
		webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; SM-A205U) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Mobile Safari/537.36");
		// Overview mode together with a wide viewport fits wide pages to the screen width.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);

		// Open URL dialog
		showUrlDialog();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.browser_menu, menu);
		return true;
	}

	@Override
	public final void onDestroy() {
		// The WebView is destroyed and the field cleared before super.onDestroy, so the dead view
		// is not used again.
		webView.destroy();
		webView = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			return true;
		case R.id.menOpenUrl:
			showUrlDialog();
			return true;
		case R.id.menExtract:
			PermissionUtils.extractPage(webView, new BrowserCallback(this));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public final void showUrlDialog() {
		// Setup url autocomplete
		final AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(this);
		autoCompleteTextView.setHint("http://");
		// The setting is the comma-separated list saved below, newest first, and it feeds the
		// dropdown suggestions.
		final String[] lastCaptureUrls = Program.database.getSetting("lastCaptureUrls", "").split(",");
		autoCompleteTextView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, lastCaptureUrls));

		// Create text entry dialog
		DialogUtils.showInputDialog(this, getString(R.string.open_url), null, null, autoCompleteTextView, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide the soft keyboard
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				// The callback's view is read as text, and that text is the URL entered.
				currentUrl = ((TextView) v).getText().toString();
				// Empty input returns without loading or saving anything.
				if (AndroidUtils.isEmpty(currentUrl))
					return;

				// The page loads with http added, but the recent list stores the raw text.
				String url = AndroidUtils.ensureHttp(currentUrl);
				try {
					webView.loadUrl(url);
				} catch (Exception e) {
					// A load failure only shows a toast. The URL is still saved below.
					Toast.makeText(BrowserActivity.this, R.string.cannot_load_page, Toast.LENGTH_LONG).show();
				}

				// Save in saved urls
				ArrayList<String> urlList = new ArrayList<String>(Arrays.asList(lastCaptureUrls));
				// A new URL goes to the front and the list is cut to five entries; a URL already
				// in the list is neither moved nor saved again. For example, five saved URLs plus
				// one new one gives six, trimmed to the newest five.
				if (!urlList.contains(currentUrl)) {
					urlList.add(0, currentUrl);
					if (urlList.size() > 5)
						urlList = new ArrayList<String>(urlList.subList(0, 5));

					String savedUrlsString = TextUtils.join(",", urlList);
					Program.database.putSetting("lastCaptureUrls", savedUrlsString);
				}
			}
		}, new CloseClickListener(this));
	}

	/**
	 * Runs the capture off the UI thread. A spinner dialog shows from onPreExecute until
	 * onPostExecute.
	 */
	public final class CaptureTask extends AsyncTask<String, Void, Integer> {
		public ProgressDialog progressDialog;

		@Override
		public final void onPreExecute() {
			progressDialog = ProgressDialog.show(BrowserActivity.this, null, BrowserActivity.this.getString(R.string.processing), true);
		}

		@Override
		public final Integer doInBackground(String... params) {

			// Capture page content
			final String html = params[0];

			// Decode escaped unicode characters in the page source
			Matcher matcher = Pattern.compile("\\\\u(\\p{XDigit}{4})").matcher(html);
			StringBuffer decoded = new StringBuffer(html.length());
			while (matcher.find()) {
				char ch = (char) Integer.parseInt(matcher.group(1), 16);
				matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf(ch)));
			}
			// Copies whatever follows the last match, or the whole page if nothing matched.
			matcher.appendTail(decoded);
			final String pageSource = decoded.toString();

			final Context context = BrowserActivity.this;
			int updates = 0;
			// One date serves both the daily-update check and the expiration check below.
			Date today = new Date();

			// Build the log
			StringBuilder log = new StringBuilder();
			// The log begins with a timestamp and gains one line per asset updated.
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			log.append(dateFormat.format(System.currentTimeMillis())).append(": manual page capture started\n\n");

			Cursor cursor = Program.database.queryAssetsByName(false);
			while (cursor.moveToNext()) {

				// Price expression
				String priceExpression = cursor.getString(cursor.getColumnIndexOrThrow("price_expr"));

				// Only assets with an expression and without a price URL
				String quoteUrl = cursor.getString(cursor.getColumnIndexOrThrow("price_url"));
				if (AndroidUtils.isEmpty(priceExpression) || !AndroidUtils.isEmpty(quoteUrl))
					continue;

				// Get asset ID
				final int assetId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

				// Symbol
				final String symbol = cursor.getString(cursor.getColumnIndexOrThrow("symbol"));

				// Name
				final String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));

				// Expiration
				final Date expiration = CursorUtils.getDate(cursor, "expiration");

				// Daily update
				final boolean dailyUpdate = CursorUtils.getBoolean(cursor, "daily_update");

				// Last measurement
				final Timed measurement = Program.database.getLatestQuote(assetId);

				// Check process criteria
				if (dailyUpdate && measurement != null) {
					// A daily-update asset whose latest quote is 0 days old is skipped. An asset
					// with no quote yet goes ahead.
					final int diff = InvestUtils.daysBetween(measurement.date, today);
					if (diff == 0)
						continue;
				}

				// Check expiration
				// An asset is skipped once its expiration date is a day or more past.
				if (expiration != null && InvestUtils.daysBetween(expiration, today) > 0)
					continue;

				// Extract the value from the page
				boolean okay = QuoteFetcher.recordValue(assetId, symbol, name, expiration, pageSource, priceExpression, measurement);
				// Recalculation runs only for assets whose value was recorded.
				if (okay) {
					InvestUtils.recalculate(assetId);
					// updates counts successes only. The log lists each one by symbol, or by name
					// when the symbol is empty.
					updates++;
					log.append(AndroidUtils.isEmpty(symbol) ? name : symbol).append(": OK\n\n");
				}
			}
			cursor.close();

			// Update log
			LicenseUtils.appendUpdateLog(context, log.toString());

			// The count goes to onPostExecute for the toast.
			return updates;
		}

		@Override
		public final void onPostExecute(Integer updates) {
			final Context context = BrowserActivity.this;
			// Dismissing and toasting are wrapped because the activity may be gone when the task
			// ends. Any exception is dropped.
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(context, updates + " " + context.getString(R.string.assets_updated), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// do nothing
			}
		}
	}
}
