/*
 * Lets the user test a page-capture expression against a downloaded web page. A URL template is
 * filled with the asset's symbol and name and fetched on a background thread. The page is then
 * shown rendered in a WebView and as raw text in an editor. Edits to the expression are debounced
 * and run through highlightMatch, which finds the match in pageSource, colours it in
 * highlightedSource and reports whether the captured text reads as a nonzero number. pageSource
 * stays null until a download succeeds, and highlightMatch does nothing before then. saveAndFinish
 * returns the URL template and expression to the caller only when they pass a similar check.
 */
package com.talvenor.invest.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.ui.DialogUtils;
import app.util.AndroidUtils;

import com.talvenor.invest.R;

import java.util.regex.Matcher;

import quote.QuoteFetcher;

import ui.listeners.DateEditActivity;

public class EditExpressionActivity extends DateEditActivity {

	public EditText expressionEditor;
	public WebView webView;
	public EditText sourceEditor;
	public TextView testResultLabel;
	/**
	 * Passed in by the caller. symbol and name fill the URL placeholders, and all three are handed
	 * to QuoteFetcher when matching and extracting.
	 */
	public String name, symbol, expiration;
	public ImageButton openUrlButton, switchViewButton;

	/**
	 * url keeps the template with its placeholders, and that template is what is returned on save.
	 * pageSource is the raw text of the last successful download, or null after an empty template.
	 */
	public String url, pageSource;
	/**
	 * Copy of pageSource that carries the match highlight. It is rebuilt on each download, so
	 * spans from an earlier page never carry over.
	 */
	public SpannableStringBuilder highlightedSource; 

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_expr);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		testResultLabel = (TextView) findViewById(R.id.lblTestResult);
		webView = (WebView) findViewById(R.id.webview);
		expressionEditor = (EditText) findViewById(R.id.edExpression);
		sourceEditor = (EditText) findViewById(R.id.edSource);
		
		WebViewClient client = new WebViewClient();
        webView.setWebViewClient(client);
        
        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);
        
        WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		expressionEditor.addTextChangedListener(new TextWatcher() {
			// Typing is debounced: each change cancels the pending search, and afterTextChanged
			// schedules a new one. As a result highlightMatch runs once, 500 ms after the last
			// keystroke.
			private Handler handler = new Handler(Looper.getMainLooper());
			private Runnable runnable;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not used
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				handler.removeCallbacks(runnable);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The label shows the searching message at once, and the delayed run replaces it
				// with the result.
				testResultLabel.setText(getString(R.string.searching) + "...");

				try {
					runnable = new Runnable() {
						@Override
						public void run() {
							highlightMatch(EditExpressionActivity.this);
						}
					};
					handler.postDelayed(runnable, 500);
				} catch (Exception e) {
					testResultLabel.setText("");
				}
			}
		});
		
		openUrlButton = (ImageButton) findViewById(R.id.btnOpenUrl);
		openUrlButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditExpressionActivity activity = EditExpressionActivity.this;
				final EditText edText = new EditText(activity);
				View.OnClickListener positiveListener = new OnClickListener() {
					@Override
					public void onClick(View view) {
						TextView edText = (TextView) view;
						url = edText.getText().toString();
						loadUrl(url);
					}
				};
				DialogUtils.showInputDialog(activity, getString(R.string.capture_url), getString(R.string.page_capture_manual), 
						url, edText, InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_URI + InputType.TYPE_TEXT_FLAG_MULTI_LINE, positiveListener, null);
			}
		});
		switchViewButton = (ImageButton) findViewById(R.id.btnSwitchView);
		switchViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The two views are toggled in step, so after a load, which shows only the page,
				// exactly one of them is visible. The icon is the eye while the source is showing
				// and the code tags while the page is showing.
				webView.setVisibility(webView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				sourceEditor.setVisibility(sourceEditor.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				switchViewButton.setImageResource(sourceEditor.getVisibility() == View.VISIBLE ? 
						R.drawable.ic_eye_black_24dp : R.drawable.ic_code_tags_black_24dp);
			}
		});
		ImageButton helpButton = (ImageButton) findViewById(R.id.btnHelp);
		helpButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse("http://software.example/Apps/InvestControl/Page-Capture#start"));
			    startActivity(intent);
		    }
		});
		
		ImageButton tagsButton = (ImageButton) findViewById(R.id.btnPriceTag);
		tagsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditExpressionActivity activity = EditExpressionActivity.this;
				PopupMenu popup = new PopupMenu(activity, view);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.edit_expr_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The chosen menu title is inserted at the cursor, so a tag can be placed
						// inside an expression already typed.
						expressionEditor.getText().insert(expressionEditor.getSelectionStart(), item.getTitle());
						return true;
					}
				});

				popup.show();
			}
		});

		Intent intent = getIntent();
		symbol = intent.getStringExtra("symbol");
		name = intent.getStringExtra("name");
		expiration = intent.getStringExtra("expiration");
		if (intent.hasExtra("expression")) {
			String expression = intent.getStringExtra("expression");
			expressionEditor.setText(expression);
		}
		if (intent.hasExtra("url")) {
			url = intent.getStringExtra("url");
			loadUrl(url);
		}
		// With no template from the intent, the URL dialog opens straight away, since nothing can
		// be tested without a page.
		if (AndroidUtils.isEmpty(url)) {
			openUrlButton.performClick();
		}
	}

	public void loadUrl(final String urlTemplate) {
		// All content views are hidden while a page loads and reappear in the success callback.
		webView.setVisibility(View.GONE);
		sourceEditor.setVisibility(View.GONE);
		testResultLabel.setVisibility(View.GONE);

		final String fullUrl;
		// An empty template clears pageSource, so highlightMatch returns early and saveAndFinish
		// skips the extraction check.
		if (AndroidUtils.isEmpty(urlTemplate)) {
			pageSource = null;
			return;
		}
		String uiSymbol = symbol == null ? "" : symbol;
		String uiName = name == null ? "" : name;
		// Placeholders are filled by plain text replacement. For example, "quote/{symbol}" with
		// symbol "ABC" becomes "quote/ABC", and a null symbol or name becomes an empty string.
		fullUrl = urlTemplate.replace("{symbol}", uiSymbol).replace("{name}", uiName);

		this.findViewById(R.id.progress).setVisibility(View.VISIBLE);

		Thread downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				EditExpressionActivity activity = EditExpressionActivity.this;
				try {
					// The fetch runs off the main thread, and its UI updates are posted back
					// through webView.
					final String source = QuoteFetcher.fetchUrl(fullUrl);
					webView.post(new Runnable() {
						@Override
						public void run() {
							// A page that arrives after onDestroy has nulled webView is dropped.
							if (webView == null) {
								return;
							}
							// Both are set on the main thread, so highlightMatch never sees one
							// without the other.
							pageSource = source;
							highlightedSource = new SpannableStringBuilder(source);
							webView.loadData(source, "text/html; charset=utf-8", "UTF-8");
							sourceEditor.setText(source);
							webView.setVisibility(View.VISIBLE);
							testResultLabel.setVisibility(View.VISIBLE);
							findViewById(R.id.progress).setVisibility(View.GONE);
							// An expression typed before the page arrived is tested right away
							// instead of waiting for the next edit.
							if (expressionEditor.getText().length() > 0) {
								highlightMatch(activity);
							}
						}
					});
				} catch (final Exception e) {
					// If the screen was destroyed during the fetch, webView is null and no error
					// toast is shown.
					if (webView != null) {
						webView.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, R.string.cannot_load_page, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		});
		downloadThread.start();
	}

	public static void highlightMatch(EditExpressionActivity activity) {
		if (activity.pageSource == null) {
			return;
		}

		String expression = activity.expressionEditor.getText().toString();
		int expEnd;

		int expPos = expression.indexOf("{price ds=");
		if (expPos == -1) {
			expPos = expression.indexOf("{value ds=");
		}
		if (expPos > -1) {
			if (expression.indexOf("}", expPos) > -1) {
				// reads the character that follows "ds="
				expression.charAt(expPos + 10);
			}
		}

		// An optional {#n} token selects the n-th match and is stripped before the expression is
		// passed on; for "{#3}…", matchCount becomes 3. A token whose contents fail to parse
		// leaves matchCount at 1 and stays in the expression.
		int matchCount = 1;
		expPos = expression.indexOf("{#");
		if (expPos > -1) {
			expEnd = expression.indexOf("}", expPos);
			if (expEnd > -1) {
				try {
					String countString = expression.substring(expPos + 2, expEnd);
					matchCount = Integer.parseInt(countString);
					expression = expression.replace(expression.substring(expPos, expEnd + 1), "");
				} catch (Exception ignored) {
				}
			}
		}

		String resultMessage = activity.getString(R.string.expression_not_found);
		boolean matchFound = false;

		Matcher matcher = QuoteFetcher.buildMatcher(activity.pageSource, expression, activity.symbol, activity.name, activity.expiration);
		if (matcher != null) {
			// find is called matchCount times, so the outcome reflects the n-th match. With
			// matchCount 3 the loop runs three times, and a count of zero or less still calls find
			// once.
			do {
				matchFound = matcher.find();
			} while (matchCount-- > 1);
		}
		if (matchFound) {
			// Capture group 1 is used when the expression has one; otherwise the whole match is
			// used.
			int groupIndex = matcher.groupCount() > 0 ? 1 : 0;
			String group = matcher.group(groupIndex).trim();
			expPos = matcher.start(groupIndex);
			expEnd = matcher.end(groupIndex);
			if (expPos >= 0) {
				double amount = AndroidUtils.toDoubleOrZero(group);
				// Captured text that converts to zero gets a red background and the invalid
				// message; any other value gets green and the valid message.
				int color = amount == 0 ? Color.RED : Color.GREEN;
				resultMessage = amount == 0 ? activity.getString(R.string.invalid_value_found) : activity.getString(R.string.valid_value_found);
				BackgroundColorSpan match = new BackgroundColorSpan(color);
				// Earlier spans are cleared so that only the latest match stays highlighted.
				activity.highlightedSource.clearSpans();
				activity.highlightedSource.setSpan(match, expPos, expEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			activity.sourceEditor.setText(activity.highlightedSource);
			// The cursor moves to the match so the editor scrolls to it. The raw-source view is
			// switched on if the page view was showing.
			activity.sourceEditor.setSelection(expPos);
			if (activity.sourceEditor.getVisibility() != View.VISIBLE) {
				activity.switchViewButton.performClick();
			}
		} else {
			// With no match the plain text is shown, dropping any earlier highlight.
			activity.sourceEditor.setText(activity.pageSource);
		}
		activity.testResultLabel.setText(resultMessage);
	}

	@Override
	public void saveAndFinish() {
		String expression = expressionEditor.getText().toString();
		// An expression is accepted only if it contains a {price or {value tag. When a page is
		// loaded, QuoteFetcher must also extract a value other than 0 and -9999; without a page,
		// only the tag check applies.
		boolean valid = expression.contains("{price") || expression.contains("{value");

		if (!AndroidUtils.isEmpty(pageSource)) {
			double value = QuoteFetcher.extractPrice(symbol, name, expiration, pageSource, expression);
			
			valid = valid && value != 0 && value != -9999;
		}

		if (valid) {
			Intent intent = new Intent();
			// The template with its placeholders is returned, not the filled-in URL.
			intent.putExtra("url", url);
			intent.putExtra("expression", expression);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, R.string.invalid_capture_expression, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button leaves through back handling, so nothing is saved.
			super.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onDestroy() {
		// webView is destroyed before super.onDestroy, and the field is nulled so the download's
		// success and error paths can tell the screen is gone.
		this.webView.destroy();
		webView = null;
		super.onDestroy();
	}

}
