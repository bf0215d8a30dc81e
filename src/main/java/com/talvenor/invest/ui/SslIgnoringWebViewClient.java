/*
 * A WebViewClient that cancels every page load reporting an SSL error instead of letting the load
 * go on.
 */
package com.talvenor.invest.ui;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class SslIgnoringWebViewClient extends WebViewClient {

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		handler.cancel();
	}

}
