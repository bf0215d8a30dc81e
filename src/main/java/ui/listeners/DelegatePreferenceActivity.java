/*
 * Sends the content, menu, action bar, title and lifecycle calls of a preference screen to one
 * lazily created delegate. Each lifecycle hook runs the platform's step first and the delegate's
 * after, except onCreate, where the delegate goes first.
 */
package ui.listeners;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity whose content view, menus, action bar and lifecycle are routed through
 * AppCompatDelegate, so setSupportActionBar can take a Toolbar.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
	/**
	 * getDelegate creates this on first use, which is the installViewFactory call in onCreate, and
	 * it is kept for the activity's lifetime. It is created with a null callback.
	 */
	public AppCompatDelegate delegate;

	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}

		return delegate;
	}

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public final void addContentView(View contentView, ViewGroup.LayoutParams params) {
		// Super is never called for content, so every view goes through the delegate.
		getDelegate().addContentView(contentView, params);
	}

	public final ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public final void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public final MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public final void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view factory and the delegate's onCreate run before super.onCreate. The order is kept.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onDestroy() {
		// Super runs first, then the delegate's onDestroy.
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public final void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	public final void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	public final void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// The delegate's title feeds the support action bar, so each title change is passed on.
		getDelegate().setTitle(title);
	}

	@Override
	public final void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		// Unlike the other two overloads, this one is not final, so subclasses can replace it.
		getDelegate().setContentView(view);
	}

	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
}
