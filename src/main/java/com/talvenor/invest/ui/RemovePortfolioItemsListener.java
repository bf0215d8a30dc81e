/*
 * Deletes a portfolio from the edit screen after checking for assets that would be left with no
 * portfolio. It counts assets whose only AssetPort link is this portfolio. If there are any, a
 * dialog asks whether to delete them too; otherwise the portfolio is deleted at once. The flag
 * passed to EditPortActivity.deletePortfolio is true only when the user picks yes.
 */
package com.talvenor.invest.ui;

import android.database.Cursor;
import android.view.View;

import com.talvenor.invest.R;

import app.ui.DialogUtils;

import app.db.InvestDatabase;

public final class RemovePortfolioItemsListener implements View.OnClickListener {

    public final EditPortActivity activity;
    public final int portfolioId;
    
    public RemovePortfolioItemsListener(EditPortActivity activity, int portfolioId) {
        this.activity = activity;
        this.portfolioId = portfolioId;
    }
    
    @Override
    public void onClick(View v) {
        InvestDatabase db = Program.database;
        
        // Count the assets that belong only to this portfolio
        int count = 0;
        {
            // The subquery counts every AssetPort row for the asset, and a count of 1 means its
            // only link is this portfolio. For example, an asset in portfolios 3 and 5 is not
            // counted when portfolio 3 is deleted.
            String query = "SELECT ap.asset_id FROM AssetPort ap " +
                           "WHERE ap.portfolio_id = {0}" +
                           " AND  (SELECT COUNT(1) FROM AssetPort WHERE asset_id = ap.asset_id) = 1";
            // The id is written in decimal form, e.g. 3 gives "ap.portfolio_id = 3".
            query = query.replace("{0}", Integer.toString(portfolioId));
            Cursor cursor = db.db.rawQuery(query, null);
            // Only the row count is used, so the cursor is closed right away.
            count = cursor.getCount();
            cursor.close();
        }

        if (count > 0) {
            // count fills the placeholder in the confirmation text. The first listener deletes
            // with the items and the second without; this call passes no listener for cancel.
            DialogUtils.showMessageDialog(activity, activity.getString(R.string.remove_items),
                    String.format(activity.getString(R.string.confirm_remove_portfolio_items), count),
                    activity.getString(R.string.yes), activity.getString(R.string.no), activity.getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditPortActivity.deletePortfolio(activity, portfolioId, true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditPortActivity.deletePortfolio(activity, portfolioId, false);
                        }
                    });                
        } else {
            // With no assets tied only to this portfolio, it is deleted without asking and with
            // the flag false.
            EditPortActivity.deletePortfolio(activity, portfolioId, false);
        }
    }
    
}
