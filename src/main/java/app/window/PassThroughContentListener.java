package app.window;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;

/**
 * An OnReceiveContentViewBehavior that hands the incoming content back unchanged.
 */
public final class PassThroughContentListener implements OnReceiveContentViewBehavior {

    @Override
    public final ContentInfoCompat onReceiveContent(ContentInfoCompat payload) {
        // Nothing is consumed; the caller gets back the same payload object.
        return payload;
    }
}
