package ui.listeners;

import android.view.Menu;

import com.talvenor.invest.R;

/**
 * Menu for extended set of editing actions
 */
public abstract class EditMenuBaseActivity extends DateEditActivity {

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		// Returning true displays the menu; final keeps every subclass on this menu.
		getMenuInflater().inflate(R.menu.edit_menu_extended, menu);
		return true;
	}
}
