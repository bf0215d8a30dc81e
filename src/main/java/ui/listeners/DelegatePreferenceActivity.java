package ui.listeners;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity whose content view, menus, action bar and lifecycle are routed through
 * d.m_2, so setSupportActionBar can take a Toolbar.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
	public d.m_2 delegate;

	/**
	 * Created lazily on first use, which comes in onCreate before super.onCreate.
	 */
	private d.l getDelegate() {
		if (delegate == null) {
			delegate = new d.m_2(this, null, null, this);
		}

		return delegate;
	}

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		((d.m_2) getDelegate()).E();
	}

	@Override
	public final void addContentView(View contentView, ViewGroup.LayoutParams params) {
		getDelegate().a(contentView, params);
	}

	public final d.a_2 getSupportActionBar() {
		return getDelegate().f();
	}

	public final void setSupportActionBar(Toolbar toolbar) {
		getDelegate().t(toolbar);
	}

	@Override
	public final MenuInflater getMenuInflater() {
		return getDelegate().e();
	}

	@Override
	public final void invalidateOptionsMenu() {
		getDelegate().h();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().i(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// g and j run before super.onCreate. The order is kept.
		getDelegate().g();
		getDelegate().j();
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onDestroy() {
		// Super runs first, then the delegate's k.
		super.onDestroy();
		getDelegate().k();
	}

	@Override
	public final void onPostResume() {
		super.onPostResume();
		getDelegate().l();
	}

	@Override
	public final void onStop() {
		super.onStop();
		getDelegate().n();
	}

	@Override
	public final void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().v(title);
	}

	@Override
	public final void setContentView(int layoutResID) {
		// All setContentView variants go through the delegate rather than the framework window.
		getDelegate().q(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().r(view);
	}

	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().s(view, params);
	}
}
