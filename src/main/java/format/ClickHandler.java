/*
 * Click listener whose onClick ignores the clicked view and does nothing.
 */
package format;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
    }

}
