package app.window;

import android.view.Window;

/**
 * Base of the controllers that change how a window's system bars look.
 */
public abstract class WindowControllerBase {
    public final Window window;

    public WindowControllerBase(Window window) {
        this.window = window;
    }

    public abstract void setLightNavigationBar(boolean isLight);
}
