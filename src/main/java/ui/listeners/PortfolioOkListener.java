/*
 * Applies the checks of a portfolio multi-choice dialog to one asset when OK is pressed, comparing
 * each check with the membership already stored.
 */
package ui.listeners;

import android.content.DialogInterface;

import com.talvenor.invest.ui.Program;

/**
 * Makes the asset's portfolio membership follow the checks of the multi-choice dialog. ids and
 * selected are indexed together.
 */
public final class PortfolioOkListener implements DialogInterface.OnClickListener {
	public final Integer[] ids;
	public final int assetId;
	public final boolean[] selected;

	public PortfolioOkListener(Integer[] ids, int assetId, boolean[] selected) {
		this.ids = ids;
		this.assetId = assetId;
		this.selected = selected;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only portfolios whose state changed are touched. A new check links the asset, and a
		// cleared check deletes its AssetPort row, so pressing OK with nothing changed writes
		// nothing.
		for (int i = 0; i < ids.length; i++) {
			boolean inPortfolio = Program.database.isAssetInPortfolio(assetId, ids[i]);
			if (selected[i] && !inPortfolio)
				Program.database.linkAssetToPortfolio(assetId, ids[i]);
			else if (!selected[i] && inPortfolio)
				Program.database.db.delete("AssetPort", "asset_id = ? AND portfolio_id = ?",
						new String[] { String.valueOf(assetId), String.valueOf(ids[i]) });
		}
	}
}
