/*
 * Deletes the transaction being edited, then on a background thread recalculates its asset and any
 * linked account and broadcasts a DATA_MODIFIED event. Meanwhile the activity returns RESULT_OK
 * and finishes without waiting for the thread.
 */
package com.talvenor.invest.ui;

import app.util.InvestUtils;

import android.content.Intent;
import android.view.View;

public final class SaveTransactionListener implements View.OnClickListener {
    
    public final EditTransactionActivity activity;
    
    public SaveTransactionListener(EditTransactionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The delete runs on the calling thread before the thread starts, so the recalculations
        // see the row already gone.
        Program.database.deleteTransaction(activity.transaction.id);
        
        Thread thread = new Thread() {
            @Override
            public void run() {
                InvestUtils.recalculate(activity.transaction.assetId);
                // accountId 0 means no linked account, so only the asset is recalculated.
                if (activity.transaction.accountId != 0) {
                    InvestUtils.recalculate(activity.transaction.accountId);
                }
                // Notify that the data was modified
                Intent intent = new Intent("com.talvenor.invest.event.DATA_MODIFIED");
                // The broadcast goes out after both recalculations, so receivers read updated
                // figures.
                activity.sendBroadcast(intent);
            }
        };
        thread.start();
        
        // finish does not wait for the thread; the thread only reads the transaction fields and
        // sends the broadcast through the activity.
        activity.setResult(EditTransactionActivity.RESULT_OK);
        activity.finish();
    }

}
