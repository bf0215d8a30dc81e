/*
 * Scrapes quotes from web pages. appendReport walks the cursor rows set up for web pricing, builds
 * each row's URL from its template, downloads the page with fetchUrl and hands the text to
 * recordValue. recordValue calls extractPrice, which turns the price expression into a regex
 * through buildMatcher and escapeRegex and parses the captured text into a number or a negative
 * sentinel. A valid value may be divided by the held quantity, then it is saved as a quote that
 * also carries a previous price. Each processed row appends one line, success or error, to the
 * caller's report.
 */
package quote;

import app.util.InvestUtils;

import android.database.Cursor;
import android.util.Log;

import app.model.Measurements;
import app.model.Timed;
import app.util.AndroidUtils;

import com.talvenor.invest.ui.Program;

import app.base.CursorUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class QuoteFetcher implements ReportWriter {
	/**
	 * Regex metacharacters that escapeRegex prefixes with a backslash. Braces are not in the set,
	 * so placeholders such as {price} survive escaping and are replaced afterwards in
	 * buildMatcher.
	 */
	public static final Pattern regexSpecials = Pattern.compile("[()\\[\\].+*?^$\\\\|\\/]");

	// Returns the extracted value, or -9999 (not found), -8888 (bad pattern) or -7777 (other error)
	public static double extractPrice(String symbol, String name, String expiration,
			String content, String priceExp) {

		// Stays 0 unless the expression names a separator, and it is handed to
		// AndroidUtils.normalizeNumber either way.
		char decimalSeparator = 0;
		int ds = -1, count = 1;
		int i = 0;
		try {
			if ((ds = priceExp.indexOf("{price ds=")) == -1)
				ds = priceExp.indexOf("{value ds=");

			// Both markers are ten characters long, so ds + 10 is the character right after "ds=",
			// e.g. ',' in "{price ds=,}". Neither marker contains a brace, so requiring a later
			// "}" keeps that index inside the string.
			if ((ds > -1) && (priceExp.indexOf("}", ds) > -1)) {
    		decimalSeparator = priceExp.charAt(ds + 10);
			}	

			// "{#n}" selects the n-th match
			if (((i = priceExp.indexOf("{#")) > -1) &&
					((ds = priceExp.indexOf("}", i)) > -1)) {

				// For "{#3}" count becomes 3 and the whole token is removed before the expression
				// is compiled. If the digits don't parse, count falls back to 1 and the token
				// stays in the expression. ds is reused here to hold the closing brace index.
				try {
					count = Integer.parseInt(priceExp.substring(i + 2, ds));
					priceExp = priceExp.replace(priceExp.substring(i, ds + 1), "");
				}
				catch (Exception exc) {
					count = 1;
				}
			} 

			String price = null;
			double value = 0;
			// buildMatcher returns null when the built regex does not compile, which leaves result
			// false and so returns the not-found value.
			Matcher m = buildMatcher(content, priceExp, symbol, name, expiration);  
			boolean result = false;
			if (m != null) {
				// find runs count times, at least once even for a count of 0 or less, and only the
				// last call's outcome is kept, so {#3} takes the third match.
				do
					result = m.find();
				while (--count > 0);
			}
			else {
				result = false;
			}

			if (result) {
				// Takes group 1, the first capturing group in the built expression, or the whole
				// match when there are no groups.
				price = m.group(m.groupCount() > 0 ? 1 : 0).trim();
				try {
					price = AndroidUtils.normalizeNumber(price, decimalSeparator);
					value = Double.parseDouble(price);
				}
				catch (Exception exc) {
				}
			}

			// A parse failure leaves value at 0, and a real price of 0 is handled the same way, so
			// both give -9999.
			return value != 0.0 ? value : -9999.0;
		}
		catch (PatternSyntaxException exc) {
			exc.printStackTrace();
			return -8888.0;
		}
		catch (Exception exc) {
			exc.printStackTrace();
			return -7777.0;
		}
	}

	/**
	 * Follows up to 10 301 and 302 redirects recursively and returns the body of the final
	 * response.
	 */
	public static String fetchUrl(String address)
			throws IOException {
		return fetchUrl(address, 10);
	}

	private static String fetchUrl(String address, int redirects)
			throws IOException {

		URL url = new URL(AndroidUtils.ensureHttp(address));

		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		// 15 seconds, set separately for connecting and for each read.
		int timeout = 15000;
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("User-Agent",
		  "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36");

		// Only 301 and 302 are followed. Any other status, or a redirect without a Location
		// header, goes on to read the response stream.
		if ((conn.getResponseCode() == 301) || (conn.getResponseCode() == 302)) {
		  String location = conn.getHeaderField("Location");
		  if (location != null) {
		    if (redirects == 0)
		      throw new ProtocolException("Too many redirects: " + address);
		    URL next = new URL(url, location);  // Deal with relative URLs
		    return fetchUrl(next.toExternalForm(), redirects - 1);
		  }
		}

		return AndroidUtils.readStream(conn.getInputStream());
	}

	public static boolean recordValue(int assetId, String symbol, String name, Date expDate, 
			String content, String priceExp, Timed lastQuote) {

		boolean retV = false; 

		Date systemDate = new Date();  
		Timed px = new Timed();
		// Formatted in the default locale's short date style, so {expiration} in the price
		// expression must match that exact text.
		String expiration = null;
		if (expDate != null)
			expiration = DateFormat.getDateInstance(DateFormat.SHORT)
			.format(expDate);

		double value = extractPrice(symbol, name, expiration, content, priceExp);

		// Any of the three sentinels means nothing is stored and false is returned.
		if ((value != -9999.0) && (value != -8888.0) && (value != -7777.0)) {

			boolean valuePattern = priceExp.contains("{value");
			// A "{value" pattern is divided by the position's quantity. No template or a zero
			// quantity stores nothing.
			if (valuePattern) {
			  // E.g. a page value of 1500 with a summary quantity of 10 stores 15.
			  Measurements template = Program.database.getSummary(assetId);
			  if (template != null)
			    if (template.quantity != 0.0)
				  value /= template.quantity;
			  	else
			  	  return false;
			  else
			  	return false;	
			}

			// Without a last quote the previous price stays 0.
			double previousPrice = 0.0;
			// On a new day with a changed value, the previous value becomes the previous price. Otherwise
			// the stored previous price is carried over.
			if (lastQuote != null)
				if ((lastQuote.price != value) && (InvestUtils.daysBetween(lastQuote.date, systemDate) > 0))
					previousPrice = lastQuote.price;
				else
				  previousPrice = lastQuote.previousPrice;	

			px.assetId = assetId;
			px.date = systemDate;
			px.price = value;
			px.previousPrice = previousPrice;
			Program.database.saveQuote(px);
			retV = true;
		}

		return retV;
	}

	@Override
	public void appendReport(Cursor cursor, String localCurrency, StringBuilder report) {
		Date date = new Date();
		String content = null;
		String url = null;
		String lastUrl = null;
		String symbol = null;
		String name = null;
		Date expiration = null;
		boolean dailyUpdate = false;
		int id = 0;
		Timed lastQuote = null;
		boolean recorded = false;
		String message = "";

		if (cursor.moveToFirst()) {
			do {
				// only measures whose price is read from a web page
				if (cursor.getInt(cursor.getColumnIndexOrThrow("update_mode")) == 2) {
				  String urlPattern = cursor.getString(cursor.getColumnIndexOrThrow("price_url"));
				  String pricePattern = cursor.getString(cursor.getColumnIndexOrThrow("price_expr"));
				  if ((!AndroidUtils.isEmpty(urlPattern)) &&
					    (!AndroidUtils.isEmpty(pricePattern))) {
				    id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				  	symbol = cursor.getString(cursor.getColumnIndexOrThrow("symbol"));
				  	name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				  	expiration = CursorUtils.getDate(cursor, "expiration");
				  	dailyUpdate = CursorUtils.getBoolean(cursor, "daily_update");

				  	lastQuote = Program.database.getLatestQuote(id);

				  	// With daily_update set, a measure that already has a quote from today is
				  	// skipped. Without it, the measure is fetched on every run.
				  	if ((!dailyUpdate) || (lastQuote == null) ||
				  			(InvestUtils.daysBetween(lastQuote.date, date) != 0)) {
				  		// skip measures whose expiration date has passed
				  		if ((expiration == null) ||
				  				(InvestUtils.daysBetween(expiration, date) <= 0)) {
				  			// Symbol and name are inserted as raw text with no URL encoding, and a
				  			// null one becomes empty.
				  			url = urlPattern.replace("{symbol}", (symbol != null) ? symbol : "");
				  			url = url.replace("{name}", (name != null) ? name : "");
				  		
				  			try {
				  				// Consecutive rows with the same URL reuse the downloaded content.
				  				// Only adjacent rows benefit, so cursor order matters.
				  				if ((lastUrl == null) || 
				  						(!url.equals(lastUrl))) {
				  					content = fetchUrl(url);
				  				  lastUrl = url;
				  				}

				  				recorded = recordValue(id, symbol, name, expiration, 
				  						content, pricePattern, lastQuote);
				  				// false covers every sentinel, and also a {value} expression with
				  				// no summary or a zero quantity.
				  				message = recorded ? ": OK" : ": value not found";
				  				report.append(AndroidUtils.isEmpty(symbol) ? name : symbol)
				  				.append(message)
				  				.append("\n\n");
				  			}
				  			catch (Exception exc) {
				  				// Errors from fetching or recording are logged and reported for
				  				// that row, and the loop moves on. lastUrl is set only after a
				  				// successful fetch, so the next row with a failed URL requests it
				  				// again.
				  				Log.e("InvestControl", "Error extracting value: " + 
				  						exc.getMessage());
				  				report.append(AndroidUtils.isEmpty(symbol) ? name : symbol)
				  				.append(": ")
				  				.append(exc.getMessage())
				  				.append("\n\n");
				  			}
				  		}
				  	}
					}
				} 
			} while (cursor.moveToNext());
		}
	}	

	public static Matcher buildMatcher(String text, String pattern, String symbol,
			String name, String expiration) {

		// The expression is escaped first, then its placeholders are swapped for regex parts. An
		// expression that already has a backslash is not escaped.
		String expressionX = escapeRegex(pattern);
		// Any {price...} or {value...} token, options included, becomes a lazy capture. The text
		// after it bounds the capture, e.g. "Last: {price}<" captures up to the first '<'.
		expressionX = expressionX.replaceAll("\\{price(.*?)\\}", "(.+?)");
		expressionX = expressionX.replaceAll("\\{value(.*?)\\}", "(.+?)");
		// {any} skips as little text as possible, newlines included.
		expressionX = expressionX.replace("{any}", "[\\s\\S]+?");
		// Values are escaped so that dots or parentheses in a symbol match literally, and null
		// values are dropped.
		expressionX = expressionX.replace("{symbol}", (symbol != null) ?
				escapeRegex(symbol) : "");
		expressionX = expressionX.replace("{name}", (name != null) ?
				escapeRegex(name) : "");
		expressionX = expressionX.replace("{expiration}", (expiration != null) ?
				escapeRegex(expiration) : "");

		try {	
			Pattern p = Pattern.compile(expressionX, Pattern.CASE_INSENSITIVE);
			return p.matcher(text);
		}
		catch (PatternSyntaxException exc) {
			return null;
		}
	}	

	// Strings that already contain a backslash are taken as escaped
	public static String escapeRegex(String item) { 
		// Null and empty input are returned unchanged.
		if (AndroidUtils.isEmpty(item) || item.contains("\\"))
			return item;
		else {
			Matcher m = regexSpecials.matcher(item);
  		// $0 is the whole match, so "a.b" becomes a\.b.
  		return m.replaceAll("\\\\$0"); 
  	}
	}
}
