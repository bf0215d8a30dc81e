package ui.listeners;

import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.AlertActivity;
import com.talvenor.invest.ui.EventActivity;
import com.talvenor.invest.ui.NewsActivity;
import com.talvenor.invest.ui.Program;
import com.talvenor.invest.ui.TransactionActivity;

import app.util.InvestUtils;
import app.base.CursorUtils;
import format.Holding;
import format.NumberFormatter;
import format.UiUtils;
import app.model.Alert;
import app.model.Measurements;
import app.model.Profile;
import app.model.Range;
import app.model.Record;
import app.model.Summary;
import app.model.Timed;
import app.util.AndroidUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class AssetSummaryFragment extends Fragment {

    /**
     * Created in onCreateView; both the cached page and each freshly generated page are loaded
     * into this same view.
     */
    public WebView webView;

    /**
     * The key format parses the "period" values read from history cursors, and the label format
     * renders them for charts: "202403" parses to March 2024 and prints as "Mar/24" in an English
     * locale.
     */
    public static final SimpleDateFormat MONTH_YEAR_KEY_FORMAT =
            new SimpleDateFormat("yyyyMM");
    public static final SimpleDateFormat MONTH_YEAR_LABEL_FORMAT =
            new SimpleDateFormat("MMM/yy");
    /**
     * Read from the fragment arguments; 0 means no asset was given, so onCreateView loads nothing
     * and starts no task.
     */
    public int assetId = 0;
    /**
     * Decides both the history length requested from the database and how many label/value pairs
     * share one table row.
     */
    public boolean landscape;
    /**
     * 1-based slot of the next label/value pair within the current table row; the cell helpers
     * advance it and reset it to 1 when a row is closed.
     */
    public int columnIndex = 0;
    /**
     * Pairs per row: 2 in landscape, 1 in portrait, set at the start of each build.
     */
    public int columnCount = 0;
    public Record asset;
    /**
     * Set by PriceRefreshTask when a quote is fetched (or the stored one), and otherwise by
     * generateSummaryFile from the database; null means the quote table is skipped.
     */
    public Timed quote;
    /**
     * Loaded by SummaryBuildTask before the page is built; null means no position, position or
     * activity sections.
     */
    public Measurements position;
    public int historyLength;

    /**
     * Formats a price for the day and 52-week range cells. NaN, infinity, exactly 0 and -9999 all
     * print as "-", since the code treats them as "no value"; anything else gets two decimals with
     * the currency code, which may be null.
     */
    public static String formatValueOrDash(double value, String currency) {

        if (Double.isNaN(value) || Double.isInfinite(value)
                || value == 0 || value == -9999) {
            return "-";
        }
        if (currency != null) {
            return NumberFormatter.formatAmount(value, 2, currency);
        }
        return NumberFormatter.formatAmount(value, 2, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.asset_fragment, container, false);

        webView = view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // No cache, so a page rewritten under the same file name is read again instead of an old
        // copy being shown.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (final WebView view,
                        final String url) {

                // Both links open the transaction list for this asset; the scheduled link also
                // passes period 2 so the list opens on that period.
                if (url.equals("app://transactions")
                    || url.equals("app://scheduled")) {
                    Intent intent = new Intent(AssetSummaryFragment.this.getContext(), TransactionActivity.class);
                    intent.putExtra("assetId", asset.id);
                    if (url.equals("app://scheduled")) {
                        intent.putExtra("period", 2);
                    }
                    startActivity(intent);

                } else if (url.equals("app://alerts")) {

                    Intent intent = new Intent(AssetSummaryFragment.this.getContext(), AlertActivity.class);
                    startActivity(intent);

                } else if (url.equals("app://events")) {

                    Intent intent = new Intent(AssetSummaryFragment.this.getContext(), EventActivity.class);
                    startActivity(intent);

                } else if (url.equals("app://news")) {

                    Intent intent = new Intent(AssetSummaryFragment.this.getContext(), NewsActivity.class);
                    startActivity(intent);

                } else {
                    // Any other address, such as a link made from the asset notes, is opened by
                    // whatever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    view.getContext().startActivity(intent);
                }

                // Returning true keeps the WebView from navigating itself, so the summary page
                // stays on screen under the opened activity.
                return (true);
            }
        });

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        new DecimalFormat("0.##", otherSymbols);

        landscape = AndroidUtils.isLandscape(getContext());
        // Passed to both history queries, so landscape asks for 36 rows and portrait for 12.
        historyLength = landscape ? 36 : 12;
        // getArguments() must not be null here; a missing "assetId" entry yields 0.
        assetId = getArguments().getInt("assetId", 0);

        if (assetId != 0) {

            // Reuses the cache file name that generateSummaryFile writes (asset 42 gives
            // "a42.html"), so the last built page shows while the tasks run.
            asset = Program.database.getAsset(assetId);
            String outname = "a" + assetId + ".html";
            File outfile = new File(requireContext().getCacheDir(), outname);
            if (outfile.exists()) {

                webView.loadUrl("file:///" + outfile.getAbsolutePath());
            }
            // Update mode 1 gets a fresh quote first; any other mode builds from stored data
            // straight away.
            if (asset.updateMode == 1) {

                new PriceRefreshTask().execute();

            } else {

                new SummaryBuildTask().execute();
            }
        }

        return view;
    }

    /**
     * Fetches a quote in the background, stores it in the shared quote field, and on completion
     * always starts SummaryBuildTask, whatever the fetch result.
     */
    public final class PriceRefreshTask
            extends AsyncTask<Void, Void, Boolean> {

        @Override
        public Boolean doInBackground(Void... params) {

            String localCurrency = Program.prefs.getString("localCurrency", "USD");
            // The fetched quote goes straight into the fragment's field; generateSummaryFile reads
            // it later, and a null result is replaced below.
            quote = new InvestUtils(null).fetchQuote(asset, localCurrency);
            Timed latestQuote = Program.database
                            .getLatestQuote(asset.id);
            boolean fetched;

            // With nothing fetched, the stored quote is used (it may also be null), and
            // generateSummaryFile then renders from it.
            if (quote == null) {

                // fall back to the stored quote when nothing could be fetched
                quote = latestQuote;
                fetched = false;

            } else {

                // The quote is logged only when there is no stored quote or the price moved:
                // stored 10.0 with fetched 10.5 logs it, fetched 10.0 does not.
                if (latestQuote == null
                        ||
                    (quote.price != latestQuote.price)) {

                    InvestUtils.logQuote(quote.assetId);
                }
                fetched = true;
            }

            return (fetched);
        }

        @Override
        public void onPostExecute(Boolean result) {

            try {

                // Runs on the UI thread after the fetch, so the summary is built only once the new
                // quote is in place; any failure to start it is ignored.
                new SummaryBuildTask().execute();

            } catch (Exception ignored) {}
        }
    }

    /**
     * Maps an asset type code to an icon file name under android_asset/img, to which the caller
     * appends ".png". Codes 0 to 8 each have their own icon, and any other code gets the default.
     */
    public static String iconForAssetType(int type) {

        String icon;

        switch (type) {

            case 0:
                icon = "ic_chart_line_black_48dp";
                break;

            case 1:
                icon = "ic_chart_pie_black_48dp";
                break;

            case 2:
                icon = "ic_file_document_black_48dp";
                break;

            case 3:
                icon = "ic_cash_black_48dp";
                break;

            case 4:
                icon = "ic_chart_areaspline_black_48dp";
                break;

            case 5:
                icon = "ic_currency_usd_circle_black_48dp";
                break;

            case 6:
                icon = "ic_bullseye_black_48dp";
                break;

            case 7:
                icon = "ic_home_black_48dp";
                break;

            case 8:
                icon = "ic_account_switch_black_48dp";
                break;

            default:
                icon = "ic_pine_tree_black_48dp";
        }

        return icon;
    }

    /**
     * Loads the position, builds the page in the background, then loads the written file into the
     * WebView or shows a toast when no file was produced.
     */
    public final class SummaryBuildTask
                extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {

            String filePath = null;
            // Read here, after PriceRefreshTask has stored a new quote and recalculated.
            position = Program.database.getSummary(assetId);

            try {

                // generateSummaryFile already returns null on its own errors; this catch also
                // turns any other throw into a null path, which is reported below.
                filePath = generateSummaryFile();

            } catch (Exception ignored) {
            }

            return (filePath);
        }

        @Override
        public void onPostExecute(String filePath) {

            // requireContext() throws if the fragment has been detached by the time the task
            // finishes; that throw is caught and printed.
            try {

                if (filePath == null) {

                    Toast.makeText(requireContext(), "An error occurred in summary generation.", Toast.LENGTH_LONG).show();

                } else {

                    webView.loadUrl("file:///" + filePath);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Chart series, one Holding per month with a label, an amount and a colour; they are filled by
     * generateSummaryFile and passed to appendChartData.
     */
    public final ArrayList priceHistory = new ArrayList();
    public final ArrayList buyHistory = new ArrayList();
    public final ArrayList sellHistory = new ArrayList();
    public final ArrayList dividendHistory = new ArrayList();
    public final ArrayList priceBuyHistory = new ArrayList();
    public final ArrayList priceSellHistory = new ArrayList();
    public final ArrayList priceAverageHistory = new ArrayList();

    /**
     * Builds the full page HTML in sections (header, quote table, price chart, position, target
     * allocation, activity chart, transactions, alerts, events, news, notes, footer), places it in
     * the template and writes it to "a<assetId>.html" in the cache directory. It returns the
     * file's absolute path, or null if anything throws. It must run after position is set, and it
     * uses requireContext(), so the fragment has to stay attached throughout.
     */
    public final String generateSummaryFile() {

        StringBuilder writer = new StringBuilder();
        Date now = new Date();
        // Each build resets the row layout, so a rebuild after rotation uses the current
        // orientation.
        columnCount = landscape ? 2 : 1;
        columnIndex = 1;
        // The page can be built again on the same fragment, so each build starts the charts afresh.
        priceHistory.clear();
        buyHistory.clear();
        sellHistory.clear();
        dividendHistory.clear();
        priceBuyHistory.clear();
        priceSellHistory.clear();
        priceAverageHistory.clear();

        try {

            AssetManager assetManager = requireContext().getAssets();

            InputStream is = assetManager.open("asset.html");
            // The whole template is held in memory; its placeholders are replaced one by one, and
            // <%CONTENT%> is filled last.
            StringBuilder htmlFile = new StringBuilder(AndroidUtils.readStream(is));
            is.close();
            String currencyCode = null;
            // A currency id of 0 leaves the code null, so money cells are formatted without a
            // currency.
            if (asset.getCurrencyId() != 0) {
                Record currencyRecord = Program.database.getAsset(asset.getCurrencyId());
                currencyCode = currencyRecord.getSymbol();
            }

            writer.append("<br/><div>");

            String imgName = iconForAssetType(asset.getType());
            writer.append("<img class=\"img\" src=\"file:///android_asset/img/" +
                                imgName + ".png\" " +
                        "style=\"width:30px;height:30px\" >&nbsp;");
            writer.append("<span class=\"title\" style=\"vertical-align:middle\">")
                .append(asset.getName());

            writer.append("</span></div>");

            // Falls back to the latest stored quote when none was fetched; types 3 and 8 never
            // look one up here, though a fetched quote is still used for them.
            if (this.quote == null && asset.getType() != 3 && asset.getType() != 8) {

                this.quote = Program.database.getLatestQuote(asset.getId());
            }

            Cursor cursor;
            // This monthly cursor serves two sections, the buy/sell lookups for the price chart
            // and the activity chart, so it stays open until both are done.
            cursor =  Program.database
                    .queryAssetHistoryMonthly(assetId, historyLength);

            SimpleDateFormat keyFormat = MONTH_YEAR_KEY_FORMAT;
            SimpleDateFormat labelFormat = MONTH_YEAR_LABEL_FORMAT;
            String period;
            double price, buyPrice, sellPrice;

            if (this.quote != null) {
                writer.append("<br/><table class=\"table\">");

                // current value
                appendLabel(writer, asset.getType() == 4 ? R.string.last_value : R.string.last_price);

                // Type 4 shows values cut to a whole number with no currency: 1234.56 shows as
                // "1234".
                if (asset.getType() == 4) {

                    appendValueCell(writer, "" + (int) this.quote.getPrice());

                } else {

                    appendNumberCell(writer, this.quote.getPrice(),2, currencyCode);
                }

                // date
                appendLabel(writer, R.string.date);
                appendValueCell(writer, NumberFormatter.formatDate(requireContext(), this.quote.getDate(), 3, true));

                // change %
                float changeRatio = InvestUtils.priceChange(this.quote.getPrice(),
                        this.quote.getPreviousPrice());
                appendLabel(writer, R.string.change);
                // Only a non-zero change is coloured. Other types show the absolute difference and
                // the ratio in brackets (price 10.50 and previous 10.00 give "0.50"), while type 4
                // shows just the ratio; the CSS class follows the ratio's sign.
                if (Math.abs(changeRatio) > 0) {
                    if (asset.getType() != 4) {
                        appendStyledCell(
                                writer,
                                NumberFormatter.formatNumber(
                                    Math.abs(this.quote.getPrice() - this.quote.getPreviousPrice()), 2)
                                        + " " + "(" + NumberFormatter.formatNumber(Math.abs(changeRatio), 4) + ")",
                                changeRatio < 0f ? "value down" : "value up");
                    } else {
                        appendColoredNumberCell(
                                writer, changeRatio, 4, changeRatio < 0f ? "value down" : "value up");
                    }

                } else {

                    // A zero change goes through appendNumberCell, whose zero rule prints "-".
                    appendNumberCell(writer, 0.0D,4, null);
                }

                if (asset.getType() == 2) {

                    float currentYield = InvestUtils.currentYield(asset,
                            this.quote.getPrice());

                    float yieldToMaturity = InvestUtils.yieldToMaturity(asset,
                            this.quote.getPrice());

                    // Each yield row appears only when the computed value is non-zero.
                    if (currentYield != 0f) {
                        // current yield
                        appendLabel(writer, R.string.current_yield);
                        appendNumberCell(writer, currentYield, 4, null);
                    }
                    if (yieldToMaturity != 0f) {
                        // yield to maturity
                        appendLabel(writer, R.string.yield_to_maturity);
                        appendNumberCell(writer, yieldToMaturity, 4, null);
                    }
                }

                if (asset.getType() == 6) {

                    // For type 6 the face value is shown as the strike price, and only when it is
                    // non-zero.
                    if (asset.getFaceValue() != 0D) {
                        // strike price
                        appendLabel(writer, R.string.strike_price);
                        appendNumberCell(writer, asset.getFaceValue(), 2, null);
                    }

                    // status
                    String status = "-";
                    // The status is computed from the base asset's latest stored quote; without
                    // one it stays "-" and is shown unstyled.
                    Timed baseQuote = Program.database.getLatestQuote(asset.getBaseAssetId());
                    if (baseQuote != null) {
                        status = InvestUtils.optionStatus(asset,
                                baseQuote.getPrice());
                    }

                    appendLabel(writer, R.string.status);
                    // The status text is compared by prefix with the localized itm and otm strings
                    // to choose the gain or loss colour.
                    if (status.startsWith(getString(R.string.itm))) {

                        appendStyledCell(writer, status, "value gain");

                    } else if (status.startsWith(getString(R.string.otm))) {

                        appendStyledCell(writer, status, "value loss");

                    } else {

                        appendValueCell(writer, status);
                    }
                }

                // Only Summary quotes carry day and 52-week ranges, volume and the optional
                // ratios.
                if (this.quote instanceof Summary) {

                    appendLabel(writer, R.string.price_range_day);
                    // A range is shown only when both ends are non-zero; otherwise the cell is
                    // "-".
                    if (((Summary) this.quote).getDayHigh() != 0D
                            && ((Summary) this.quote).getDayLow() != 0D) {

                        if (asset.getType() == 4) {

                            appendValueCell(writer, "" + (int) ((Summary) this.quote).getDayLow()
                                                    +" - " + (int) ((Summary) this.quote).getDayHigh());

                        } else {

                            appendValueCell(writer, "" + formatValueOrDash(((Summary) this.quote).getDayLow(), currencyCode)
                                                        + " - " + formatValueOrDash(((Summary) this.quote).getDayHigh(), currencyCode));
                        }
                    } else {
                        appendValueCell(writer, "-");
                    }
                    appendLabel(writer, R.string.price_range_w52);
                    if (((Summary) this.quote).getYearHigh() != 0D
                            && ((Summary) this.quote).getYearLow() != 0D) {

                        if (asset.getType() == 4) {

                            appendValueCell(writer, "" + (int) ((Summary) this.quote).getYearLow()
                                        + " - " + (int) ((Summary) this.quote).getYearHigh());

                        } else {

                            appendValueCell(writer, "" + formatValueOrDash(((Summary) quote).getYearLow(), currencyCode)
                                    + " - " + formatValueOrDash(((Summary) this.quote).getYearHigh(), currencyCode));
                        }
                    } else {
                        appendValueCell(writer, "-");
                    }

                    if (asset.getType() != 4) {

                        appendLabel(writer, R.string.volume);
                        appendValueCell(writer, ((Summary) this.quote).getVolume() > 0 ?
                                            "" + (int) ((Summary) this.quote).getVolume() : "-");

                        // The ratios appear only when the "getExtraData" preference is on, and
                        // each one is left out when its value is -9999.
                        if (Program.prefs.getBoolean("getExtraData", false)) {

                            if (((Summary) this.quote).getPeRatio() != -9999) {
                                appendLabel(writer, R.string.pe);
                                appendNumberCell(writer, ((Summary) this.quote).getPeRatio(), 0, null);
                            }
                            if (((Summary) this.quote).getDividendYield() != -9999) {
                                appendLabel(writer, R.string.dividend_yield);
                                appendNumberCell(writer, ((Summary) this.quote).getDividendYield() * 100, 4, null);
                                // Yield on cost scales the quoted dividend yield by price over
                                // average cost: price 20, average 10 and yield 0.05 give 0.10,
                                // shown as 10.
                                if (position != null && position.getAveragePrice() != 0D) {
                                    double yieldOnCost = this.quote.getPrice()
                                            / position.getAveragePrice()
                                                * ((Summary) this.quote).getDividendYield();
                                    if (yieldOnCost > 0D) {
                                        appendHeaderCell(writer, getString(R.string.yield_cost));
                                        appendNumberCell(writer, yieldOnCost * 100, 4, null);
                                    }
                                }
                            }
                            if (((Summary) this.quote).getPriceToBook() != -9999) {
                                appendLabel(writer, R.string.price_book);
                                appendNumberCell(writer, ((Summary) this.quote).getPriceToBook(), 0, null);
                            }
                            if (((Summary) this.quote).getReturnOnEquity() != -9999) {
                                appendLabel(writer, R.string.roe);
                                appendNumberCell(writer, ((Summary) this.quote).getReturnOnEquity() * 100, 4, null);
                            }
                            if (((Summary) this.quote).getProfitMargin() != -9999) {
                                appendLabel(writer, R.string.profit_margin);
                                appendNumberCell(writer, ((Summary) this.quote).getProfitMargin() * 100, 4, null);
                            }
                            if (((Summary) this.quote).getDebtToEquity() != -9999) {
                                appendLabel(writer, R.string.debit_equit);
                                appendNumberCell(writer, ((Summary) this.quote).getDebtToEquity() / 100, 0, null);
                            }
                            if (((Summary) this.quote).getEnterpriseToEbitda() != -9999) {
                                appendLabel(writer, R.string.ev_ebitda);
                                appendNumberCell(writer, ((Summary) this.quote).getEnterpriseToEbitda(), 0, null);
                            }
                        }
                    }
                }

                writer.append("</table>");

                // A second history query is used for the price chart, asking for the same length
                // as the monthly cursor.
                Cursor historyCursor =
                        Program.database.queryAssetHistory(asset.getId(), historyLength);

                // At least 6 history rows are needed for the canvas chart; with fewer, an external
                // image chart may be shown instead.
                if (historyCursor.getCount() >= 6) {

                    while (historyCursor.moveToNext()) {

                        period = labelFormat.format(keyFormat.parse(
                                CursorUtils.getString(historyCursor, "period")));

                        price = CursorUtils.getDouble(historyCursor, "price");
                        priceHistory.add(new Holding(period, price, "#A9A9A9"));

                        buyPrice = 0.0;
                        sellPrice = 0.0;

                        // Each price month scans the monthly cursor from its first row for the
                        // same label; with no match, buy and sell stay 0, which appendChartData
                        // writes as null, so the chart shows a gap.
                        if (cursor.moveToFirst()) {
                            do {
                                String period2 =
                                    labelFormat.format(keyFormat.parse(
                                            CursorUtils.getString(cursor, "period")));

                                if (period2.equals(period)) {
                                    buyPrice = CursorUtils.getDouble(cursor, "price_buys");
                                    sellPrice = CursorUtils.getDouble(cursor, "price_sales");
                                    break;
                                }
                            } while (cursor.moveToNext());
                        }

                        priceBuyHistory.add(new Holding(period, buyPrice,"#0000FF"));
                        priceSellHistory.add(new Holding(period, sellPrice, "#FF0000"));

                        // The average-price series repeats the current average cost for every
                        // month, drawing a flat line; with no position it is 0 and so plots as
                        // gaps.
                        price = position != null ? position.getAveragePrice() : 0.0;
                        priceAverageHistory.add(new Holding(period, price, "#008000"));
                    }

                    writer.append("<br><table class=\"table\">");
                    writer.append("<tr><td align='center'>");
                    writer.append("<div class=\"chart_container\"><canvas id=\"chart_prices\" ></canvas></div>");
                    writer.append("</td></tr>").append("</table>");

                    // Each call fills the _DATA, _LABELS and _COLORS placeholders for one series.
                    appendChartData(priceHistory, htmlFile, "PRICE");
                    appendChartData(priceAverageHistory, htmlFile, "PRICE_AVG");
                    appendChartData(priceBuyHistory, htmlFile, "PRICE_BUY");
                    appendChartData(priceSellHistory, htmlFile, "PRICE_SELL");

                    AndroidUtils.replaceFirst(htmlFile, "<%PRICE_TITLE%>", getString(R.string.price_history));
                    AndroidUtils.replaceFirst(htmlFile, "<%PRICE_AVG_LABEL%>", getString(R.string.average_price));
                    AndroidUtils.replaceFirst(htmlFile, "<%PRICE_BUY_LABEL%>", getString(R.string.buy_price));
                    AndroidUtils.replaceFirst(htmlFile, "<%PRICE_SELL_LABEL%>", getString(R.string.sell_price));

                    // Removing these two markers uncomments the template's price chart script;
                    // without a chart they stay, and that script remains commented out.
                    AndroidUtils.replaceFirst(htmlFile, "/* price_chart", "");
                    AndroidUtils.replaceFirst(htmlFile, "price_chart */", "");

                } else {

                    // The image chart is tried only for update mode 1 with a non-empty symbol.
                    String title = asset.getSymbol();
                    if (!AndroidUtils.isEmpty(title)
                            && asset.getUpdateMode() == 1) {

                        // Drops everything from the first dot: "ABC.XY" becomes "ABC".
                        if (title.contains(".")) {

                            title = title.substring(0, title.indexOf("."));
                        }

                        if (asset.getType() == 5) {

                            // Type 5 adds the local currency code: "ABC" with "USD" becomes
                            // "ABCUSD".
                            title = title + Program.prefs.getString("localCurrency", "USD");

                        } else if (asset.getType() == 4) {

                            HashMap<String, String> indexSymbols = new HashMap<>();
                            indexSymbols.put("BVSP", "IBOV");
                            indexSymbols.put("IFIX", "BOV:IFIX");
                            indexSymbols.put("SMLL", "BOV:SMLL");
                            indexSymbols.put("GSPC", "SP500");
                            indexSymbols.put("DJI", "DOWI:DJI");
                            indexSymbols.put("IXIC", "COMP");

                            // Only the listed index symbols are renamed; any other symbol is used
                            // as it is.
                            if (indexSymbols.containsKey(title)) {

                                title = indexSymbols.get(title);
                            }
                        }

                        // The "chartUrl" preference is a format string whose %s is replaced by the
                        // adjusted symbol.
                        String chartUrl = String
                                .format(Program.prefs.getString("chartUrl", "http://www.advfn.com/p.php?pid=staticchart&height=200&t=24&p=5&s=%s"),
                                        title);

                        // The image is added only when the content length reported for the chart
                        // address is over 1000.
                        if (InvestUtils.contentLength(chartUrl) > 1000) {

                            writer.append("<br/><table class=\"table chart\">")
                                    .append("<tr>")
                                    .append("<td>")
                                    .append("<img src=\"")
                                    .append(chartUrl).append("\" width=\"95%\" /></td>")
                                    .append("</tr>")
                                    .append("</table>");
                        }
                    }
                }
                // Closed inside the quote branch, because it is opened only there.
                historyCursor.close();
            }

            // The position section appears only when the position has bought amounts.
            if (position != null && position.getBought() > 0D) {

                appendSectionTitle(writer, getString(R.string.position));

                writer.append("<table class=\"table\">");

                // Types 3 and 8 show no share quantity.
                if (asset.getType() != 3
                        && asset.getType() != 8) {

                    appendLabel(writer, R.string.shares_quantity);
                    appendNumberCell(writer, position.getQuantity(), 1, null);
                }

                appendLabel(writer, R.string.current_value);
                appendNumberCell(writer, position.getValue(), 0,  null);

                // The labels follow the type: type 3 uses deposits and withdrawals, type 8 uses
                // loans and payments, and all others use buys and sales; only type 3 formats these
                // amounts with the currency.
                appendLabel(writer, asset.getType() == 3 ? R.string.deposits :
                                        asset.getType() == 8 ? R.string.loans : R.string.buys);
                appendNumberCell(writer, position.getBought(), 0,  asset.getType() == 3 ? currencyCode : null);

                appendLabel(writer, asset.getType() == 3 ? R.string.withdrawals :
                                        asset.getType() == 8 ? R.string.payments : R.string.sales);
                appendNumberCell(writer, position.getSold(), 0,  asset.getType() == 3 ? currencyCode : null);

                appendLabel(writer, R.string.dividends_interest);
                appendNumberCell(writer, position.getDividends(), 0,  asset.getType() == 3 ? currencyCode : null);

                appendLabel(writer, R.string.fees_taxes);
                appendNumberCell(writer, position.getFees(), 0, asset.getType() == 3 ? currencyCode : null);

                // Returns and gains are not shown for type 3.
                if (asset.getType() != 3) {

                    float totalReturn = 100f * position.getReturnRate();

                    boolean annualizeRecent = Program.prefs
                            .getBoolean("annualizeRecent", true);

                    float accReturn = InvestUtils.annualizedReturn(position, annualizeRecent);
                    float annualReturn = 100f * accReturn;

                    String inflationStr = Program.prefs.getString("inflationRate", "0");
                    float inflationRate = 0f;
                    // A preference that does not parse leaves the rate at 0; it is then turned
                    // from percent to a fraction, so "4.5" becomes 0.045.
                    try {
                        inflationRate = Float.parseFloat(inflationStr);
                    } catch (Exception ignored) {
                    }

                    inflationRate = inflationRate / 100f;

                    String interestRateStr = Program.prefs.getString("baseInterestRate", "0");
                    float interestRate = 0f;
                    try {
                        // Unlike inflation, this rate stays in percent, the same unit as
                        // annualReturn, which it is compared with below.
                        interestRate = Float.parseFloat(interestRateStr);
                    } catch (Exception ignored) {
                    }

                    // The real return removes inflation by division: an annual return of 0.10 with
                    // inflation 0.045 gives 1.10 / 1.045 - 1 ≈ 0.0526, shown as 5.26.
                    float realReturn = (accReturn != 0f && inflationRate != 0f) ?
                            ((1f + accReturn) / (1f + inflationRate)) - 1f : accReturn;
                    realReturn = 100f * realReturn;

                    // Average and break-even prices are left out for type 8.
                    if (asset.getType() != 8) {
                        double averagePrice = position.getAveragePrice();

                        double breakEvenPrice = InvestUtils.breakEvenPrice(position, asset.getPriceFactor());

                        appendLabel(writer, R.string.average_price);
                        appendNumberCell(writer, averagePrice, 0, currencyCode);

                        appendLabel(writer, R.string.break_even_price);
                        appendNumberCell(writer, breakEvenPrice, 0, currencyCode);
                    }
                    Date expiryDate = asset.getExpiration();
                    if (expiryDate != null) {

                        // Before expiry, the time left is shown as a duration; on or after expiry,
                        // the date itself is shown.
                        String expiryDays = now.before(expiryDate)
                                ? InvestUtils.formatDuration(requireContext(), now, asset.getExpiration())
                                : NumberFormatter.formatDate(requireContext(), expiryDate, 0, true);
                        appendLabel(writer, R.string.expiration);
                        appendValueCell(writer, expiryDays);
                    }
                    if (position.getFirstTransaction() != null) {

                        // A position worth 0.1 or less with a last transaction counts as closed at
                        // that transaction; otherwise it is measured up to now.
                        Date endDate = position.getLastTransaction() != null &&
                                !(position.getValue() > .1D) ? position.getLastTransaction() : now;

                        appendLabel(writer, R.string.holding_period);
                        appendValueCell(writer, InvestUtils
                                .formatDuration(requireContext(), position.getFirstTransaction(), endDate));

                        if (quote != null && quote instanceof Summary) {
                            // Yields are computed from the position only when the quote has no
                            // dividend yield (-9999), so the two yield displays never both appear.
                            if (((Summary) quote).getDividendYield() == -9999) {
                                // dividend yield
                                float yieldNow = 100 *  InvestUtils
                                            .dividendYield(position, quote.getPrice());
                                float yieldOnCost = 100 * InvestUtils
                                            .dividendYield(position, position.getAveragePrice());

                                appendHeaderCell(writer, getString(R.string.dividend_yield)
                                        + " " + getString(R.string.calculated));
                                appendNumberCell(writer, yieldNow, 4, null);

                                appendHeaderCell(writer, getString(R.string.yield_cost));
                                appendNumberCell(writer, yieldOnCost, 4, null);
                            }
                        }
                    }

                    appendLabel(writer,
                            position.getGain() < 0 ? R.string.total_loss : R.string.total_gain);
                    // The label carries the sign, so the amount is shown as an absolute value and
                    // coloured by the sign.
                    appendColoredNumberCell(writer, Math.abs(position.getGain()), 0,
                            position.getGain() < 0 ? "value loss" : "value gain");

                    if (asset.getType() != 8) {

                        // realized gain/loss
                        appendLabel(writer,
                                (position.getRealGain() < 0 || (position.getRealGain() == 0 && position.getGain() < 0))
                                        ? R.string.realized_loss : R.string.realized_gain);
                        appendColoredNumberCell(writer, Math.abs(position.getRealGain()), 0,
                                position.getRealGain() < 0 ? "value loss" : "value gain");

                        // unrealized gain/loss
                        final double unrealized = position.getGain() - position.getRealGain();
                        appendLabel(writer,
                                (unrealized < 0 || (unrealized == 0 && position.getGain() < 0))
                                        ? R.string.unrealized_loss : R.string.unrealized_gain);
                        appendColoredNumberCell(writer, Math.abs(unrealized), 0,
                                unrealized < 0 ? "value loss" : "value gain");
                    }

                    // total return
                    appendLabel(writer, R.string.total_return);
                    appendColoredNumberCell(writer, totalReturn, 4,
                            totalReturn < 0 ? "value loss" : "value gain");

                    // annualized return
                    appendLabel(writer, R.string.annualized_return);
                    appendColoredNumberCell(writer, annualReturn, 4,
                            annualReturn < 0 ? "value loss" : "value gain");

                    // real annual return
                    appendLabel(writer, R.string.real_annual_return);
                    appendColoredNumberCell(writer, realReturn, 4,
                            realReturn < 0 ? "value loss" : "value gain");

                    // Needs a base rate, a non-zero annual return and a start date.
                    if (interestRate != 0f
                            && annualReturn != 0f
                            && position.getFirstTransaction() != null) {

                        Date endDate = position.getLastTransaction() != null &&
                                !(position.getValue() > .1D) ? position.getLastTransaction() : now;

                        // The difference in percentage points times the holding period's rounded
                        // year count: a rate of 10 against a return of 6 over 2 counted years
                        // gives 8, shown as an opportunity cost; a negative result is shown as a
                        // performance gain.
                        float opportunityCost = (interestRate - annualReturn)
                                * Math.round(InvestUtils.daysBetween(position.getFirstTransaction(), endDate) / 365);

                        int labelRes = opportunityCost > 0 ?
                                R.string.opportunity_cost : R.string.performance_gain;

                        if (opportunityCost != 0f) {
                            appendLabel(writer, labelRes);
                            appendColoredNumberCell(writer, Math.abs(opportunityCost), 4,
                                    (opportunityCost > 0) ? "value loss" : "value gain");
                        }
                    }
                }

                writer.append("</table>");
            }

            // Target allocation is shown only for assets with a positive weight in a base
            // portfolio that are not archived.
            if (asset.getWeight() > 0 && asset
                    .getBasePortId() > 0 && !asset.isArchived()) {

                Profile targetPortfolio = Program.database.getPortfolio(asset.getBasePortId());

                Range targetRange = Program.database.sumTotals(asset.getBasePortId(),
                        null, null);

                Cursor indexCursor;
                indexCursor = Program.database
                        .queryAssetSummaries(asset.getBasePortId(),
                                null, null, null);
                int sum = 0;

                // The weights of all summaries in the base portfolio are summed, and this asset's
                // share is its weight over that sum.
                while (indexCursor.moveToNext()) {
                    sum = sum + CursorUtils.getInt(indexCursor, "weight");
                }
                indexCursor.close();

                int weight = asset.getWeight();
                // Weight 20 out of a total of 80 gives 0.25; with a portfolio value of 10000 the
                // target is 2500, and a position worth 1500 leaves 1000 remaining.
                float percentage = (float) weight / (float) sum;

                double targetValue = (double) percentage * targetRange.getValue();

                // Without a position nothing is held yet; without a quote (cash, loans) no share count is given.
                double remainingValue = targetValue - (position != null ? position.getValue() : 0D);

                // Remaining value divided by price and rounded to the nearest share: 1000 at 50
                // gives 20, and a holding above target gives a negative count; with no quote the
                // count is 0.
                int targetQty = this.quote != null ? Math.round((float) remainingValue / (float) this.quote.getPrice()) : 0;

                appendSectionTitle(writer, getString(R.string.target_allocation) + " (" + targetPortfolio.getName() + ")");

                writer.append("<table class=\"table\">");

                appendHeaderCell(writer, getString(R.string.percentage));
                appendColoredNumberCell(writer, 100 * percentage, 4, "value gain");

                appendHeaderCell(writer, getString(R.string.target_value));
                appendColoredNumberCell(writer, targetValue, 0, "value gain");

                appendHeaderCell(writer, getString(R.string.remaining_value));
                appendColoredNumberCell(writer, remainingValue, 0,
                        remainingValue < 0 ? "value loss" : "value gain");

                appendHeaderCell(writer, getString(R.string.remaining_shares));
                appendColoredNumberCell(writer, targetQty, 1,
                        targetQty < 0 ? "value loss" : "value gain");

                writer.append("</table>");
            }

            SimpleDateFormat periodFormat = MONTH_YEAR_LABEL_FORMAT;

            // The activity chart needs a position, a type other than 3, and at least one monthly
            // row.
            if (position != null
                    && asset.getType() != 3
                    && cursor.getCount() > 0) {

                double buys, sells, dividends;

                if (cursor.moveToFirst()) {

                    do {

                        // One month per monthly row, each adding buys, sales and dividends to its
                        // own series with its own colour.
                        period = periodFormat
                                .format(keyFormat.parse(
                                        CursorUtils.getString(cursor, "period")));

                        buys = CursorUtils.getDouble(cursor, "buys");
                        sells = CursorUtils.getDouble(cursor, "sales");
                        dividends = CursorUtils.getDouble(cursor, "divs");

                        buyHistory.add(new Holding(period, buys, "#0000FF"));
                        sellHistory.add(new Holding(period, sells, "#FF0000"));
                        dividendHistory.add(new Holding(period, dividends, "#ffae42"));

                    } while (cursor.moveToNext());
                }

                writer.append("<br><table class=\"table\">");
                writer.append("<tr><td align='center'>");
                writer.append("<div class=\"chart_container\"><canvas id=\"chart_trans\" ></canvas></div>");
                writer.append("</td></tr>")
                        .append("</table>");

                appendChartData(buyHistory, htmlFile, "BUY");
                appendChartData(sellHistory, htmlFile, "SELL");
                appendChartData(dividendHistory, htmlFile, "DIV");
                appendChartData(buyHistory, htmlFile, "TRANS");

                AndroidUtils.replaceFirst(htmlFile, "<%ACTIVITY_TITLE%>", getString(R.string.activity));

                AndroidUtils.replaceFirst(htmlFile, "<%BUY_LABEL%>", getString(R.string.buys));
                AndroidUtils.replaceFirst(htmlFile, "<%SELL_LABEL%>", getString(R.string.sales));
                AndroidUtils.replaceFirst(htmlFile, "<%DIV_LABEL%>", getString(R.string.dividends));

                // Uncomments the template's activity chart script, in the same way as the price
                // chart.
                AndroidUtils.replaceFirst(htmlFile, "/* trans_chart", "");
                AndroidUtils.replaceFirst(htmlFile, "trans_chart */", "");
            }

            // The monthly cursor is closed only here, after both the price chart and the activity
            // chart have read it.
            cursor.close();

            // Transactions dated up to now; at most three are listed, and the link to the full
            // list is left out for archived assets.
            Cursor allTrans = Program.database.queryTransactions(0,
                    asset.getId(), null, true, null, now, null);
            int count = 0;

            if (allTrans.getCount() > 0) {

                appendSectionTitle(writer, getString(R.string.latest_transactions)
                        + (asset.isArchived() ? "" :
                        " <a href='app://transactions'><img class=\"img\" src=\"file:///android_asset/img/ic_eye_black_36dp.png\" style=\"width:30px;height:30px\" ></a>"));

                writer.append("<table class=\"table\">");

                // Rows are read before count is tested, so the loop stops after the third row is
                // written.
                while (allTrans.moveToNext() && count++ < 3) {

                    Date transDate =
                            CursorUtils.getDate(allTrans, "date");

                    int type = CursorUtils.getInt(allTrans, "type");
                    // A row whose account_id is this asset is a transfer, and the other party's
                    // name is added to its label.
                    boolean isTransfer = CursorUtils.getInt(allTrans, "account_id") == asset.getId();

                    // transfers seen from the receiving account swap direction
                    if (isTransfer
                            && type == 6) {

                        type = 7;

                    } else if (isTransfer
                            && type == 7) {

                        type = 6;
                    }

                    String typeName =
                            getString(UiUtils.getLabelRes(type, asset.getType()));

                    if (isTransfer) {

                        typeName = typeName + " - " + CursorUtils.getString(allTrans, "Name");
                    }

                    double transValue = CursorUtils.getDouble(allTrans, "value");

                    writer.append("<tr><td>").append("<b>")
                            .append(NumberFormatter.formatDate(requireContext(), transDate,
                                    0, false))
                            .append("</b> - ").append(typeName);

                    // Type 8 rows show no amount, and zero amounts are left out for every type.
                    if (type != 8) {

                        if (transValue != 0) {

                            writer
                                .append(" (")
                                .append(NumberFormatter.formatNumber(transValue, 0))
                                .append(")");
                        }
                    }

                    writer.append("</td></tr>");
                }
                writer.append("</table>");
            }

            allTrans.close();

            Calendar calendar = Calendar.getInstance();
            // Scheduled transactions are those dated from one day after now onward, again limited
            // to three rows.
            calendar.add(Calendar.DATE, 1);

            allTrans = Program.database
                    .queryTransactions(0, asset.getId(), null,
                    true, calendar.getTime(), null, null);
            count = 0;

            if (allTrans.getCount() > 0) {

                appendSectionTitle(writer, getString(R.string.scheduled_transactions)
                        + " <a href='app://scheduled'><img class=\"img\" src=\"file:///android_asset/img/ic_eye_black_36dp.png\" style=\"width:30px;height:30px\" ></a>");

                writer.append("<table class=\"table\">");

                while (allTrans.moveToNext() && count++ < 3) {

                    Date transDate =
                            CursorUtils.getDate(allTrans, "date");

                    int type = CursorUtils.getInt(allTrans, "type");
                    boolean isTransfer = CursorUtils.getInt(allTrans, "account_id") == asset.getId();

                    if (isTransfer
                            && type == 6) {

                        type = 7;

                    } else if (isTransfer
                            && type == 7) {

                        type = 6;
                    }

                    String typeName =
                            getString(UiUtils.getLabelRes(type, asset.getType()));

                    if (isTransfer) {

                        typeName = typeName + " - " + CursorUtils.getString(allTrans, "Name");
                    }

                    double transValue = CursorUtils.getDouble(allTrans, "value");

                    writer.append("<tr><td>").append("<b>")
                            .append(NumberFormatter.formatDate(requireContext(), transDate,
                                    0, true))
                            .append("</b> - ").append(typeName);

                    if (type != 8) {

                        if (transValue != 0) {

                            writer
                                .append(" (")
                                .append(NumberFormatter.formatNumber(transValue, 0))
                                .append(")");
                        }
                    }

                    writer.append("</td></tr>");
                }
                writer.append("</table>");
            }

            allTrans.close();

            // Active alerts for this asset are all listed, each as parameter, condition and value
            // with no decimals; the same cursor variable is reused for each query.
            allTrans = Program.database
                    .queryAlerts(asset.getId(), true);

            if (allTrans.getCount() > 0) {

                appendSectionTitle(writer, getString(R.string.active_alerts)
                        + " <a href='app://alerts'><img class=\"img\" src=\"file:///android_asset/img/ic_eye_black_36dp.png\" style=\"width:30px;height:30px\" ></a>");

                writer.append("<table class=\"table\">");

                while (allTrans.moveToNext()) {

                    int param = CursorUtils.getInt(allTrans, "param");
                    int condition = CursorUtils.getInt(allTrans, "condition");
                    double value = CursorUtils.getDouble(allTrans, "value");

                    String paramText = getString(Alert.paramRes(param)) + " " + Alert.conditionText(condition) + " " + NumberFormatter.formatNumber(value, 0);

                    writer.append("<tr><td>").append(paramText)
                            .append("</td></tr>");
                }
                writer.append("</table>");
            }

            allTrans.close();

            // Upcoming events are all listed with no row limit; titles are HTML-encoded before
            // they are inserted.
            allTrans = Program.database
                    .queryEvents(asset.getId(), false,
                            true, true, false, false, null);

            if (allTrans.getCount() > 0) {

                appendSectionTitle(writer, getString(R.string.upcoming_events)
                        + " <a href='app://events'><img class=\"img\" src=\"file:///android_asset/img/ic_eye_black_36dp.png\" style=\"width:30px;height:30px\" ></a>");

                writer.append("<table class=\"table\">");

                while (allTrans.moveToNext()) {

                    Date recDate = CursorUtils.getDate(allTrans, "date");
                    String title = CursorUtils.getString(allTrans, "title");
                    title = title != null ? TextUtils.htmlEncode(title) : null;

                    writer.append("<tr><td>").append("<b>")
                            .append(NumberFormatter.formatDate(requireContext(), recDate,
                                    0, true))
                            .append("</b> - ").append(title)
                                .append("</td></tr>");
                }
                writer.append("</table>");
            }

            allTrans.close();

            // Up to three news items are listed, with HTML-encoded titles, in the same way as the
            // events.
            allTrans = Program.database
                    .queryNews(asset.getId());
            count = 0;

            if (allTrans.getCount() > 0) {

                appendSectionTitle(writer, getString(R.string.latest_news)
                        + " <font size='4'><b><a href='app://news'><img class=\"img\" src=\"file:///android_asset/img/ic_eye_black_36dp.png\" style=\"width:30px;height:30px\" ></a></b></font>");

                writer.append("<table class=\"table\">");

                while (allTrans.moveToNext() && count++ < 3) {

                    Date recDate = CursorUtils.getDate(allTrans, "date");
                    String title = CursorUtils.getString(allTrans, "title");
                    title = title != null ? TextUtils.htmlEncode(title) : null;

                    writer.append("<tr><td>").append("<b>")
                            .append(NumberFormatter.formatDate(requireContext(), recDate,
                                    0, true))
                            .append("</b> - ").append(title)
                                .append("</td></tr>");
                }
                writer.append("</table>");
            }

            allTrans.close();

            if (!AndroidUtils.isEmpty(asset.getNotes())) {

                appendSectionTitle(writer, getString(R.string.notes));

                writer.append("<table class=\"table\">");

                writer.append("<tr><td>");

                String summary = asset.getNotes();

                if (summary != null) {

                    // turn plain URLs in the notes into links
                    Pattern URL_PATTERN = Pattern.compile("https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");
                    // $0 is the whole match, so each address becomes an anchor whose link and text
                    // are both the matched address.
                    summary = URL_PATTERN.matcher(summary).replaceAll("<a href='$0' target='_blank'>$0</a>");
                }

                writer.append(summary);

                writer.append("</td></tr>");
                writer.append("</table>");
            }

            // The footer stamps the page with the time it was built.
            writer.append("<p class=\"footer\">").append(NumberFormatter
                            .formatDate(requireContext(), new Date(),
                                    3, true))
                    .append("</p>");

            // The built content goes into the template's <%CONTENT%> placeholder, whose first
            // occurrence is replaced.
            AndroidUtils.replaceFirst(htmlFile,"<%CONTENT%>", writer.toString());

            String outname = "a" + assetId + ".html";
            // The same name that onCreateView loads, so each build overwrites the previous page
            // for this asset.
            File outfile = new File(requireContext().getCacheDir(), outname);
            FileWriter fileWriter = new FileWriter(outfile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fileWriter);
            try {
                bw.write(htmlFile.toString());
            } finally {
                // Closed in finally, so the file handle is released even when the write fails; the
                // failure still reaches the outer catch.
                bw.close();
            }

            return (outfile.getAbsolutePath());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only after an exception; SummaryBuildTask turns the null into an error toast.
        return (null);
    }

    /**
     * Writes three comma-separated lists, for amounts, quoted labels and quoted colours, into the
     * <%PREFIX_DATA%>, <%PREFIX_LABELS%> and <%PREFIX_COLORS%> placeholders. Zero amounts become
     * null so the chart shows gaps: amounts 10, 0 and 12 give "10.0,null,12.0,". Every list ends
     * with a comma, and each placeholder's first occurrence is replaced. Every element must be a
     * Holding or null, or the cast loop throws.
     */
    public final void appendChartData(final ArrayList records,
                                         StringBuilder buffer,
                                         String prefix) {

        StringBuilder chartData = new StringBuilder();
        for (Holding h : (ArrayList<Holding>) records) {

            chartData.append(h != null && h.amount != 0.0 ? h.amount : "null").append(",");
        }

        AndroidUtils.replaceFirst(buffer, "<%"+ prefix + "_DATA%>", chartData.toString());

        StringBuilder chartLabels = new StringBuilder();
        for (Holding h : (ArrayList<Holding>) records) {

            if (h == null) {

                chartLabels.append("null,");

            } else {

                chartLabels.append("'")
                        .append(h.name)
                        .append("',");
            }
        }

        AndroidUtils.replaceFirst(buffer, "<%"+ prefix + "_LABELS%>", chartLabels.toString());

        StringBuilder colorData = new StringBuilder();
        for (Holding h : (ArrayList<Holding>) records) {

            if (h == null) {

                colorData.append("null,");

            } else {

                colorData.append("'")
                        .append(h.color)
                        .append("',");
            }
        }

        AndroidUtils.replaceFirst(buffer, "<%"+ prefix + "_COLORS%>", colorData.toString());
    }

    public final void appendLabel(StringBuilder writer, int resid) {

        // Writes the localized label as a header cell.
        appendHeaderCell(writer, getString(resid));
    }

    public final void appendHeaderCell(StringBuilder writer, String text) {

        // A new row is opened only when the pair is the first in its row.
        if (columnIndex == 1) {

            writer.append("<tr>");
        }

        writer.append("<th class=\"item\">")
                .append(text)
                .append("</th>");
    }

    /**
     * Writes a section heading and resets the column slot, so the next table begins with a fresh
     * row.
     */
    public final void appendSectionTitle(StringBuilder writer, String string) {

        writer.append("<br/>")
            .append("<span class=\"section\">")
                .append(string)
                    .append("</span>")
                        .append("<br/>");
        columnIndex = 1;
    }

    public final void appendValueCell(StringBuilder writer, String text) {

        // Text starting with "-9999" is shown as "-".
        String value = text.startsWith(Integer.toString(-9999)) ? "-" : text;

        writer.append("<td class=\"value\">")
            .append(value)
                .append("</td>");

        // With one column, every pair closes its row. In landscape, the first pair (slot 1) gets a
        // spacer cell and moves to slot 2; the second pair closes the row and returns to slot 1.
        if (columnIndex++ == columnCount) {

            writer.append("</tr>");
            columnIndex = 1;

        } else {

            writer.append("<td></td>");
        }
    }

    public final void appendNumberCell(StringBuilder writer, double number, int decimalPlaces, String currencyCode) {

        String numberText;

        // Follows the same "-" rules as formatValueOrDash, but with caller-chosen decimals.
        if (Double.isNaN(number) || Double.isInfinite(number) || number == 0D || number == -9999) {

            numberText = "-";

        } else if (currencyCode != null) {

            numberText = NumberFormatter.formatAmount(number, decimalPlaces, currencyCode);

        } else {

            numberText = NumberFormatter.formatAmount(number, decimalPlaces, null);
        }

        appendValueCell(writer, numberText);
    }

    public final void appendColoredNumberCell(StringBuilder writer, double number, int decimalPlaces, String style) {

        String numberText;

        // Follows the same "-" rules, but never adds a currency; the value is shown in a cell with
        // the given CSS class.
        if (Double.isNaN(number) || Double.isInfinite(number) || number == 0D || number == -9999) {

            numberText = "-";

        } else  {

            numberText = NumberFormatter.formatAmount(number, decimalPlaces, null);
        }

        appendStyledCell(writer, numberText, style);
    }

    /**
     * Writes a value cell with a caller-chosen CSS class and advances or closes the row exactly as
     * appendValueCell does.
     */
    public final void appendStyledCell(StringBuilder writer, String value, String style) {

        value = value.startsWith(Integer.toString(-9999)) ? "-" : value;

        writer.append("<td class=\"")
                .append(style)
                .append("\">")
                .append(value)
                .append("</td>");

        if (columnIndex++ == columnCount) {

            writer.append("</tr>");
            columnIndex = 1;

        } else {

            writer.append("<td></td>");
        }
    }
}
