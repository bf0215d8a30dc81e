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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.AlertActivity;
import com.talvenor.invest.ui.BrowserActivity;
import com.talvenor.invest.ui.EventActivity;
import com.talvenor.invest.ui.MainActivity;
import com.talvenor.invest.ui.NewsActivity;
import com.talvenor.invest.ui.PortDetailsActivity;
import com.talvenor.invest.ui.PortfolioActivity;
import com.talvenor.invest.ui.PreferencesActivity;
import com.talvenor.invest.ui.SimulationActivity;
import com.talvenor.invest.ui.TransactionActivity;
import com.talvenor.invest.ui.Program;
import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;
import java.util.Date;

import app.ui.ActivityNavigator;
import licensing.AppDialogs;
import format.LicenseUtils;

/**
 * Base for drawer screens. Subclasses place their content with inflateStubLayout after this
 * onCreate has set the drawer layout.
 */
public abstract class NavigationDrawerActivity extends AppCompatActivity {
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
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		
		navigationView = (NavigationView) findViewById(R.id.navigationView);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			       @Override
			       public boolean onNavigationItemSelected(MenuItem menuItem) {
			              NavigationDrawerActivity.checkedMenuId = menuItem.getItemId();
			              drawerLayout.closeDrawers();
			              openScreen(menuItem.getItemId());

			              return true;
			       }
			});

		ActionBarDrawerToggle toggle = new NavigationDrawerToggle(this, drawerLayout, toolbar);
		drawerLayout.addDrawerListener(toggle);

		// sync the toggle indicator with the current state of the start drawer
		toggle.syncState();

		Program.isFirstLaunch = Program.prefs.getBoolean("lflag", false);
		navigationView.getMenu().findItem(R.id.menBuy).setVisible(!Program.isFirstLaunch);
		
		// Only created here. Registration happens in onResume and removal in onPause, so the two
		// stay paired.
		receiver = new PurchaseUpdateReceiver();
	}

	/**
	 * Starts the screen of a drawer item; menBuy offers the licence purchase.
	 */
	public final void openScreen(int menuId) {
		Class<?> screen;
		switch (menuId) {
		case R.id.menPosition: screen = MainActivity.class; break;
		case R.id.menTransactions: screen = TransactionActivity.class; break;
		case R.id.menPortfolios: screen = PortfolioActivity.class; break;
		case R.id.menReports: screen = PortDetailsActivity.class; break;
		case R.id.menAlerts: screen = AlertActivity.class; break;
		case R.id.menEvents: screen = EventActivity.class; break;
		case R.id.menNews: screen = NewsActivity.class; break;
		case R.id.menSimulation: screen = SimulationActivity.class; break;
		case R.id.menCapture: screen = BrowserActivity.class; break;
		case R.id.menSettings: screen = PreferencesActivity.class; break;
		case R.id.menBuy: LicenseUtils.showPurchaseDialog(this); return;
		default: return;
		}
		if (!screen.isInstance(this)) {
			startActivity(new Intent(this, screen));
		}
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
			getSupportActionBar().setDisplayShowTitleEnabled(false);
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
