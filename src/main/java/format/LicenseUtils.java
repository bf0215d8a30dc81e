/*
 * Helpers for a storage permission check, a license check, a purchase prompt and a text log that
 * is reset each day. checkLicense compares the signing certificates of the app with those of a
 * companion package named after it plus a .license suffix. On a match it marks the license active
 * and, subject to two timestamps in the default shared preferences, starts the intent that
 * AppDialogs builds; without a match it starts BillingActivity. Each launch here, including the
 * one from the purchase prompt, uses request code 11, so every result reaches the calling
 * activity's onActivityResult under that code.
 */
package format;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.talvenor.android.license.BillingActivity;
import com.talvenor.invest.R;
import com.talvenor.invest.ui.Program;

import app.ui.DialogUtils;
import licensing.AppDialogs;
import ui.listeners.NavigationDrawerActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public final class LicenseUtils {
	/**
	 * Returns true only when write-storage access is already granted (0 is the granted constant).
	 * Otherwise, when the context is an Activity, it asks for the permission; the user's answer
	 * arrives later in that activity's permission callback under requestId. In both of those cases
	 * it returns false at once.
	 */
	public static boolean checkStoragePermission(Context context, int requestId) {
		boolean has = PermissionChecker.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
		if (!has) {
			if ((context instanceof Activity)) {
				String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE" };
				ActivityCompat.requestPermissions((Activity)context, perms, requestId);
			}
			return false;
		}
		return has;
	}

	public static void checkLicense(NavigationDrawerActivity activity) {
		String ctx = activity.getPackageName();
		String licensePackage = ctx + ".license";
		boolean verifySigs = false;
		try {
			// An uninstalled companion package gives a non-match result rather than a match, and
			// any exception is treated the same way, so both cases fall through to the billing
			// branch.
			int sigMatch = activity.getPackageManager().checkSignatures(ctx, licensePackage);
			verifySigs = sigMatch == PackageManager.SIGNATURE_MATCH;
		} catch (Exception e) {
			verifySigs = false;
			Log.e(ctx, "LF: " + e.getMessage());
		}

		if (verifySigs) { // signatures match, license is authorized
			Program.isFirstLaunch = true;
			AppDialogs.setLicenseActive(activity, true);

			// check latency - wait at least 1 day since the first check
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			Calendar cal = Calendar.getInstance();
			long currentTime = cal.getTimeInMillis();
			// latency holds the time of the first matching check, and 0 means nothing is stored
			// yet. The first call only stores the time and leaves okToRun1 false, so nothing
			// launches on that run. For example, if the time was stored at noon, the next step can
			// run only from noon of the following day onward.
			long lastTime = prefs.getLong("latency", 0);
			boolean okToRun1 = false;
			if (lastTime==0){  // first time launch
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("latency", currentTime);
				editor.apply();
			} else {
				cal.setTimeInMillis(lastTime);
				cal.add(Calendar.DATE, 1);
				  okToRun1 = currentTime > cal.getTimeInMillis();
			}

			if(okToRun1){
				cal = Calendar.getInstance();
				currentTime = cal.getTimeInMillis();
				// A lag value of 0 allows the launch at once; any other value requires more than
				// three days to have passed since that stored time.
				lastTime = prefs.getLong("lag", 0);
				boolean okToRun2 = false;
				if (lastTime==0){
					 okToRun2 = true;
				} else {
					cal.setTimeInMillis(lastTime);
					cal.add(Calendar.DATE, 3);
					  okToRun2 = currentTime > cal.getTimeInMillis();
				}
				if(okToRun2){
					try{
						Intent intent = AppDialogs.buildIntent(activity);
						activity.startActivityForResult(intent, 11);
					} catch (ActivityNotFoundException e) {
						Program.isFirstLaunch = false;
						AppDialogs.setLicenseActive(activity, false);
					}
				}
			}
		} else {
			Intent intent = new Intent(activity, BillingActivity.class);
			intent.putExtra("licenseKey", "YOUR_BASE64_PUBLIC_KEY");
			intent.putExtra("productId", "invest.license");
			intent.putExtra("mode", 0);  // check license
			activity.startActivityForResult(intent, 11);
		}
	}

	/**
	 * Shows a dialog with buy text and continue and not-now buttons. Only continue acts: it starts
	 * BillingActivity in mode 1 with the same product id and request code 11 that checkLicense
	 * uses. The null argument gives the not-now button no listener.
	 */
	public static void showPurchaseDialog(final Activity activity) {
		DialogUtils.showDialogRes(activity, 0, R.string.buy_text,
				R.string.continu, R.string.not_now,
				new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						Intent intent = new Intent(activity, BillingActivity.class);
						intent.putExtra("licenseKey", "YOUR_BASE64_PUBLIC_KEY");
						intent.putExtra("productId", "invest.license");
						intent.putExtra("mode", 1);  // purchase license
						activity.startActivityForResult(intent, 11);
					}
				}, null);
	}

	/**
	 * Appends text to UpdateLog.txt in the app's private files directory, adding no newline. It
	 * first deletes the file unless the file was last modified today, so the log only ever holds
	 * the current day's entries. A missing file reports lastModified 0, which is not today, so
	 * delete is called and simply returns false. IO errors are printed and otherwise ignored.
	 */
	public static void appendUpdateLog(Context ctx, String text) {
		try {
			File dir = ctx.getFilesDir();
			File file = new File(dir, "UpdateLog.txt");
			if(!DateUtils.isToday(file.lastModified())) {
				file.delete();
			}
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			buf.write(text);
			buf.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}


}
