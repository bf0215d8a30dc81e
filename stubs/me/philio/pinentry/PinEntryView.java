/*
 * Stand-in for the PIN entry view, which no registry serves: a centred numeric password field that
 * takes at most four digits.
 */
package me.philio.pinentry;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class PinEntryView extends EditText {

    public PinEntryView(Context context) {
        this(context, null);
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        setGravity(Gravity.CENTER);
    }
}
