package ui.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pragmatouch.calculator.CalcActivity;
import com.talvenor.invest.ui.AssetDetailsActivity;

/**
 * Opens the calculator on the field's text. Request 12 writes its result back into the field.
 */
public final class CalcClickListener implements View.OnClickListener {
	public final AssetDetailsActivity activity;
	public final EditText editText;

	public CalcClickListener(AssetDetailsActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(activity, CalcActivity.class);
		intent.putExtra("value", editText.getText().toString());
		activity.startActivityForResult(intent, 12);
	}
}
