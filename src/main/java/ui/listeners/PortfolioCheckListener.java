/*
 * When the dialog is confirmed, links every asset in the activity's assetIds to each portfolio
 * marked in checked, skipping pairs that are already linked. Unchecked portfolios are left alone,
 * so nothing is unlinked.
 */
package ui.listeners;

import android.content.DialogInterface;

import com.talvenor.invest.ui.PortDetailsActivity;
import com.talvenor.invest.ui.Program;

import java.util.Iterator;

public final class PortfolioCheckListener implements DialogInterface.OnClickListener {
	public final PortDetailsActivity activity;
	public final Integer[] ids;
	public final boolean[] checked;

	public PortfolioCheckListener(PortDetailsActivity activity, Integer[] ids, boolean[] checked) {
		this.activity = activity;
		this.ids = ids;
		this.checked = checked;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		// ids and checked are matched by index, so checked needs at least ids.length entries. Two
		// portfolios and three assets make six membership checks.
		for (int j = 0; j < ids.length; j++) {
			Iterator<Integer> iterator = activity.assetIds.iterator();
			while (iterator.hasNext()) {
				int assetId = iterator.next();
				boolean inPortfolio = Program.database.isAssetInPortfolio(assetId, ids[j]);
				
				if (checked[j] && !inPortfolio) {
					Program.database.linkAssetToPortfolio(assetId, ids[j] );
				}
			}
		}
	}
}
