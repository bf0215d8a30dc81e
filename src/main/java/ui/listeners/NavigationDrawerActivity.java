package ui.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.MainActivity;
import com.talvenor.invest.ui.Program;
import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;
import java.util.Date;

import app.ui.ActivityNavigator;
import dialogs.AppDialogs;
import format.LicenseUtils;

/**
 * Base for drawer screens. Subclasses place their content with inflateStubLayout after this
 * onCreate has set the drawer layout.
 */
public abstract class NavigationDrawerActivity extends d.j_2 {
	/**
	 * Static, so the item chosen on one drawer screen is the one checked when the next drawer
	 * screen resumes.
	 */
	public static int checkedMenuId;

	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public PurchaseUpdateReceiver receiver;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 1 is passed to AppDialogs.handleResult. Result 0 stores the current time in
		// millis under "lag".
		if (requestCode == 11) {
			if (resultCode == 1) {
				AppDialogs.handleResult(this, false);
			}
			else if (resultCode == 0) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putLong("lag", new Date().getTime());
				editor.apply();
			}
			
			// Read "lflag" again so isUpdating and the menBuy visibility below follow the stored
			// value after this result.
			Program.isFirstLaunch = Program.prefs.getBoolean("lflag", false);
			if (Program.isFirstLaunch) {
				Program.isUpdating = false;
			}
			else {
				Calendar calendar = Calendar.getInstance();
				long today = calendar.getTimeInMillis();
				String installation = Program.database.getSetting("ID", null);

				// With no "ID" yet, today's millis are stored, so the 20-day window starts now.
				if (installation == null) {
					Program.database.putSetting("ID", "" + today);
					Program.isUpdating = false;
				}
				else {
					// Long.parseLong throws NumberFormatException if "ID" holds non-numeric text.
					// Example: with ID stored on day 0, isUpdating is false through day 19 and
					// true once stored + 20 days <= now.
					calendar.setTimeInMillis(Long.parseLong(installation));
					calendar.add(Calendar.DATE, 20);

					Program.isUpdating = !(calendar.getTimeInMillis() > today);
				}
			}
			
			navigationView.getMenu().findItem(R.id.menBuy).setVisible(!Program.isFirstLaunch);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigation_drawer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		v(toolbar);
		u().m(true);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		
		navigationView = (NavigationView) findViewById(R.id.navigationView);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			       @Override
			       public boolean onNavigationItemSelected(MenuItem menuItem) {
			              NavigationDrawerActivity.checkedMenuId = menuItem.getItemId();

			              return true;
			       }
			});

		d.c toggle = new NavigationDrawerToggle(this, drawerLayout, toolbar);
		drawerLayout.setDrawerListener(toggle);

		// sync the toggle indicator with the current state of the start drawer
		DrawerLayout toggleLayout = toggle.b;
		// Progress is 1.0 when the start drawer is open and 0.0 when it is closed or absent. The
		// description g is used when open and f when closed.
		View startDrawer = toggleLayout.d(Gravity.START);
		toggle.e((startDrawer != null ? DrawerLayout.m(startDrawer) : false) ? 1.0F : 0.0F);
		View drawerView = toggleLayout.d(Gravity.START);
		int descriptionRes = (drawerView != null ? DrawerLayout.m(drawerView) : false) ? toggle.g : toggle.f;
		boolean warned = toggle.h;
		d.c.a_2 toggleDelegate = toggle.a;
		// h is set after the first warning, so this is logged at most once per toggle.
		if (!warned && !toggleDelegate.a()) {
			Log.w("ActionBarDrawerToggle",
					"DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
			toggle.h = true;
		}
		toggleDelegate.b(toggle.c_3, descriptionRes);

		Program.isFirstLaunch = Program.prefs.getBoolean("lflag", false);
		navigationView.getMenu().findItem(R.id.menBuy).setVisible(!Program.isFirstLaunch);
		
		// Only created here. Registration happens in onResume and removal in onPause, so the two
		// stay paired.
		receiver = new PurchaseUpdateReceiver();
	}

	@Override
	public void onBackPressed() {
		ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Must pair with registerReceiver in onResume. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (this instanceof MainActivity) {
			checkedMenuId = R.id.menPosition;
		}
		// findItem returns null when the id is not in this menu, e.g. 0 before any item was
		// chosen.
		if (navigationView.getMenu().findItem(checkedMenuId) != null) {
			navigationView.getMenu().findItem(checkedMenuId).setChecked(true);
		}

		IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(receiver, filter);
	}

	/**
	 * Call at most once per activity. After inflation the stub leaves the hierarchy, so a second
	 * findViewById(R.id.content) returns null. When hasBackButton is false, spPortfolio is hidden.
	 */
	public final void inflateStubLayout(int resourceId, boolean hasBackButton) {
		ViewStub stub = (ViewStub) findViewById(R.id.content);
		stub.setLayoutResource(resourceId);
		stub.inflate();
		
		if (hasBackButton) {
			u().n(false);
		}
		else {
			findViewById(R.id.spPortfolio).setVisibility(View.GONE);
		}
	}

	/**
	  * The {@code BroadcastReceiver} that tracks the changes in purchases.
	  * It receives the billing purchase update broadcasts.<br>
	  * The only action it performs is to call checkLicense in LicenseUtils.
	  * @see LicenseUtils#checkLicense
	  */
	public final class PurchaseUpdateReceiver extends BroadcastReceiver  {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Every purchase update broadcast runs a license check against this activity.
			LicenseUtils.checkLicense(NavigationDrawerActivity.this);
		}
	}
}
