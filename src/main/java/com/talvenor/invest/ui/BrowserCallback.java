/*
 * Forwards each string the web view delivers to a new capture task, created as an inner instance
 * of the held browser activity, which is then executed with that value.
 */
package com.talvenor.invest.ui;

import android.webkit.ValueCallback;

public final class BrowserCallback implements ValueCallback<String> {
	public final BrowserActivity browser;

	public BrowserCallback(BrowserActivity browser) {
			this.browser = browser;
		}
  
    @Override
    public final void onReceiveValue(final String value) {
   	 BrowserActivity.CaptureTask task = browser.new CaptureTask();
   	 task.execute(new String[]{value});
    }
};
