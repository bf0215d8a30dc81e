package app.window;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class PermissionUtils {

	/**
	 * Hands the loaded page's HTML to the callback, as the JSON string literal that
	 * evaluateJavascript returns.
	 */
	public static void extractPage(WebView webView, ValueCallback<String> callback) {
		webView.evaluateJavascript("document.documentElement.outerHTML", callback);
	}
}
