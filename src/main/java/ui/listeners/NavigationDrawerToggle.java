package ui.listeners;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talvenor.invest.R;

/**
 * The drawer toggle of the toolbar, described as open or closed.
 */
public final class NavigationDrawerToggle extends ActionBarDrawerToggle {
	public NavigationDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
		super(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
	}
}
