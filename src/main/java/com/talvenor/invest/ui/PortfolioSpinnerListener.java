/*
 * Maps a spinner choice on the portfolio details screen to a portfolio id. If no asset ids are
 * set, it shows a cached HTML report for that id when the file exists, then starts a new
 * ReportTask. The first three positions are fixed ids, and later positions index rows of the
 * portfolio list query.
 */
package com.talvenor.invest.ui;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

public final class PortfolioSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final PortDetailsActivity activity;

    public PortfolioSpinnerListener(PortDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0, 1 and 2 set the fixed ids -2, 0 and -1.
        switch (position) {
            case 0:
                activity.portfolioId = -2;
                break;
            case 1:
                activity.portfolioId = 0;
                break;
            case 2:
                activity.portfolioId = -1;
                break;
            default:
                // Use position - 3 to count for the virtual ports and
                // portfolios that start on index 0
                Cursor cursor = Program.database.queryPortfolioList();
                // For example, position 5 reads cursor row 2. If that row does not exist,
                // portfolioId keeps its previous value.
                if (cursor.moveToPosition(position - 3)) {
                    activity.portfolioId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                }
                cursor.close();
                break;
        }

        // Show cached report.
        if (activity.assetIds == null) {
            // For id 7 the file is "p7.html" in the app cache directory, loaded only when it
            // exists.
            String fileName = "p" + activity.portfolioId + ".html";
            File file = new File(activity.getApplicationContext().getCacheDir(), fileName);
            if (file.exists()) {
                activity.webView.loadUrl("file:///" + file.getAbsolutePath());
            }
        }

        // ReportTask is an inner class of the activity, so it is created through the activity
        // instance. It starts after any cached report has been put on screen.
        activity.new ReportTask().execute();
    }
}
