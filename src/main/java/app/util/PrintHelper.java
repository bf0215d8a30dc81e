package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class PrintHelper {
	
	/**
	 * Prints the WebView's current content as a job named by title, using default print
	 * attributes.
	 */
	public static void printPage(Context context, WebView webView, String title) {
		
		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

		// The adapter overload that names the output document exists only from API 21, so older
		// levels fall back to the no-argument adapter.
		if (Build.VERSION.SDK_INT >= 21) {

			// Get a print adapter instance
			PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(title + ".pdf");

			// Create a print job with name and adapter instance
			printManager.print(title, printAdapter, new PrintAttributes.Builder().build());

		} else {

			// Get a print adapter instance
			PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

			// Create a print job with name and adapter instance
			printManager.print(title, printAdapter, new PrintAttributes.Builder().build());
			
		}
		

	}
}
