/*
 * Checks BrowserActivity: it opens with a URL prompt, loads the typed address into its web view,
 * and on the extract menu reads the page source through evaluateJavascript. It then stores prices
 * for assets whose price expression matches that source. Assets are inserted directly into
 * Program.database and AsyncTasks run inline. The main looper is idled after each step so the
 * dialog, the load and the toast are in place before asserting.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.talvenor.invest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

import app.model.Record;
import app.model.Timed;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void capturedPageGivesThePriceAndTheUrlIsRemembered() {
        Record asset = new Record();
        asset.symbol = "FND";
        asset.name = "Fund";
        asset.type = 1;
        asset.updateMode = 2;
        asset.priceExpr = "<td>{symbol}</td><td>{price}</td>";
        Program.database.insertAsset(asset);
        // Tasks run inline, so the price extraction finishes within the idle that follows the page
        // source.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's custom view holds the URL field as its first child.
        AutoCompleteTextView urlInput = (AutoCompleteTextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        urlInput.setText("127.0.0.1/fund.html");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://127.0.0.1/fund.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(Arrays.asList(Program.database.getSetting("lastCaptureUrls", "").split(","))
                .contains("127.0.0.1/fund.html"));

        // The page source as evaluateJavascript hands it back: a JSON string with '<' escaped.
        shadowOf(activity).clickMenuItem(R.id.menExtract);
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"\\u003Chtml>\\u003Cbody>\\u003Ctable>\\u003Ctr>\\u003Ctd>FND\\u003C/td>"
                + "\\u003Ctd>12.34\\u003C/td>\\u003C/tr>\\u003C/table>\\u003C/body>\\u003C/html>\"");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(12.34, Program.database.getLatestQuote(asset.id).price, 1e-9);
        // The toast starts with the count of assets that got a price, 1 here.
        assertEquals("1 " + activity.getString(R.string.assets_updated), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The Record is built but not stored. Its expression takes the price from the cell right after
     * a cell holding the symbol.
     */
    private static Record captured(String symbol) {
        Record asset = new Record();
        asset.symbol = symbol;
        asset.name = symbol;
        asset.type = 1;
        asset.updateMode = 2;
        asset.priceExpr = "<td>{symbol}</td><td>{price}</td>";
        return asset;
    }

    @Test
    public void captureSkipsPriceUrlExpiredAndAlreadyQuotedAssetsAndCancelCloses() {
        Record withUrl = captured("URL");
        withUrl.priceUrl = "http://127.0.0.1/own";
        Record expired = captured("EXP");
        // The expiration is set three days back: 3 × 86,400,000 ms.
        expired.expiration = new Date(System.currentTimeMillis() - 3 * 86400000L);
        Record quotedToday = captured("TDY");
        quotedToday.dailyUpdate = true;
        for (Record asset : new Record[] { withUrl, expired, quotedToday })
            Program.database.insertAsset(asset);
        Timed today = new Timed();
        today.assetId = quotedToday.id;
        today.date = new Date();
        today.price = today.previousPrice = 1;
        Program.database.saveQuote(today);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the URL prompt finishes the activity, yet extraction is still driven
        // afterwards to check which assets are skipped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.menExtract);
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"<td>URL</td><td>5</td><td>EXP</td><td>6</td><td>TDY</td><td>7</td>\"");
        shadowOf(Looper.getMainLooper()).idle();
        // The page offers a price for all three assets, but none is stored: URL has its own price
        // URL, EXP has expired, and TDY keeps the quote of 1 it already has for today. The toast
        // therefore reports 0.
        assertNull(Program.database.getLatestQuote(withUrl.id));
        assertNull(Program.database.getLatestQuote(expired.id));
        assertEquals(1, Program.database.getLatestQuote(quotedToday.id).price, 0);
        assertEquals("0 " + activity.getString(R.string.assets_updated), ShadowToast.getTextOfLatestToast());
    }
}
