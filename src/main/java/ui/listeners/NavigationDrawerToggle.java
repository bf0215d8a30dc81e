package ui.listeners;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * a() sets progress 1.0 and d() sets 0.0. Descriptions g and f are applied only while e is true.
 */
public final class NavigationDrawerToggle extends d.c {
	@Override
	public final void a() {
		e(1.0F);
		if (e) {
			a.d(g);
		}
	}

	@Override
	public final void d() {
		e(0.0F);
		if (e) {
			a.d(f);
		}
	}

	public NavigationDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
		super(activity, drawerLayout, toolbar);
	}
}
