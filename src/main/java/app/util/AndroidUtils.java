/*
 * Static helpers for Android screens: filling spinners from a cursor and selecting by id, cleaning
 * number text before lenient parsing, formatting URLs and colors, launching view and share
 * intents, reading a stream to text, and replacing text inside a StringBuilder. The float and
 * double parsers go through normalizeNumber, and openPlayStore relies on openUri letting
 * ActivityNotFoundException through.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.ui.SpinnerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

public final class AndroidUtils {

	/**
	 * Scans positions in order and selects the first whose SpinnerItem value equals id, animating
	 * the change; with no match the selection is left as is. Every adapter item must be a
	 * SpinnerItem or the cast throws.
	 */
	public static void selectItemById(Spinner spinner, int id) {

		for (int i = 0; i < spinner.getCount(); i++) {
			if (((SpinnerItem) spinner.getItemAtPosition(i)).value == id) {
				spinner.setSelection(i, true);
				break;
			}
		}

	}

	public static String normalizeNumber(String value, char decimalPoint) {
		String normalized;
		if (decimalPoint == '\0') {
			normalized = value.replaceAll("[^\\d,\\.,-]", "");
			// While both ',' and '.' remain, the first of either is dropped as a grouping mark, so
			// the last kind left is the decimal separator: "1.234,56" becomes "1234,56" then
			// "1234.56", and "1,234.56" becomes "1234.56".
			while (normalized.contains(",") && normalized.contains(".")) {
				normalized = normalized.replaceFirst("[\\.,]", "");
			}
			decimalPoint = ',';
		} else {
			// Only the given separator survives, so with ',' the text "1.234,5" becomes "1234,5"
			// and then "1234.5".
			normalized = value.replaceAll("[^\\d\\-\\" + decimalPoint + "]", "");
			if (decimalPoint == '.') {
				return normalized;
			}
		}
		return normalized.replace(decimalPoint, '.');
	}

	public static String ensureHttp(String url) {
		// Null or empty input comes back unchanged.
		if (!isEmpty(url)) {
			if (url.contains("//")) {
				url = url.replaceAll("(?i)http", "http");
			} else {
				url = "http://" + url;
			}
		}
		return url;
	}

	public static String colorToHex(int colorRsId, Resources r) {

		final String hexColor = Integer.toHexString(r.getColor(colorRsId));
		// A color with nonzero alpha gives eight hex digits, and the first two (alpha) are
		// dropped: 0xFF336699 gives "#336699".
		return "#" + (hexColor.length() > 6 ? hexColor.substring(2) : hexColor);

	}

	public static String getExternalFilesDir(Context context) {
		final File rootDir = Environment.getExternalStorageDirectory();
		// Null tells the caller that external storage cannot be written.
		if (!rootDir.canWrite()) {
			return null;
		}
		final String dir = rootDir + "/Android/data/" + context.getPackageName() + "/files";
		final File f = new File(dir);
		if (!f.exists()) {
			// The mkdirs result is not checked, and the path is returned either way.
			f.mkdirs();
		}
		return dir;
	}

	public static String randomColorHex() {
		final Random rand = new Random();
		// Color.rgb sets alpha to 0xFF, so there are always eight digits and substring(2) leaves
		// RRGGBB; nextInt(255) keeps each channel in 0..254.
		final String hexColor = Integer.toHexString(Color.rgb(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255)));
		return "#" + hexColor.substring(2);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isOneOf(String value, String... strings) {
		return Arrays.asList(strings).contains(value);
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static void fillSpinner(Context context, Spinner spinner, Cursor cursor, String valueColumn, String[] miscItems) {
		final ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Extra labels come first, with ids -1, -2 and so on in order.
		int id = -1;

		for (String s : miscItems) {
			adapter.add(new SpinnerItem(id, s));
			id--;
		}

		// Reads from the cursor's current position onward and leaves the cursor open for the
		// caller.
		while (cursor.moveToNext()) {
			final String v = cursor.getString(cursor.getColumnIndex(valueColumn));
			final int i = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			adapter.add(new SpinnerItem(i, v));
		}

		spinner.setAdapter(adapter);
	}

	public static void openPlayStore(Context activity, String packageId) {
		try {
			openUri(activity, "market://details?id=" + packageId);
		} catch (ActivityNotFoundException e) {
			// Reached when no app handles the market scheme.
			openUri(activity, "http://play.google.com/store/apps/details?id=" + packageId);
		}
	}

	public static void openUri(Context activity, String uri) {
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		activity.startActivity(i);
	}

	/**
	 * Copies the stream in 1024-byte chunks and always closes it; a read error is swallowed, and
	 * the bytes read so far are decoded with the platform default charset.
	 */
	public static String readStream(InputStream in) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		int i;
		try {
			while ((i = in.read(buffer)) != -1) {
				out.write(buffer, 0, i);
			}
			out.close();
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return out.toString();
	}

	public static void replaceFirst(StringBuilder o, String old, String value) {
		final int i = o.indexOf(old);
		if (i != -1) {
			o.replace(i, i + old.length(), value);
		}
	}

	public static void replaceAll(StringBuilder o, String old, String value) {
		int i = o.indexOf(old);
		while (i != -1) {
			o.replace(i, i + old.length(), value);
			// continue after the inserted text so a value containing old is not matched again
			i = o.indexOf(old, i + value.length());
		}
	}

	public static void share(Context context, String attachment, String mime, String subject) {
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		if (subject != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (attachment != null) {
			// The attachment is a file path, sent as a file Uri.
			final Uri uri = Uri.fromFile(new File(attachment));
			if (uri != null) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}

		shareIntent.setType(mime);

		context.startActivity(Intent.createChooser(shareIntent, "Share"));
	}

	public static double toDoubleOrZero(String s) {
		try {
			// Any failure, including null or text with no digits, gives zero; "1.234,5" parses as
			// 1234.5.
			return Double.parseDouble(normalizeNumber(s, '\0'));
		} catch (Exception e) {
			return 0D;
		}
	}

	public static float toFloatOrZero(String s) {
		try {
			return Float.parseFloat(normalizeNumber(s, '\0'));
		} catch (Exception e) {
			return 0F;
		}
	}

	public static int toIntOrZero(String s) {
		try {
			// There is no normalization here, so "1,000" gives 0.
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

}
