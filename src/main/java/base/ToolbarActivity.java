package base;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base for full-screen activities whose layout holds its own Toolbar.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

	protected void setupToolbar(View toolbarView) {
		setSupportActionBar((Toolbar) toolbarView);
	}

	protected ActionBar actionBar() {
		return getSupportActionBar();
	}
}
