/*
 * Mirrors each checkbox toggle in a multi-choice dialog into the array given at construction,
 * which the creator keeps and reads later.
 */
package ui.listeners;

import android.content.DialogInterface;

/*
 * Event handler for checkboxes in a dialog
 */
public final class CheckboxChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	public final boolean[] checked;

	public CheckboxChoiceListener(final boolean[] checked) {
		this.checked = checked;
	}

	@Override
	public final void onClick(final DialogInterface dlg, final int which, final boolean isChecked) {
		// which is the item's index, so the array needs one slot per dialog item.
		checked[which] = isChecked;
	}
}
