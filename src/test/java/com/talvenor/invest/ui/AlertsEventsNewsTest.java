package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.talvenor.invest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import app.base.CursorUtils;
import app.db.InvestDatabase;
import app.model.Alert;
import app.model.Notice;
import app.model.Record;
import format.NumberFormatter;
import server.LocalQuoteServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsEventsNewsTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /** The row of the item with this id, made by the list's own adapter. */
    private static View row(ListView list, long id) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                View view = adapter.getView(i, null, list);
                list.performItemClick(view, i, id);
                return view;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static int lastId(String table) {
        android.database.Cursor c = Program.database.db.rawQuery("SELECT MAX(_id) FROM " + table, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    @Test
    public void alertIsAddedSwitchedOffAndEdited() {
        EditAlertActivity editor = open(EditAlertActivity.class, new Intent());
        editor.valueEdit.setText("150");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        int id = lastId("Alert");
        Alert alert = Program.database.getAlert(id);
        assertEquals(150, alert.value, 0);
        assertTrue(alert.enabled);

        AlertActivity list = open(AlertActivity.class, new Intent());
        Switch onOff = row(list.listView, id).findViewById(R.id.onOff);
        onOff.setChecked(false);
        assertFalse(Program.database.getAlert(id).enabled);

        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(id, edit.getIntExtra("alertId", 0));
        editor = open(EditAlertActivity.class, edit);
        assertEquals("150", editor.valueEdit.getText().toString().replaceAll("[.,]0+$", ""));
        editor.valueEdit.setText("175");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        alert = Program.database.getAlert(id);
        assertEquals(175, alert.value, 0);
        assertTrue(alert.enabled);
    }

    @Test
    public void alertOrEventOnAnArchivedAssetIsUnarchivedBeforeEditing() {
        Record asset = new Record();
        asset.title = "ARCH";
        asset.name = "Archived";
        Program.database.insertAsset(asset);
        asset.enabled = true;
        Program.database.updateAsset(asset);
        Alert alert = new Alert();
        alert.assetId = asset.start;
        alert.value = 1;
        Program.database.insertAlert(alert);

        AlertActivity list = open(AlertActivity.class, new Intent());
        AlertActivity.editAlert(list, alert.id);
        assertNull(shadowOf(list).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Program.database.getAsset(asset.start).enabled);
        assertEquals(alert.id, shadowOf(list).getNextStartedActivity().getIntExtra("alertId", 0));
    }

    @Test
    public void eventIsAddedAndMarkedDoneWithoutTouchingItsReminder() {
        EditEventActivity editor = open(EditEventActivity.class, new Intent());
        editor.titleEdit.setText("Pay the broker");
        editor.remindCheck.setChecked(true);
        editor.todoCheck.setChecked(true);
        shadowOf(editor).clickMenuItem(R.id.menSave);
        int id = lastId("Events");
        Notice event = Program.database.getEvent(id);
        assertEquals("Pay the broker", event.message);
        assertTrue(event.dismissed);
        assertFalse(event.muted);

        EventActivity list = open(EventActivity.class, new Intent());
        CheckBox done = row(list.eventList, id).findViewById(R.id.chkDone);
        done.setChecked(true);
        event = Program.database.getEvent(id);
        assertTrue(event.muted);
        assertTrue(event.dismissed);
        assertEquals(id, shadowOf(list).getNextStartedActivity().getIntExtra("eventId", 0));
    }

    @Test
    public void searchFindsAnEvent() {
        Notice event = new Notice();
        event.message = "Shareholder meeting";
        event.dueDate = new java.util.Date();
        Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));
        event.message = "Coupon";
        Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));

        EventActivity list = open(EventActivity.class, new Intent());
        list.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "holder"));
        ListAdapter adapter = list.eventList.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Shareholder meeting", CursorUtils.getString((android.database.Cursor) adapter.getItem(0), "title"));
    }

    @Test
    public void newsFromAFeedShowsAndASavedItemStaysSaved() throws Exception {
        File folder = Files.createTempDirectory("feeds").toFile();
        Files.write(new File(folder, "feed").toPath(), ("<rss><channel><title>Market Wire</title><item><title>Rates are held</title>"
                + "<link>http://news.test/rates</link><description>The bank held rates.</description>"
                + "<pubDate>Mon, 02 Jun 2025 10:00:00 +0000</pubDate></item></channel></rss>").getBytes("UTF-8"));
        LocalQuoteServer server = new LocalQuoteServer(0, null, folder);
        try {
            String feed = server.url() + "/feed";
            Program.prefs.edit().putString("rssFeeds", feed + ",").commit();

            final NewsActivity activity = open(NewsActivity.class, new Intent());
            final ShadowWebView web = shadowOf(activity.webView2);
            shadowOf(activity).clickMenuItem(R.id.menUpdate);
            waitFor(() -> !activity.updating && web.getLastLoadDataWithBaseURL() != null);
            String html = web.getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("Rates are held"));
            assertTrue(html.contains("Market Wire"));

            android.database.Cursor c = Program.database.queryNews(0);
            c.moveToFirst();
            int id = c.getInt(c.getColumnIndexOrThrow("_id"));
            c.close();
            activity.new ArticleLinkClient().shouldOverrideUrlLoading(activity.webView2, "save:" + id);
            assertTrue(Program.database.getNews(id).archived);
            html = web.getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("item_box saved"));
            assertTrue(html.contains("Market Wire"));

            activity.refreshLayout.setRefreshing(true);
            activity.new UpdateNewsTask().execute();
            waitFor(() -> !activity.refreshLayout.isRefreshing());
            assertTrue(Program.database.getNews(id).archived);

            activity.new ArticleLinkClient().shouldOverrideUrlLoading(activity.webView2, "share:" + id);
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Rates are held - http://news.test/rates", share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }

    @Test
    public void feedThatDoesNotAnswerFailsItsTestAndAnAddedFeedIsStored() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NewsSourcesActivity activity = open(NewsSourcesActivity.class, new Intent());
        activity.edUrl.setText("http://127.0.0.1:" + port + "/rss");
        activity.btnTest.performClick();
        waitFor(() -> activity.btnTest.isEnabled());
        assertEquals(activity.getString(R.string.feed_could_not_be_accessed), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnSelect).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        String[] builtIn = activity.getResources().getStringArray(R.array.rssFeeds);
        String url = builtIn[0].substring(builtIn[0].indexOf('|') + 1);
        assertEquals(url + ",", Program.prefs.getString("rssFeeds", null));
        assertEquals(1, activity.listView.getAdapter().getCount());
    }

    @Test
    public void viewerShowsTheHtmlItIsGiven() {
        String html = "<p>Quarterly summary</p>";
        ShowHtmlActivity activity = open(ShowHtmlActivity.class, new Intent().putExtra("html", html));
        assertEquals(html, shadowOf(activity.mWebView).getLastLoadData().data);
    }
}
