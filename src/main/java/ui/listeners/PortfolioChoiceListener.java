/*
 * Records each checkbox toggle of a multi-choice dialog in place, in the array it was given, so
 * every holder of that array sees the choices.
 */
package ui.listeners;

import android.content.DialogInterface;

public final class PortfolioChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	public final boolean[] checked;
	
	@Override
	public final void onClick(DialogInterface dialog, int index, boolean checked) {
		this.checked[index] = checked;
	}

	public PortfolioChoiceListener(boolean[] checked) {
		this.checked = checked;
	}
}
