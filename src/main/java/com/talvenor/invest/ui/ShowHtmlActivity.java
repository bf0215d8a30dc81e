/*
 * Displays web content passed in the launching intent inside a WebView under a toolbar with an up
 * button. onCreate sets up the layout, toolbar and WebView settings, then loads either a "url"
 * extra or an "html" extra. onDestroy releases the WebView, and the home button hands off to
 * ActivityNavigator with MainActivity.
 */
package com.talvenor.invest.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talvenor.invest.R;

import base.ToolbarActivity;

import app.ui.ActivityNavigator;

public class ShowHtmlActivity extends ToolbarActivity {
	
	/**
	 * Created in onCreate and destroyed and cleared in onDestroy, so it is only usable between
	 * those two calls.
	 */
	public WebView mWebView;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_view);

		setupToolbar(findViewById(R.id.toolbar));

		actionBar().setDisplayHomeAsUpEnabled(true);

		mWebView = findViewById(R.id.webview);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		
		try {
			
			Intent intent = getIntent();
			// "url" is checked first, so when both extras are present the HTML extra is ignored;
			// with neither extra the view stays blank.
			if (intent.hasExtra("url")) {
				String url = intent.getStringExtra("url");
				mWebView.loadUrl(url);
			} else if (intent.hasExtra("html")) {			    			
    			String html = intent.getStringExtra("html");
	    		// A null "html" value is skipped rather than passed to loadData.
	    		if (html != null)
	    			mWebView.loadData(html, "text/html", null);
			}
			
		} catch (Exception x) {
		}

	}

	@Override
	public final void onDestroy() {
		// The WebView is destroyed before super.onDestroy so its resources go while the activity
		// still exists.
		mWebView.destroy();
		mWebView = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in Action Bar clicked; go home
            ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

}
