/*
 * Base for report screens drawn as HTML in a WebView. Subclasses build table markup with the
 * append helpers, which map missing values to - or N/A, and number section headers through
 * sections. onCreate puts the webview layout in the drawer content area and sets it up, and
 * onDestroy releases the view.
 */
package ui.listeners;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvenor.invest.R;

import java.util.ArrayList;

import format.NumberFormatter;

public abstract class WebReportActivity extends NavigationDrawerActivity {
	public WebView webView;
	public final ArrayList<String> sections = new ArrayList<String>();

	public final void appendNumberCell(StringBuilder cells, double number, int purpose, String className) {
		// NaN, infinite and zero print -, exactly -9999 prints N/A, and any other value is
		// formatted by NumberFormatter with mode 0.
		String text = Double.isNaN(number) || Double.isInfinite(number) || number == 0 ? "-" : number == -9999 ? "N/A" : NumberFormatter.formatAmount(number, 0, null);
		appendValueCell(cells, text);
	}
	
	public final void appendStyledNumberCell(StringBuilder cells, double number, int purpose, String className) {
		if (Double.isNaN(number) || Double.isInfinite(number) || number == 0) {
			appendValueCell(cells, "-");
		}
		else if (number == -9999) {
			appendValueCell(cells, "N/A");
		}
		else {
			// Same mapping as appendNumberCell, but other values use mode 4 and go into a cell of
			// className.
			appendStyledCell(cells, NumberFormatter.formatAmount(number, 4, null), className);
		}
	}

	public final void appendPercentCell(StringBuilder cells, double percent) {
		// A fraction is shown as a percent, so 0.125 is formatted from 12.5 with mode 5.
		String text = Double.isNaN(percent) || Double.isInfinite(percent) || percent == 0 ? "-" : NumberFormatter.formatAmount(percent * 100, 5, null);
		appendValueCell(cells, text);
	}

	public final void appendValueCell(StringBuilder cells, String value) {
		// Any text starting with -9999 becomes N/A: "-9999.00" does, and so does "-99995".
		String text = value.startsWith(Integer.toString(-9999)) ? "N/A" : value;
		cells.append("<td class=\"");
		cells.append("value");
		cells.append("\">");
		cells.append(text);
		cells.append("</td>");
	}

	public final void appendHeaderCell(StringBuilder cells, String text) {
		cells.append("<th class=\"");
		cells.append("header");
		cells.append("\">");
		cells.append(text);
		cells.append("</th>");
	}

	public final void appendStyledCell(StringBuilder cells, String value, String className) {
		String text = value.startsWith(Integer.toString(-9999)) ? "N/A" : value;
		cells.append("<td class=\"");
		cells.append(className);
		cells.append("\">");
		cells.append(text);
		cells.append("</td>");
	}

	public final void appendSectionHeader(StringBuilder cells, String header) {
		sections.add(header);

		cells.append("<br/><a ");
		cells.append("name=\"");
		// The anchor name is the count after adding, so the first header gets 1 and the second
		// gets 2.
		cells.append(sections.size());
		cells.append("\"");
		cells.append(" />");
		cells.append("<span class=\"section\">");
		cells.append(header);
		cells.append("</span>");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// true hides the toolbar title, and the stub can take only this one layout.
		inflateStubLayout(R.layout.webview, true);
		
		// get the webview
		webView = (WebView) findViewById(R.id.webview);

		// enable javascript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setDomStorageEnabled(true);
		
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeRefreshLayout.setEnabled(false);
	}
	
	@Override
	public void onDestroy() {
		// The webview is destroyed before super, and the field is cleared so a later pass finds
		// null.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}

		super.onDestroy();
	}
}
