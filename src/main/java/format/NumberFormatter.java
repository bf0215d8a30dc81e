/*
 * Formats money, prices, quantities, percentages and dates through static NumberFormat fields and
 * flags that configure sets. configure must run before formatAmount, formatNumber or pickFormat,
 * because until then the format fields are null. formatAmount either abbreviates large values with
 * a B, M or K suffix or picks a format by type code through pickFormat, and then may prefix a
 * currency symbol. formatDate builds a date pattern from the stored day-month order, a style code
 * and whether the year can be left out.
 */
package format;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

import app.util.AndroidUtils;

public final class NumberFormatter {

	/**
	 * A nationality of 1 forces comma grouping and dot decimals, 2 forces dot grouping and comma
	 * decimals, and any other value uses the default locale's symbols. The same symbols object is
	 * applied to all four formats. isAbbr and roundThousands are stored only when the money format
	 * is a DecimalFormat; otherwise the earlier flag values stay in place.
	 */
	public static void configure(Context ctx, int nationality, boolean isAbbr, boolean roundThousands) {
		NumberFormatter.moneyFormat = NumberFormat.getInstance();
		NumberFormatter.moneyFormat.setMinimumFractionDigits(2);
		NumberFormatter.moneyFormat.setMaximumFractionDigits(2);
		NumberFormatter.priceFormat = NumberFormat.getInstance();
		NumberFormatter.priceFormat.setMinimumFractionDigits(2);
		NumberFormatter.priceFormat.setMaximumFractionDigits(4);
		// Quantity and short formats have no minimum fraction digits, so trailing zeros are
		// dropped: 2.5 prints as 2.5 rather than 2.5000.
		NumberFormatter.quantityFormat = NumberFormat.getNumberInstance();
		NumberFormatter.quantityFormat.setMaximumFractionDigits(4);
		NumberFormatter.shortFormat = NumberFormat.getNumberInstance();
		NumberFormatter.shortFormat.setMaximumFractionDigits(1);

        if (NumberFormatter.moneyFormat instanceof DecimalFormat) {
            // getDecimalFormatSymbols returns a copy, so the changes made to it take effect only
            // once the symbols are set back on each format below.
            DecimalFormatSymbols symbols = ((DecimalFormat)NumberFormatter.moneyFormat).getDecimalFormatSymbols();
            if (nationality == 1) {
                symbols.setGroupingSeparator(',');
                symbols.setDecimalSeparator('.');
            }
            else if (nationality == 2) {
                symbols.setGroupingSeparator('.');
                symbols.setDecimalSeparator(',');
            } else {
                symbols=new DecimalFormatSymbols();
            }

            ((DecimalFormat)NumberFormatter.moneyFormat).setDecimalFormatSymbols(symbols);
            ((DecimalFormat)NumberFormatter.priceFormat).setDecimalFormatSymbols(symbols);
            ((DecimalFormat)NumberFormatter.quantityFormat).setDecimalFormatSymbols(symbols);
            ((DecimalFormat)NumberFormatter.shortFormat).setDecimalFormatSymbols(symbols);

            NumberFormatter.abbreviate = isAbbr;
            NumberFormatter.roundThousands = roundThousands;
        }

		// dateOrder ends up 0 only when the device's date order starts with the day; month-first
		// and year-first orders both leave it at 1.
		short order = 1;
		try {
			char[] orders = DateFormat.getDateFormatOrder(ctx);
			if (orders[0] == 'd') {
				order = 0;
			}
		} catch (Exception e) {
			// ignore errors, just assume month-first order
		}
		NumberFormatter.dateOrder = order;


	}

    /**
     * Thresholds are checked from largest down, and against the absolute value, so each value gets
     * exactly one suffix. With abbreviate on, 2500000 gives 2.5M and -1500 gives -1.5K. Without
     * abbreviation, type 0 with roundThousands on and an amount of at least 1000 drops the
     * decimals and switches to the quantity format: 1234.56 prints as 1,234 with comma grouping.
     * Negative amounts are never rounded this way. Type 4 appends a percent sign.
     */
    public static String formatAmount(double amount, int fmtType, String symbol) {
        String res;
        double absAmount = Math.abs(amount);
        if (absAmount >= 1000000000.0D && NumberFormatter.abbreviate) {
            res = NumberFormatter.shortFormat.format(amount / 1.0E9) + "B";
        } else if (absAmount >= 1000000.0D && NumberFormatter.abbreviate) {
            res = NumberFormatter.shortFormat.format(amount / 1000000) + "M";
        } else if (absAmount >= 1000D && NumberFormatter.abbreviate) {
            res = NumberFormatter.shortFormat.format(amount / 1000) + "K";
        } else {
            if (fmtType == 0 && NumberFormatter.roundThousands && amount >= 1000.0D) {
                fmtType = 1;
                amount = (int)amount;
            }

            res = pickFormat(fmtType).format(amount);
            if (fmtType == 4) {
                res = res + "%";
            }
        }

        // symbol is first treated as an ISO currency code. If Currency knows the code, its symbol
        // for the default locale replaces it, so USD in a US locale gives $ 12.00. An unknown
        // code, or an empty symbol, leaves the text as given. Either way a space separates the
        // symbol from the number.
        if(symbol!=null){
            String s = null;
            try{
                Currency cu = Currency.getInstance(symbol);
                s = cu.getSymbol();
            } catch(Exception e){}
            if(!AndroidUtils.isEmpty(s)) symbol = s;
            res = symbol + " " + res;

        }
        return res;
    }

	/**
	 * Returns an empty string for a null date. The year is left out only when includeYear is true
	 * and the date falls in the current year. With dateOrder 0 and the default style, such a date
	 * uses the pattern d MMM; other dates use d MMM, yyyy.
	 */
	public static String formatDate(Context ctx, Date d, int fmt, boolean includeYear) {
		String res = "";
		if (d == null) {
			return res;
		} else {
			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			cal.setTime(d);
			boolean sameYear = cal.get(Calendar.YEAR) == currentYear;

			try {
				switch (fmt) {
					case 1:  // day of week and date
						res = DateFormat.format(NumberFormatter.dateOrder == 0 ? (sameYear && includeYear ? "EEE, d MMM" : "EEE, d MMM, yyyy") : (sameYear && includeYear ? "EEE, MMM d" : "EEE, MMM d, yyyy"), cal).toString();
						break;
					case 2:  // time only
						String fmtTime = DateFormat.getTimeFormat(ctx).format(d);
						// Only a time text ending in 00:00, which a 24-hour format gives for
						// midnight, is dropped. A 12-hour midnight ends with its day-period
						// marker, so it is kept.
						if (!fmtTime.endsWith("00:00")){
							res = fmtTime;
						}
						break;
					case 3:  // date and time
						res = (NumberFormatter.dateOrder == 0 ? (sameYear && includeYear ? "d MMM" : "d MMM, yyyy") : (sameYear && includeYear ? "MMM d" : "MMM d, yyyy")) + "";
						res = DateFormat.format(res, cal).toString();
						String strTime = DateFormat.getTimeFormat(ctx).format(d);
						if (!strTime.endsWith("00:00")) res = res + ", " + strTime;
						break;
					case 4:  // day of week, date and time
						res = (NumberFormatter.dateOrder == 0 ? (sameYear && includeYear ? "EEE, d MMM" : "EEE, d MMM, yyyy") : (sameYear && includeYear ? "EEE, MMM d" : "EEE, MMM d, yyyy")) + "";
						String strFmt = res;
						res = DateFormat.format(strFmt, cal).toString();
						String strTime1 = DateFormat.getTimeFormat(ctx).format(d);
						if (!strTime1.endsWith("00:00")) res = res + ", " + strTime1;
						break;
					case 5:  // month and year
						res = (sameYear && includeYear ? "MMM" : "MMM, yyyy") + "";
						res =  DateFormat.format(res, cal).toString();
						break;
					default:  // date only
						res =  DateFormat.format(NumberFormatter.dateOrder == 0 ? (sameYear && includeYear ? "d MMM" : "d MMM, yyyy") : (sameYear && includeYear ? "MMM d" : "MMM d, yyyy"), cal).toString();
						break;
				}
			} catch (Exception e) {
				// On any formatting error this falls back to a month-first pattern with a
				// two-digit day, ignoring dateOrder.
				res = DateFormat.format(sameYear && includeYear ? "MMM dd" : "MMM dd, yyyy", cal).toString();
			}

			return res;
		}
	}


	/**
	 * Same as formatAmount with no currency prefix, so abbreviation and roundThousands still
	 * apply.
	 */
	public static String formatNumber(double value, int fmtType) {
        return formatAmount(value, fmtType, null);
    }

	/**
	 * Builds a fresh default-locale format with grouping off, ignoring the separators set by
	 * configure. For example, precision 2 turns 1234.567 into 1234.57.
	 */
	public static String formatPlain(double value, int precision) {
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(precision);
		format.setGroupingUsed(false);
		return format.format(value);
	}

	/**
	 * Codes 2 and 3 share the price format, codes 4 and 5 share the short format, and code 0 and
	 * any unknown code use the money format.
	 */
	public static NumberFormat pickFormat(int fmtType) {
		NumberFormat format;
		switch(fmtType) {
			case 0:
                format = moneyFormat;
				break;
            case 1:
                format = quantityFormat;
				break;
            case 2:
                format = priceFormat;
				break;
            case 3:
                format = priceFormat;
				break;
            case 4:
            case 5:
                format = shortFormat;
                break;
            default:
                format = moneyFormat;
		}
		return format;
	}

    public static NumberFormat moneyFormat;

    public static NumberFormat priceFormat;

    public static NumberFormat quantityFormat;

    public static NumberFormat shortFormat;
	public static short dateOrder;
	public static boolean abbreviate;
	public static boolean roundThousands;
}
