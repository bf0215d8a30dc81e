/*
 * Robolectric tests of the alert, event, news and HTML-viewer screens, driven through their real
 * widgets, menus and dialogs and checked against the shared Program.database and the application's
 * preferences. Small helpers build an activity and run its pending main-thread work, poll for
 * background work to finish, and fetch and click a list row through the list's own adapter. Rows
 * are seeded either directly in the database or through the editors, and the tests then follow the
 * screens' own paths: save, copy, remove after confirming, unarchive before editing, filter by
 * search, and widget broadcasts. The news tests serve feed files from a temporary folder through a
 * local server.
 */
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.widget.AgendaWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import app.model.Profile;
import app.model.Record;
import app.util.AndroidUtils;
import server.LocalQuoteServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsEventsNewsTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs whatever those steps posted, such as list loads.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // This polls at most 100 times, 100 ms apart (about ten seconds), and idles the main
        // looper between polls so that results posted back from background work are delivered.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The last check runs once more after the loop, so a condition that never came true fails
        // the test here.
        assertTrue(done.call());
    }

    /** The row of the item with this id, made by the list's own adapter. */
    private static View row(ListView list, long id) {
        // The row is built by the adapter itself, so its switches and checkboxes carry the
        // activity's own listeners.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                View view = adapter.getView(i, null, list);
                // The row is also clicked, so the list's item-click handler runs as a side effect;
                // tests later read the editor that this click started, or the toast it showed.
                list.performItemClick(view, i, id);
                return view;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static int lastId(String table) {
        // The newest row in the table has the largest _id, which is how a test finds what an
        // editor has just inserted.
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
        // Fetching the row clicks it, which starts the editor that the test picks up below.
        Switch onOff = row(list.listView, id).findViewById(R.id.onOff);
        // Unchecking the row's switch writes enabled = false straight to the database, without any
        // save step.
        onOff.setChecked(false);
        assertFalse(Program.database.getAlert(id).enabled);

        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(id, edit.getIntExtra("alertId", 0));
        editor = open(EditAlertActivity.class, edit);
        // Any trailing ".0" or ",00" is stripped, so the check passes however the editor formats
        // 150.
        assertEquals("150", editor.valueEdit.getText().toString().replaceAll("[.,]0+$", ""));
        editor.valueEdit.setText("175");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        alert = Program.database.getAlert(id);
        assertEquals(175, alert.value, 0);
        // Saving from the editor stores the alert as enabled again, even though it was switched
        // off in the list.
        assertTrue(alert.enabled);
    }

    @Test
    public void alertOrEventOnAnArchivedAssetIsUnarchivedBeforeEditing() {
        Record asset = new Record();
        asset.symbol = "ARCH";
        asset.name = "Archived";
        Program.database.insertAsset(asset);
        asset.archived = true;
        Program.database.updateAsset(asset);
        Alert alert = new Alert();
        alert.assetId = asset.id;
        alert.value = 1;
        Program.database.insertAlert(alert);

        AlertActivity list = open(AlertActivity.class, new Intent());
        // The alert's asset is archived, so no editor is started yet and a confirmation dialog is
        // shown first.
        AlertActivity.editAlert(list, alert.id);
        assertNull(shadowOf(list).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        // Only the positive answer unarchives the asset and then opens the editor with this
        // alert's id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Program.database.getAsset(asset.id).archived);
        assertEquals(alert.id, shadowOf(list).getNextStartedActivity().getIntExtra("alertId", 0));

        // The same flow is checked for events, after archiving the asset again.
        asset.archived = true;
        Program.database.updateAsset(asset);
        Notice event = new Notice();
        event.assetId = asset.id;
        event.title = "Expiry";
        event.date = new java.util.Date();
        // The event is inserted as a raw row, and the long row id that insert returns is narrowed
        // to the int id the screens use.
        int eventId = (int) Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));
        EventActivity events = open(EventActivity.class, new Intent());
        EventActivity.editEvent(events, eventId);
        assertNull(shadowOf(events).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Program.database.getAsset(asset.id).archived);
        assertEquals(eventId, shadowOf(events).getNextStartedActivity().getIntExtra("eventId", 0));
    }

    @Test
    public void eventIsAddedAndMarkedDoneWithoutTouchingItsReminder() {
        EditEventActivity editor = open(EditEventActivity.class, new Intent());
        editor.titleEdit.setText("Pay the broker");
        editor.remindCheck.setChecked(true);
        editor.todoCheck.setChecked(true);
        shadowOf(editor).clickMenuItem(R.id.menSave);
        // The editor's save is the only insert into Events in this test, so the largest id is the
        // new event.
        int id = lastId("Events");
        Notice event = Program.database.getEvent(id);
        assertEquals("Pay the broker", event.title);
        assertTrue(event.remind);
        assertFalse(event.done);

        EventActivity list = open(EventActivity.class, new Intent());
        CheckBox done = row(list.eventList, id).findViewById(R.id.chkDone);
        // Checking the done box updates the stored event at once, and its reminder flag stays set.
        done.setChecked(true);
        event = Program.database.getEvent(id);
        assertTrue(event.done);
        assertTrue(event.remind);
        // The row fetch above also clicked the row, which started the editor for this event.
        assertEquals(id, shadowOf(list).getNextStartedActivity().getIntExtra("eventId", 0));
    }

    private static Record asset(String symbol, int type) {
        Record asset = new Record();
        asset.symbol = symbol;
        asset.name = symbol;
        asset.type = type;
        Program.database.insertAsset(asset);
        return asset;
    }

    private static String values(android.widget.Spinner spinner) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            ids.append(((app.ui.SpinnerItem) spinner.getItemAtPosition(i)).value);
        }
        return ids.toString();
    }

    @Test
    public void addButtonsOpenTheEditorsAndTheListsShowWhatWasSaved() {
        AlertActivity alerts = open(AlertActivity.class, new Intent());
        alerts.addButton.performClick();
        Intent add = shadowOf(alerts).getNextStartedActivity();
        EditAlertActivity alertEditor = open(EditAlertActivity.class, add);
        alertEditor.valueEdit.setText("3");
        shadowOf(alertEditor).clickMenuItem(R.id.menSave);
        // The editor's result code is handed back to the list, which must then reload to show the
        // single saved alert.
        shadowOf(alerts).receiveResult(add, shadowOf(alertEditor).getResultCode(), null);
        assertEquals(1, alerts.listView.getAdapter().getCount());

        EventActivity events = open(EventActivity.class, new Intent());
        events.addButton.performClick();
        add = shadowOf(events).getNextStartedActivity();
        EditEventActivity eventEditor = open(EditEventActivity.class, add);
        eventEditor.titleEdit.setText("Rebalance");
        shadowOf(eventEditor).clickMenuItem(R.id.menSave);
        // The event list is refreshed the same way, from the event editor's result.
        shadowOf(events).receiveResult(add, shadowOf(eventEditor).getResultCode(), null);
        assertEquals(1, events.eventList.getAdapter().getCount());
    }

    @Test
    public void alertTargetOffersTheParamsOfItsTypeAndAPortfolioTargetIsKept() {
        Profile portfolio = new Profile();
        portfolio.name = "Growth";
        Program.database.insertPortfolio(portfolio);
        // Each asset type below gets its own set of parameter values, which values() reads as the
        // concatenated SpinnerItem values.
        Record index = asset("IDX", 4);
        Record cash = asset("CASH", 3);
        Record loan = asset("LOAN", 8);
        Record stock = asset("STK", 0);

        EditAlertActivity editor = open(EditAlertActivity.class, new Intent().putExtra("assetId", index.id));
        assertEquals("0", values(editor.paramSpinner));
        AndroidUtils.selectItemById(editor.assetSpinner, cash.id);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("1", values(editor.paramSpinner));
        AndroidUtils.selectItemById(editor.assetSpinner, loan.id);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("1234", values(editor.paramSpinner));
        AndroidUtils.selectItemById(editor.assetSpinner, stock.id);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("01234", values(editor.paramSpinner));
        // Portfolios sit in the asset spinner with their id plus 100000, so picking this item
        // makes the alert target the portfolio.
        AndroidUtils.selectItemById(editor.assetSpinner, portfolio.id + 100000);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("123", values(editor.paramSpinner));

        // With the portfolio offering "123", position 1 is the value 2, which is the param
        // asserted below.
        editor.paramSpinner.setSelection(1);
        AndroidUtils.selectItemById(editor.conditionSpinner, 4);
        editor.valueEdit.setText("5000");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        Alert alert = Program.database.getAlert(lastId("Alert"));
        // A portfolio target is stored as portfolioId, and assetId is left at 0.
        assertEquals(portfolio.id, alert.portfolioId);
        assertEquals(0, alert.assetId);
        assertEquals(2, alert.param);
        assertEquals(4, alert.condition);

        Alert disabled = new Alert();
        disabled.portfolioId = portfolio.id;
        disabled.value = 1;
        Program.database.insertAlert(disabled);
        AlertActivity list = open(AlertActivity.class, new Intent());
        // In the list, the asset text of this second portfolio alert is hidden.
        assertEquals(View.GONE, row(list.listView, disabled.id).findViewById(R.id.tvAsset).getVisibility());
        View row = row(list.listView, alert.id);
        // The saved alert's row names its target "Growth (P)", and its condition begins with the
        // gain label followed by " > ".
        assertEquals("Growth (P)", ((android.widget.TextView) row.findViewById(R.id.tvAsset)).getText().toString());
        assertTrue(((android.widget.TextView) row.findViewById(R.id.tvCondition)).getText().toString().startsWith(list.getString(R.string.gain) + " > "));
        // The row fetch at the line above clicked that row; the editor it started reselects the
        // offset portfolio item and param 2.
        editor = open(EditAlertActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals(portfolio.id + 100000, ((app.ui.SpinnerItem) editor.assetSpinner.getSelectedItem()).value);
        assertEquals(2, ((app.ui.SpinnerItem) editor.paramSpinner.getSelectedItem()).value);
    }

    @Test
    public void alertNeedsAValueAndTheAdjustActionAnAdjustment() {
        EditAlertActivity editor = open(EditAlertActivity.class, new Intent());
        // Saving with an empty value is refused with a toast.
        shadowOf(editor).clickMenuItem(R.id.menSave);
        assertEquals(editor.getString(R.string.value_must_be_informed), ShadowToast.getTextOfLatestToast());
        editor.valueEdit.setText("10");
        // The action with id 3 shows the adjustment field, and saving then requires a valid
        // adjustment: the first try is refused and the editor stays open.
        AndroidUtils.selectItemById(editor.actionSpinner, 3);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, editor.adjustEdit.getVisibility());
        shadowOf(editor).clickMenuItem(R.id.menSave);
        assertEquals(editor.getString(R.string.invalid_adjustment_value), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        editor.adjustEdit.setText("5%");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        Alert alert = Program.database.getAlert(lastId("Alert"));
        assertEquals(3, alert.action);
        // The adjustment is kept as the text typed, percent sign included.
        assertEquals("5%", alert.adjust);
    }

    @Test
    public void alertCopyIsANewRowAndRemoveDeletesAfterConfirming() {
        Alert alert = new Alert();
        alert.param = 1;
        alert.condition = 3;
        alert.value = 42;
        alert.action = 2;
        Program.database.insertAlert(alert);

        EditAlertActivity editor = open(EditAlertActivity.class, new Intent().putExtra("alertId", alert.id));
        // Copy opens a second editor preloaded with this alert's fields; only saving it inserts a
        // row.
        shadowOf(editor).clickMenuItem(R.id.menCopy);
        EditAlertActivity copy = open(EditAlertActivity.class, shadowOf(editor).getNextStartedActivity());
        shadowOf(copy).clickMenuItem(R.id.menSave);
        int copyId = lastId("Alert");
        assertTrue(copyId != alert.id);
        Alert copied = Program.database.getAlert(copyId);
        assertEquals(3, copied.condition);
        assertEquals(2, copied.action);
        assertEquals(42, copied.value, 0);
        // The source alert keeps its value after the copy is saved.
        assertEquals(42, Program.database.getAlert(alert.id).value, 0);

        editor = open(EditAlertActivity.class, new Intent().putExtra("alertId", copyId));
        shadowOf(editor).clickMenuItem(R.id.menRemove);
        ShadowLooper.idleMainLooper();
        // Remove deletes only after the dialog's positive button, and then the editor finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Program.database.getAlert(copyId));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void agendaMarksTodayAndOverdueToDosRedPastGreyFutureGreenAndExpiryRowsAreNotEdited() {
        long day = 86400000L;
        // Due dates are set in whole days from now: today, three days back (once as a to-do, once
        // not) and three days ahead.
        int today = event("Today", new java.util.Date(), false);
        int overdue = event("Overdue", new java.util.Date(System.currentTimeMillis() - 3 * day), true);
        int past = event("Past", new java.util.Date(System.currentTimeMillis() - 3 * day), false);
        int future = event("Future", new java.util.Date(System.currentTimeMillis() + 3 * day), false);
        Record bond = asset("BOND", 2);
        // A type-2 asset with an expiry date ten days ahead adds a generated row to the agenda,
        // with id 0.
        bond.expiration = new java.util.Date(System.currentTimeMillis() + 10 * day);
        Program.database.updateAsset(bond);

        EventActivity list = open(EventActivity.class, new Intent());
        // Today's event and an overdue to-do are red, a past event that is not a to-do is grey,
        // and a future one is green.
        assertEquals(android.graphics.Color.RED, colour(list, today));
        assertEquals(android.graphics.Color.RED, colour(list, overdue));
        assertEquals(android.graphics.Color.GRAY, colour(list, past));
        assertEquals(android.graphics.Color.parseColor("#388E3C"), colour(list, future));

        View expiry = row(list.eventList, 0);
        assertEquals("BOND", ((android.widget.TextView) expiry.findViewById(R.id.tvAsset)).getText().toString());
        // Fetching the expiry row clicked it, and the list answers that click with a toast saying
        // the event cannot be edited instead of opening the editor.
        assertEquals(list.getString(R.string.cannot_edit_event), ShadowToast.getTextOfLatestToast());

        // The agenda widget's expiry row hands the editor its id 0.
        int toasts = ShadowToast.shownToastCount();
        // Opened directly with eventId 0, the editor finishes at once and shows exactly one more
        // toast.
        assertTrue(open(EditEventActivity.class, new Intent().putExtra("eventId", 0)).isFinishing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    private static int event(String title, java.util.Date date, boolean todo) {
        Notice event = new Notice();
        event.title = title;
        event.date = date;
        event.todo = todo;
        // Test events bypass the editor: the stored values are written with insert, and its row id
        // is returned as an int.
        return (int) Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));
    }

    private static int colour(EventActivity list, int id) {
        // The row's colour is read from the background of its year panel, which is assumed to be a
        // ColorDrawable.
        return ((android.graphics.drawable.ColorDrawable) row(list.eventList, id).findViewById(R.id.pnlYear).getBackground()).getColor();
    }

    @Test
    public void eventRepeatIsStoredCopiedAndRemovedAndTheAgendaWidgetIsToldEachTime() {
        int id = event("Coupon", new java.util.Date(), false);
        EditEventActivity editor = open(EditEventActivity.class, new Intent().putExtra("eventId", id));
        // An empty title blocks the save with a toast, so the event remains unchanged.
        editor.titleEdit.setText("");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        assertEquals(editor.getString(R.string.please_inform_the_event_description_), ShadowToast.getTextOfLatestToast());
        editor.titleEdit.setText("Coupon payment");
        // The interval field stays hidden until a repeating frequency is picked.
        assertEquals(View.GONE, editor.findViewById(R.id.tvInterval).getVisibility());
        editor.frequencySpinner.setSelection(3);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Picking frequency position 3 shows the interval field, filled with 1.
        assertEquals("1", editor.intervalEdit.getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tvInterval).getVisibility());
        editor.intervalEdit.setText("6");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        Notice event = Program.database.getEvent(id);
        assertEquals("Coupon payment", event.title);
        assertEquals(3, event.repeat);
        assertEquals(6, event.interval);
        // Each save or removal sends one update to the agenda widget; the count here is 1 after
        // the first save.
        assertEquals(1, agendaUpdates());

        editor = open(EditEventActivity.class, new Intent().putExtra("eventId", id));
        shadowOf(editor).clickMenuItem(R.id.menCopy);
        EditEventActivity copy = open(EditEventActivity.class, shadowOf(editor).getNextStartedActivity());
        shadowOf(copy).clickMenuItem(R.id.menSave);
        int copyId = lastId("Events");
        assertTrue(copyId != id);
        // The saved copy is a new row that keeps the interval of 6.
        assertEquals(6, Program.database.getEvent(copyId).interval);

        editor = open(EditEventActivity.class, new Intent().putExtra("eventId", copyId));
        shadowOf(editor).clickMenuItem(R.id.menRemove);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Program.database.getEvent(copyId));
        // The total is 3: the first save, the save of the copy and the removal.
        assertEquals(3, agendaUpdates());
    }

    @Test
    public void repeatingEventWithItsIntervalClearedIsSaved() {
        int id = event("Dividend", new java.util.Date(), false);
        EditEventActivity editor = open(EditEventActivity.class, new Intent().putExtra("eventId", id));
        editor.frequencySpinner.setSelection(2);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The interval is cleared after picking a repeating frequency, and the save stores an
        // interval of 1 instead of failing.
        editor.intervalEdit.setText("");
        shadowOf(editor).clickMenuItem(R.id.menSave);
        assertEquals(2, Program.database.getEvent(id).repeat);
        assertEquals(1, Program.database.getEvent(id).interval);
    }

    @Test
    public void removingTheCopyOfAnEventKeepsTheOriginal() {
        int id = event("Dividend", new java.util.Date(), false);
        EditEventActivity editor = open(EditEventActivity.class, new Intent().putExtra("eventId", id));
        shadowOf(editor).clickMenuItem(R.id.menCopy);
        EditEventActivity copy = open(EditEventActivity.class, shadowOf(editor).getNextStartedActivity());
        // Remove is chosen in the copy's editor before the copy was ever saved.
        shadowOf(copy).clickMenuItem(R.id.menRemove);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(copy.isFinishing());
        // Removing the unsaved copy closes its editor and leaves the source event untouched.
        assertEquals("Dividend", Program.database.getEvent(id).title);
    }

    private static int agendaUpdates() {
        int count = 0;
        // Every broadcast the application has sent in this test is counted when it is addressed to
        // the agenda widget provider, so the count keeps growing across the test.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(AgendaWidgetProvider.class.getName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void searchFindsAnEvent() {
        Notice event = new Notice();
        event.title = "Shareholder meeting";
        event.date = new java.util.Date();
        Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));
        event.title = "Coupon";
        Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));

        EventActivity list = open(EventActivity.class, new Intent());
        // The search matches part of a title, so "holder" finds only "Shareholder meeting".
        list.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "holder"));
        ListAdapter adapter = list.eventList.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Shareholder meeting", CursorUtils.getString((android.database.Cursor) adapter.getItem(0), "title"));
        // Back clears the search first: both events return and the activity stays open.
        list.onBackPressed();
        assertEquals(2, adapter.getCount());
        assertFalse(list.isFinishing());
    }

    @Test
    public void newsFromAFeedShowsAndASavedItemStaysSaved() throws Exception {
        File folder = Files.createTempDirectory("feeds").toFile();
        // The feed holds two items, one with a link, description and date and one with only a
        // title and link, under the channel title "Market Wire".
        Files.write(new File(folder, "feed").toPath(), ("<rss><channel><title>Market Wire</title><item><title>Rates are held</title>"
                + "<link>http://news.test/rates</link><description>The bank held rates.</description>"
                + "<pubDate>Mon, 02 Jun 2025 10:00:00 +0000</pubDate></item><item><title>Markets close</title><link>http://news.test/close</link>"
                + "</item></channel></rss>").getBytes("UTF-8"));
        // The local server serves files from the temporary folder, and the feed's address is built
        // from its url.
        LocalQuoteServer server = new LocalQuoteServer(0, null, folder);
        try {
            String feed = server.url() + "/feed";
            // Feeds are stored as a list in which each URL is followed by a comma.
            Program.prefs.edit().putString("rssFeeds", feed + ",").commit();

            final NewsActivity activity = open(NewsActivity.class, new Intent());
            final ShadowWebView web = shadowOf(activity.newsView);
            shadowOf(activity).clickMenuItem(R.id.menUpdate);
            // The update runs in the background, so the test waits until it has finished and a
            // page has been loaded into the web view.
            waitFor(() -> !activity.updating && web.getLastLoadDataWithBaseURL() != null);
            String html = web.getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("Rates are held"));
            assertTrue(html.contains("Market Wire"));
            assertTrue(html.contains("Markets close"));

            android.database.Cursor c = Program.database.db.rawQuery("SELECT _id FROM News WHERE title = ?", new String[] { "Rates are held" });
            c.moveToFirst();
            int id = c.getInt(c.getColumnIndexOrThrow("_id"));
            c.close();
            // A "save:" link marks that news row as saved and renders the page again with the
            // saved style.
            activity.new ArticleLinkClient().shouldOverrideUrlLoading(activity.newsView, "save:" + id);
            assertTrue(Program.database.getNews(id).saved);
            html = web.getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("item_box saved"));
            assertTrue(html.contains("Market Wire"));

            activity.refreshLayout.setRefreshing(true);
            // The saved flag must survive a fresh fetch of the same feed, which the refresh
            // spinner stopping signals is done.
            activity.new UpdateNewsTask().execute();
            waitFor(() -> !activity.refreshLayout.isRefreshing());
            assertTrue(Program.database.getNews(id).saved);

            activity.new ArticleLinkClient().shouldOverrideUrlLoading(activity.newsView, "share:" + id);
            // A "share:" link starts a chooser whose wrapped intent carries the text "title -
            // link".
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Rates are held - http://news.test/rates", share.getStringExtra(Intent.EXTRA_TEXT));

            activity.new ArticleLinkClient().shouldOverrideUrlLoading(activity.newsView, "http://news.test/rates");
            // An ordinary link is handed to an activity with that URL as its data, not loaded in
            // the web view.
            assertEquals("http://news.test/rates", shadowOf(activity).getNextStartedActivity().getDataString());
            shadowOf(activity).clickMenuItem(R.id.menSources);
            assertEquals(NewsSourcesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The server is stopped even when an assertion fails, so later tests start with it
            // closed.
            server.stop();
        }
    }

    @Test
    public void feedThatDoesNotAnswerFailsItsTestAndAnAddedFeedIsStored() throws Exception {
        int port;
        // The socket is opened on any free port and closed at once, leaving a port with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NewsSourcesActivity activity = open(NewsSourcesActivity.class, new Intent());
        activity.edUrl.setText("http://127.0.0.1:" + port + "/rss");
        activity.btnTest.performClick();
        // The test button is disabled while the feed test runs and enabled again afterwards, which
        // is what the wait watches for.
        waitFor(() -> activity.btnTest.isEnabled());
        assertEquals(activity.getString(R.string.feed_could_not_be_accessed), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnSelect).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        String[] builtIn = activity.getResources().getStringArray(R.array.rssFeeds);
        // Built-in feeds are written as a label, a '|' and the URL, and only the URL after the
        // first '|' is stored.
        String url = builtIn[0].substring(builtIn[0].indexOf('|') + 1);
        assertEquals(url + ",", Program.prefs.getString("rssFeeds", null));
        assertEquals(1, activity.listView.getAdapter().getCount());
    }

    @Test
    public void typedFeedIsAddedWithItsSchemeTestedAndRemovedFromItsMenu() throws Exception {
        File folder = Files.createTempDirectory("feeds").toFile();
        Files.write(new File(folder, "rss").toPath(), "<rss/>".getBytes("UTF-8"));
        LocalQuoteServer server = new LocalQuoteServer(0, null, folder);
        try {
            NewsSourcesActivity activity = open(NewsSourcesActivity.class, new Intent());
            activity.btnAdd.performClick();
            assertEquals(activity.getString(R.string.enter_valid_rss_feed_url), ShadowToast.getTextOfLatestToast());
            String feed = server.url().substring(7) + "/rss";
            activity.edUrl.setText(feed);
            activity.btnAdd.performClick();
            assertEquals("http://" + feed + ",", Program.prefs.getString("rssFeeds", null));
            assertEquals("", activity.edUrl.getText().toString());

            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertTrue(activity.listView.showContextMenuForChild(activity.listView.getChildAt(0)));
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 of the row's context menu tests the feed, which succeeds against the served
            // "<rss/>" file.
            shadowOf(menu).clickOnItem(1);
            waitFor(() -> activity.btnTest.isEnabled());
            assertEquals(activity.getString(R.string.feed_test_ok), ShadowToast.getTextOfLatestToast());

            assertTrue(activity.listView.showContextMenuForChild(activity.listView.getChildAt(0)));
            // Item 0 removes the feed; with no feeds left, the stored list is empty and the list
            // has no adapter.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals("", Program.prefs.getString("rssFeeds", null));
            assertNull(activity.listView.getAdapter());

            shadowOf(activity).clickMenuItem(android.R.id.home);
            // The home button leads to the preferences screen.
            assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void viewerShowsTheHtmlItIsGiven() {
        String html = "<p>Quarterly summary</p>";
        ShowHtmlActivity activity = open(ShowHtmlActivity.class, new Intent().putExtra("html", html));
        // The HTML extra is loaded into the web view exactly as given.
        assertEquals(html, shadowOf(activity.mWebView).getLastLoadData().data);
    }
}
