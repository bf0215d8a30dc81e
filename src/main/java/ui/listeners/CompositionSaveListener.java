/*
 * Saves five percentage fields into the activity's composition when the dialog button is pressed,
 * provided their sum stays within 100; otherwise it shows a message and stores nothing.
 */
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
		// The five values are stored only once their total is accepted.
		final int a = AndroidUtils.toIntOrZero(firstPercent.getText().toString());
		final int b = AndroidUtils.toIntOrZero(secondPercent.getText().toString());
		final int c = AndroidUtils.toIntOrZero(thirdPercent.getText().toString());
		final int d = AndroidUtils.toIntOrZero(fourthPercent.getText().toString());
		final int e = AndroidUtils.toIntOrZero(fifthPercent.getText().toString());

		// For example, 40, 30, 20, 10 and 10 total 110, so they are rejected and dismiss is not
		// called. The values 40, 30, 20, 10 and 0 total exactly 100 and pass, as does any smaller
		// total.
		if (a + b + c + d + e > 100) {

			Toast.makeText(activity, R.string.composition_cannot_exceed_100, Toast.LENGTH_LONG).show();
			return;
		}
		// Fields map in order to stocks, bonds, currencies, real estate and cash, and all five are
		// written only after the check, so a rejected total leaves every share unchanged.
		activity.composition.stocks = a;
		activity.composition.bonds = b;
		activity.composition.currencies = c;
		activity.composition.realEstate = d;
		activity.composition.cash = e;
		dlg.dismiss();
	}
}
