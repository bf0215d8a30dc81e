package ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.util.AndroidUtils;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.EditAssetActivity;

/*
 * Composition editor dialog listener
 */
public final class CompositionSaveListener implements DialogInterface.OnClickListener {

	public final EditText firstPercent;
	public final EditText secondPercent;
	public final EditText thirdPercent;
	public final EditText fourthPercent;
	public final EditText fifthPercent;

	public final EditAssetActivity activity;

	public CompositionSaveListener(final EditAssetActivity activity, final EditText firstPercent,
			final EditText secondPercent, final EditText thirdPercent, final EditText fourthPercent,
			final EditText fifthPercent) {
		this.activity = activity;
		this.firstPercent = firstPercent;
		this.secondPercent = secondPercent;
		this.thirdPercent = thirdPercent;
		this.fourthPercent = fourthPercent;
		this.fifthPercent = fifthPercent;
	}

	@Override
	public final void onClick(final DialogInterface dlg, final int which) {
		// All five values are stored before the check, so a rejected total still leaves them in
		// activity.composition.
		activity.composition.a = AndroidUtils.toIntOrZero(firstPercent.getText().toString());
		activity.composition.b = AndroidUtils.toIntOrZero(secondPercent.getText().toString());
		activity.composition.c = AndroidUtils.toIntOrZero(thirdPercent.getText().toString());
		activity.composition.d = AndroidUtils.toIntOrZero(fourthPercent.getText().toString());
		activity.composition.e = AndroidUtils.toIntOrZero(fifthPercent.getText().toString());

		// Only totals above 100 are rejected: 40+30+20+10+5 = 105 fails, while 40+30+20+10 = 100
		// passes.
		if (activity.composition.a + activity.composition.b + activity.composition.c + activity.composition.d
				+ activity.composition.e > 100) {

			Toast.makeText(activity, R.string.composition_cannot_exceed_100, Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog is dismissed only once the total is accepted.
		dlg.dismiss();
	}
}
