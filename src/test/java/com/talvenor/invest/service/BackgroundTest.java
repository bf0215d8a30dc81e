/*
 * Drives the app's background work under Robolectric: quote updates and page price capture, update
 * scheduling through alarms and jobs, the widgets and their configuration activity, and
 * notifications. setUp points the static Program.prefs and Program.database at the test
 * application. It then starts a LocalQuoteServer over a temporary folder holding a quote CSV and
 * an HTML page, and stores its URL as the quote provider. Tests add assets through the asset
 * helper, run the code directly or by broadcast, and check stored quotes, settings, broadcasts,
 * alarms, jobs, widget rows and notifications.
 */
package com.talvenor.invest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talvenor.invest.R;
import com.talvenor.invest.receiver.ServiceReceiver;
import com.talvenor.invest.ui.EditEventActivity;
import com.talvenor.invest.ui.EditTransactionActivity;
import com.talvenor.invest.ui.Program;
import com.talvenor.invest.ui.widget.AgendaWidgetProvider;
import com.talvenor.invest.ui.widget.AssetWidgetConfigActivity;
import com.talvenor.invest.ui.widget.AssetWidgetProvider;
import com.talvenor.invest.ui.widget.NewsWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.db.InvestDatabase;
import app.model.Alert;
import app.model.Memo;
import app.model.Notice;
import app.model.Profile;
import app.model.Record;
import app.model.Timed;
import app.widget.AssetWidgetFactory;
import app.widget.ListWidgetFactory;
import quote.QuoteFetcher;
import scheduler.UpdateScheduler;
import server.LocalQuoteServer;
import ui.listeners.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private LocalQuoteServer server;

    /**
     * The database and preferences are set before the server starts, and the server must exist
     * before its url() is stored as the provider address.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Program.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Program.database = new InvestDatabase(context);
        // One provider row: ABC with price 12.5 and previous close 12, which the update stores as
        // ABC's latest quote.
        Files.write(folder.newFile("quotes.csv").toPath(),
                "symbol,regularMarketPrice,regularMarketPreviousClose\nABC,12.5,12\n".getBytes(StandardCharsets.UTF_8));
        // The page writes its price with a comma decimal separator, so patterns using ds=, read
        // 34,56 as 34.56.
        Files.write(folder.newFile("page.html").toPath(),
                "<tr><td>Last: 34,56</td></tr>".getBytes(StandardCharsets.UTF_8));
        server = new LocalQuoteServer(0, new File(folder.getRoot(), "quotes.csv"), folder.getRoot());
        Program.prefs.edit().putString("quoteProviderUrl", server.url()).putString("localCurrency", "USD").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills the fields a test needs and inserts the asset; later calls use the returned record's
     * id. In these tests mode 1 assets get quotes from the provider CSV, and mode 2 assets are
     * captured from priceUrl with priceExpr.
     */
    private static Record asset(String symbol, int updateMode, String url, String expr) {
        Record asset = new Record();
        asset.symbol = symbol;
        asset.name = symbol + " Inc";
        asset.updateMode = updateMode;
        asset.priceUrl = url;
        asset.priceExpr = expr;
        Program.database.insertAsset(asset);
        return asset;
    }

    /**
     * Scans every broadcast the shadow application recorded and keeps the last one with the
     * action, so a repeated broadcast yields its latest extras; returns null when none matched.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    /**
     * Builds the service and calls onHandleWork directly with an empty intent, so the whole update
     * runs synchronously on the test thread before the assertions.
     */
    private void runUpdate() {
        Robolectric.setupService(UpdateService.class).onHandleWork(new Intent());
    }

    @Test
    public void updateStoresProviderAndCapturedQuotesFiresAlertAndStoresLastUpdate() {
        Record provided = asset("ABC", 1, null, null);
        Record captured = asset("XYZ", 2, server.url() + "/page.html", "Last: {price ds=,}<");
        // The alert codes are set so that ABC's fetched 12.5 against value 10 triggers it: one
        // notification, then the alert disabled.
        Alert alert = new Alert();
        alert.assetId = provided.id;
        alert.param = 0;
        alert.condition = 4;
        alert.value = 10;
        alert.action = 1;
        alert.enabled = true;
        Program.database.insertAlert(alert);

        runUpdate();

        // ABC's 12.5 comes from the provider CSV; XYZ's 34.56 is captured from the page with the
        // comma decimal separator.
        assertEquals(12.5, Program.database.getLatestQuote(provided.id).price, 1e-9);
        assertEquals(34.56, Program.database.getLatestQuote(captured.id).price, 1e-9);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertFalse(Program.database.getAlert(alert.id).enabled);
        assertNotNull(Program.database.getSetting("lastUpdate", null));
        assertNotNull(lastBroadcast("com.talvenor.invest.event.UPDATE_STARTED"));
        // A result extra of 0 marks a completed update; failure reports 1 with an exception
        // message and leaves lastUpdate unset.
        assertEquals(0, lastBroadcast("com.talvenor.invest.event.UPDATE_COMPLETED").getIntExtra("result", -1));
    }

    @Test
    public void failingFetchReportsResultOneAndKeepsLastUpdate() {
        asset("ABC", 1, null, null);
        server.stop();

        runUpdate();

        Intent completed = lastBroadcast("com.talvenor.invest.event.UPDATE_COMPLETED");
        assertEquals(1, completed.getIntExtra("result", -1));
        assertNotNull(completed.getStringExtra("exception"));
        assertNull(Program.database.getSetting("lastUpdate", null));
    }

    @Test
    public void captureSkipsExpiredAndTodaysDailyRowsAndReportsAMissingPage() {
        Record expired = asset("OLD", 2, server.url() + "/page.html", "Last: {price ds=,}<");
        // Three days in the past (3 × 86 400 000 ms), so the capture skips this asset and it never
        // gets a quote.
        expired.expiration = new Date(System.currentTimeMillis() - 3L * 86400000);
        Program.database.updateAsset(expired);
        Record daily = asset("DAY", 2, server.url() + "/page.html", "Last: {price ds=,}<");
        // The first appendReport below stores this asset's quote; the SQL update then sets it to
        // 1, so an unchanged 1 after the second run shows today's daily row was not refetched.
        daily.dailyUpdate = true;
        Program.database.updateAsset(daily);
        new QuoteFetcher().appendReport(Program.database.queryAssets("price_url,Name", false), "USD", new StringBuilder());
        assertEquals(34.56, Program.database.getLatestQuote(daily.id).price, 1e-9);
        Program.database.db.execSQL("UPDATE Quote SET price = 1 WHERE asset_id = ?", new Object[] { daily.id });
        // missing.html is not in the server folder, so this capture fails and writes a report line
        // that is not OK.
        asset("GONE", 2, server.url() + "/missing.html", "Last: {price}<");

        StringBuilder log = new StringBuilder();
        new QuoteFetcher().appendReport(Program.database.queryAssets("price_url,Name", false), "USD", log);

        assertNull(Program.database.getLatestQuote(expired.id));
        assertEquals(1, Program.database.getLatestQuote(daily.id).price, 1e-9);
        // The log starting with GONE shows the skipped OLD and DAY assets add nothing ahead of it.
        assertTrue(log.toString(), log.toString().startsWith("GONE: "));
        assertFalse(log.toString(), log.toString().contains("GONE: OK"));
    }

    @Test
    public void scheduleFollowsTheIntervalAndRunsWithinTheUpdatePeriod() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        Program.prefs.edit().putString("updateInterval", "60").commit();
        UpdateScheduler.schedule(context);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.peekNextScheduledAlarm();
        // An interval of 60 minutes becomes a repeating alarm of 60 × 60 × 1000 = 3 600 000 ms.
        assertEquals(3600000L, alarm.interval);

        Calendar now = Calendar.getInstance();
        // Minutes since midnight; the window runs from 60 to 120 minutes ahead, so now lies
        // outside it. At 10:15, minute is 615, giving 11:15 to 12:15; the % 1440 wrap lets it span
        // midnight.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Program.prefs.edit().putInt("updateStartHour", (minute + 60) % 1440 / 60).putInt("updateStartMinute", minute % 60)
                .putInt("updateEndHour", (minute + 120) % 1440 / 60).putInt("updateEndMinute", minute % 60).commit();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        new ServiceReceiver().onReceive(context, new Intent(UpdateScheduler.ACTION_UPDATE));
        assertNull(shadowOf(jobs).getPendingJob(1000));
        // Adding 1380 minutes modulo a day moves the start one hour earlier, putting now inside
        // the window: at 10:15 it becomes 09:15 to 12:15.
        Program.prefs.edit().putInt("updateStartHour", (minute + 1380) % 1440 / 60).commit();
        shadowAlarms.fireAlarm(alarm);
        // fireAlarm delivers the alarm's intent to the receiver, and idling the main looper lets
        // that broadcast run before job 1000 is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(jobs).getPendingJob(1000));

        // Interval 0 combined with the schedule broadcast removes every alarm instead of setting
        // one.
        Program.prefs.edit().putString("updateInterval", "0").commit();
        context.sendBroadcast(new Intent("com.talvenor.invest.action.SCHEDULE_UPDATE_SERVICE").setClass(context, ServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void widgetFactoriesServeRowsFromTheDatabase() {
        Notice event = new Notice();
        event.date = new Date(System.currentTimeMillis() + 86400000);
        event.title = "Meeting";
        long eventId = Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));
        Memo news = new Memo();
        news.title = "Rates up";
        news.date = new Date();
        news.url = "http://127.0.0.1/news";
        long newsId = Program.database.db.insert("News", null, InvestDatabase.newsValues(news));
        Profile portfolio = new Profile();
        portfolio.name = "Growth";
        Program.database.insertPortfolio(portfolio);
        asset("OUT", 0, null, null);
        Record in = asset("IN", 0, null, null);
        Program.database.linkAssetToPortfolio(in.id, portfolio.id);
        // Ties widget id 5 to the portfolio, so the asset factory created with that id lists only
        // IN, not the unlinked OUT.
        Program.database.putSetting("assetWidgetPort_5", Integer.toString(portfolio.id));

        ListWidgetFactory agenda = new ListWidgetFactory(context, 0);
        ListWidgetFactory newsList = new ListWidgetFactory(context, 1);
        AssetWidgetFactory assets = new AssetWidgetFactory(context, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        // onDataSetChanged is called first, as a widget host would, to load the rows that getCount
        // and getViewAt then serve.
        for (android.widget.RemoteViewsService.RemoteViewsFactory factory : new android.widget.RemoteViewsService.RemoteViewsFactory[] { agenda, newsList, assets }) {
            factory.onDataSetChanged();
            assertEquals(1, factory.getCount());
            assertNotNull(factory.getViewAt(0));
        }
        assertEquals(eventId, agenda.getItemId(0));
        assertEquals(newsId, newsList.getItemId(0));
        assertEquals(in.id, assets.getItemId(0));
    }

    @Test
    public void assetWidgetHidesTheValueOfAPriceThatIsNotAvailable() {
        Record asset = asset("NA", 0, null, null);
        // A Summary row with quantity 10 gives the asset a holding, so its row has a current value
        // to show or hide.
        Program.database.db.execSQL("INSERT INTO Summary (asset_id, quantity) VALUES (?, 10)", new Object[] { asset.id });
        Timed quote = new Timed();
        quote.assetId = asset.id;
        quote.date = new Date();
        // -9999 is the value extractPrice returns when it finds no price; stored as a quote it
        // must show N/A and hide the current value.
        quote.price = -9999;
        Program.database.saveQuote(quote);

        AssetWidgetFactory factory = new AssetWidgetFactory(context, new Intent());
        factory.onDataSetChanged();
        android.view.View row = factory.getViewAt(0).apply(context, null);
        assertEquals("N/A", ((TextView) row.findViewById(R.id.tvLastPrice)).getText().toString());
        assertEquals(android.view.View.GONE, row.findViewById(R.id.tvCurrentValue).getVisibility());
    }

    @Test
    public void assetWidgetConfigurationIsStored() {
        Profile portfolio = new Profile();
        portfolio.name = "Growth";
        Program.database.insertPortfolio(portfolio);
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(AssetWidgetProvider.class, R.layout.asset_widget);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        AssetWidgetConfigActivity activity = Robolectric.buildActivity(AssetWidgetConfigActivity.class, intent).setup().get();

        // Position 1 selects the portfolio inserted above, whose id the save stores under
        // assetWidgetPort_ plus the widget id.
        activity.spinner.setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.menSave);

        assertEquals(Integer.toString(portfolio.id), Program.database.getSetting("assetWidgetPort_" + widgetId, null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void pricePatternTokensPickTheirMatch() {
        // ds=, makes the comma the decimal separator, so the dot in 1.234,56 is a thousands
        // separator and the value is 1234.56.
        assertEquals(1234.56, QuoteFetcher.extractPrice(null, null, null, "Last: 1.234,56<", "Last: {price ds=,}<"), 1e-9);
        // {#2} picks the second match of the pattern, here 2.5 rather than 1.5.
        assertEquals(2.5, QuoteFetcher.extractPrice(null, null, null, "<b>1.5</b><b>2.5</b>", "<b>{#2}{price}</b>"), 1e-9);
        // The name's parentheses match only if substituted values are taken as literal text, and
        // {any} must cross the newline to reach the name; the price found is 7.25.
        assertEquals(7.25, QuoteFetcher.extractPrice("AB.C", "Acme (A)", "1/2/25", "ABXC: 1<p>AB.C\nAcme (A) due 1/2/25: 7.25<",
                "{symbol}{any}{name}{any}{expiration}: {price}<"), 1e-9);
        // A price of 0 counts as not found and yields -9999, as do a missing second match and the
        // pattern with an unclosed parenthesis below.
        assertEquals(-9999, QuoteFetcher.extractPrice(null, null, null, "Last: 0<", "Last: {price}<"), 0);
        assertEquals(-9999, QuoteFetcher.extractPrice(null, null, null, "<b>1.5</b>", "<b>{#2}{price}</b>"), 0);
        assertEquals(-9999, QuoteFetcher.extractPrice(null, null, null, "Last: 3<", "\\d(Last: {price}<"), 0);

        Record bond = asset("VAL", 2, null, null);
        // With no Summary row recordValue returns false; once quantity 4 exists, the total 500 is
        // stored as a price of 500 / 4 = 125.
        assertFalse(QuoteFetcher.recordValue(bond.id, "VAL", null, null, "Total: 500<", "Total: {value}<", null));
        Program.database.db.execSQL("INSERT INTO Summary (asset_id, quantity) VALUES (?, 4)", new Object[] { bond.id });
        assertTrue(QuoteFetcher.recordValue(bond.id, "VAL", null, null, "Total: 500<", "Total: {value}<", null));
        assertEquals(125, Program.database.getLatestQuote(bond.id).price, 1e-9);
    }

    @Test
    public void widgetsBindTheirListsAndButtonsAndForgetTheirPortfolio() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int assetWidget = shadowOf(manager).createWidget(AssetWidgetProvider.class, R.layout.asset_widget);
        int agendaWidget = shadowOf(manager).createWidget(AgendaWidgetProvider.class, R.layout.agenda_widget);
        int newsWidget = shadowOf(manager).createWidget(NewsWidgetProvider.class, R.layout.news_widget);
        assertNotNull(shadowOf(manager).getViewFor(newsWidget).findViewById(R.id.widgetListView));

        // Clicking the asset widget's add button starts EditTransactionActivity; the agenda's
        // starts EditEventActivity.
        shadowOf(manager).getViewFor(assetWidget).findViewById(R.id.btnAdd).performClick();
        assertEquals(EditTransactionActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        shadowOf(manager).getViewFor(agendaWidget).findViewById(R.id.btnAdd).performClick();
        assertEquals(EditEventActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        Program.database.putSetting("assetWidgetPort_" + assetWidget, "3");
        // Delivering the deletion broadcast to the provider removes the stored portfolio setting
        // for that widget id.
        new AssetWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, assetWidget));
        assertNull(Program.database.getSetting("assetWidgetPort_" + assetWidget, null));
    }

    @Test
    public void notificationsUseTheirChannelsAndStyles() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Four channels exist before this test creates anything; the alerts channel has high
        // importance and the system channel none.
        assertEquals(4, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("com.talvenor.invest.channel.ALERTS").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("com.talvenor.invest.channel.SYSTEM").getImportance());

        NotificationHelper.showNotification(new ContextWrapper(context), "Alert", "Price > 10", null, new Intent(), 7, "com.talvenor.invest.channel.ALERTS");
        ArrayList<String> lines = new ArrayList<String>(Arrays.asList("Pay the tax", "Review"));
        NotificationHelper.showInboxNotification(new ContextWrapper(context), "Reminders", lines, new Intent(), 8, "com.talvenor.invest.channel.REMINDERS");
        Notification alert = shadowOf(manager).getNotification(7);
        assertEquals("com.talvenor.invest.channel.ALERTS", alert.getChannelId());
        assertEquals("Price > 10", alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification inbox = shadowOf(manager).getNotification(8);
        assertEquals(2, inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("Pay the tax", inbox.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        NotificationHelper.showNotification(new ContextWrapper(context), "Alert", "Price < 5", null, new Intent().putExtra("alertId", 9), 9, "com.talvenor.invest.channel.ALERTS");
        // The content intent keeps the extras of the intent passed in, so alertId 9 reaches
        // whatever opens the notification.
        assertEquals(9, shadowOf(shadowOf(manager).getNotification(9).contentIntent).getSavedIntent().getIntExtra("alertId", 0));
    }
}
