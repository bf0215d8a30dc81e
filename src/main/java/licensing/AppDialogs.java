package licensing;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Licence helper: stores the licence state in "lflag" and builds the intent of the licence key
 * app's verification screen.
 */
public final class AppDialogs {

	public static void setLicenseActive(Activity activity, boolean active) {
		PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
				.putBoolean("lflag", active).apply();
	}

	public static Intent buildIntent(Activity activity) {
		return new Intent(Intent.ACTION_MAIN).setPackage(activity.getPackageName() + ".license");
	}

	/**
	 * Called when the billing or key app answers that the licence is owned.
	 */
	public static void handleResult(Activity activity, boolean revoked) {
		setLicenseActive(activity, !revoked);
	}
}
