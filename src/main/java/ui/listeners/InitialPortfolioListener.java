/*
 * Saves the start portfolio chosen in a list dialog under initialPortfolio. The first three rows
 * map to the fixed codes -2, 0 and -1, and later rows map to portfolio ids.
 */
package ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvenor.invest.ui.Program;

public final class InitialPortfolioListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int initialPortfolioId = 0;
		
		switch (which) {
		case 0:
			initialPortfolioId = -2;
		break;
		case 1:
			initialPortfolioId = 0;
		break;
		case 2:
			initialPortfolioId = -1;
		break;
		default:
			Cursor cursor = Program.database.queryPortfolioList();
			// Row 3 is the first portfolio in queryPortfolioList order, so which 4 picks the
			// second row's _id. A missing row leaves 0, the same value as row 1.
			if (cursor.moveToPosition(which - 3)) {
				initialPortfolioId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			}
			
			cursor.close();
		break;
		}

		dialog.dismiss();

		SharedPreferences.Editor editor = Program.prefs.edit();
		editor.putInt("initialPortfolio", initialPortfolioId);
		editor.apply();
	}
}
