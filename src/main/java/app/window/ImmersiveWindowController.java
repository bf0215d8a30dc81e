package app.window;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window controller that switches the navigation bar between the light
 * appearance and the default one.
 */
public final class ImmersiveWindowController extends WindowControllerBase {

    /**
     * Turns the light navigation bar appearance on or off.
     */
    @Override
    public final void setLightNavigationBar(boolean isLight) {
        // The light navigation bar is honored only when the window draws its own system bar
        // backgrounds, so translucency is cleared and background drawing is turned on first.
        final Window window = this.window;

        if (isLight) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            final View decorView = window.getDecorView();

            // OR keeps every other system UI bit already set, so only the light navigation bit
            // changes.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        } else {
            final View decorView = window.getDecorView();

            // Only that bit is cleared; the window flags set in the other branch stay as they are.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    public ImmersiveWindowController(Window window) {
        super(window);
    }
}
