/*
 * Fills remainderField with 100 minus the values of the five percent fields.
 */
package ui.listeners;

import android.view.View;
import android.widget.EditText;

import app.util.AndroidUtils;

public final class RemainingPercentFocusListener implements View.OnFocusChangeListener {
	public final EditText percentField1;
	public final EditText percentField2;
	public final EditText percentField3;
	public final EditText percentField4;
	public final EditText percentField5;
	public final EditText remainderField;

	/**
	 * hasFocus is ignored, so the remainder is refreshed both when a watched field gains focus and
	 * when it loses it.
	 */
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		// Each field goes through AndroidUtils.toIntOrZero, and the result is not clamped. 30, 20,
		// 10, 15 and 5 give 20, while 60, 50, 0, 0 and 0 give -10.
		int remainingPercent = 100;
		
		remainingPercent -= AndroidUtils.toIntOrZero(percentField1.getText().toString());
		remainingPercent -= AndroidUtils.toIntOrZero(percentField2.getText().toString());
		remainingPercent -= AndroidUtils.toIntOrZero(percentField3.getText().toString());
		remainingPercent -= AndroidUtils.toIntOrZero(percentField4.getText().toString());
		remainingPercent -= AndroidUtils.toIntOrZero(percentField5.getText().toString());
		
		remainderField.setText(remainingPercent + "");
	}

	public RemainingPercentFocusListener(EditText percentField1, EditText percentField2, EditText percentField3, EditText percentField4, EditText percentField5, EditText remainderField) {
		this.percentField1 = percentField1;
		this.percentField2 = percentField2;
		this.percentField3 = percentField3;
		this.percentField4 = percentField4;
		this.percentField5 = percentField5;
		this.remainderField = remainderField;
	}
}
