/*
 * Lets a class append text built from cursor rows to a report.
 */
package quote;

import android.database.Cursor;

public interface ReportWriter {
	public void appendReport(Cursor cursor, String localCurrency, StringBuilder report);
}
