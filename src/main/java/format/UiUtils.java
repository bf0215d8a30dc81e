/*
 * UI helpers: a two-step date-range picker that writes its result into a TransactionActivity,
 * lookups from integer codes to icon and label resources, a process-wide language switch and a
 * tinted bitmap loader. The picker callback casts its Host to TransactionActivity, so the host
 * passed in must be one. On a valid range the callback sets the activity's period to 4, refreshes
 * it and rebuilds its options menu.
 */
package format;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.TransactionActivity;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class UiUtils {

    /**
     * Opens a calendar picker preset to startDate, or to today when startDate is null. With step 1
     * the chosen day becomes the activity's startDate and a second picker opens, preset to the
     * current endDate. Any other step stores endDate; if that comes before startDate, a toast is
     * shown and both dates are cleared, dropping the range.
     */
    public static void showDatePicker(FragmentActivity fragmentActivity, final Host hostActivity, final int step, final Date startDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate == null ? new Date() : startDate);

        CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment();
        cdp.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {

            @Override
            public final void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                // The cast throws ClassCastException if the host is not a TransactionActivity. The
                // second step passes this activity as both the FragmentActivity and the Host.
                TransactionActivity activity = ((TransactionActivity) hostActivity);
                Calendar myCalendar = Calendar.getInstance();
                // set changes only year, month and day, so each stored date keeps the hour, minute
                // and second at which it was picked. Month values are used as Calendar months both
                // here and in setPreselectedDate below.
                myCalendar.set(year, monthOfYear, dayOfMonth);
                if (step == 1) {  // FROM
                    activity.startDate = myCalendar.getTime();
                    UiUtils.showDatePicker(activity, activity, 2, activity.endDate);
                } else {
                    activity.endDate = myCalendar.getTime();
                    // Both dates carry the time they were picked, so picking the same day twice
                    // passes this check, because the end was picked later.
                    if (activity.endDate.before(activity.startDate)) {
                        Toast toast = Toast.makeText(activity, R.string.end_date_greater_start_date, Toast.LENGTH_LONG);
                        toast.show();
                        activity.startDate = null;
                        activity.endDate = null;
                    } else {
                        // custom date range
                        activity.period = 4;
                        activity.refresh(true);
                        activity.invalidateOptionsMenu();
                    }
                }
            }
        });

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        cdp.setPreselectedDate(year, month, day);

        cdp.show(fragmentActivity.getSupportFragmentManager(), null);
    }

    /**
     * Codes 0 to 8 map to their own icons; any other code gets the pine-tree icon.
     */
    public static int getIconRes(int code){
        switch(code){
            case 0: return R.drawable.ic_chart_line_black_48dp;
            case 1: return R.drawable.ic_chart_pie_black_48dp;
            case 2: return R.drawable.ic_file_document_black_48dp;
            case 3: return R.drawable.ic_cash_black_48dp;
            case 4: return R.drawable.ic_chart_areaspline_black_48dp;
            case 5: return R.drawable.ic_currency_usd_circle_black_48dp;
            case 6: return R.drawable.ic_bullseye_black_48dp;
            case 7: return R.drawable.ic_home_black_48dp;
            case 8: return R.drawable.ic_account_switch_black_48dp;
            default: return R.drawable.ic_pine_tree_black_48dp;
        }
    }


    /**
     * Codes 0 and 1 read as loan and payment when acctType is 8, and as buy and sell otherwise.
     * Any code outside 0 to 8 returns 0, which is not a valid resource id, so callers must check
     * the result before using it.
     */
    public static int getLabelRes(int code, int acctType){
        int id = 0;
        switch(code){
            case 0: {
                id = acctType == 8 ? R.string.loan : R.string.buy;
                break;
            }
            case 1: {
                id = acctType == 8 ? R.string.payment : R.string.sell;
                break;
            }
            case 2: {
                id = R.string.adjust_pos;
                break;
            }
            case 3: {
                id = R.string.adjust_neg;
                break;
            }
            case 4: {
                id = R.string.dividends_interest;
                break;
            }
            case 5: {
                id = R.string.fee_tax;
                break;}
            case 6: {
                id = R.string.deposit;
                break;
            }
            case 7: {
                id = R.string.withdrawal;
                break;
            }
            case 8: {
                id = R.string.split;
                break;
            }
        }
        return id;
    }

    /**
     * A null lang or the value auto leaves the current language unchanged. Otherwise both the
     * default Locale and the application resources' configuration are switched to the new locale.
     * Any error is logged and ignored.
     */
    public static void setLanguage(Context ctx, String lang) {
        try {
            if (lang != null && !"auto".equals(lang)) {
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                ctx.getApplicationContext().getResources().updateConfiguration(config, null);
            }
        } catch (Exception e) {
            Log.e("InvestControl", "Error setting language to " + lang);
        }
    }

    /**
     * Decodes the resource, copies it into a mutable ARGB_8888 bitmap and draws the source over
     * the copy through a LightingColorFilter. The filter multiplies by white and adds color, so
     * each channel becomes the original value plus color's channel, clamped at 255. Black pixels
     * therefore take on color and white stays white: with color 0xFF336699, black becomes
     * 0x336699.
     */
    public static Bitmap tintBitmap(Context ctx, int res, int color) {
        Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), res);
        Bitmap dm = src.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(0xFFFFFFFF, color);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(dm);
        canvas.drawBitmap(src, 0, 0, paint);
        return dm;
    }

    /**
     * Interface with no methods. showDatePicker accepts it, but the callback needs it to be a
     * TransactionActivity at run time.
     */
    public interface Host {
    }

}
