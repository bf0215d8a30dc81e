/*
 * Refreshes one asset's data and then broadcasts DATA_MODIFIED through the editing activity.
 * Because it is a Thread, the work runs off the caller's thread when it is started with start().
 */
package ui.listeners;

import android.content.Intent;

import com.talvenor.invest.ui.EditAssetActivity;

import app.util.InvestUtils;

public final class AssetDataUpdateThread extends Thread {
	public final EditAssetActivity activity;
	public final int assetId;

	@Override
	public final void run() {
		// The broadcast is sent only after this call returns, so if the update throws, no
		// broadcast goes out.
		InvestUtils.updateAssetData(assetId);
		
		activity.sendBroadcast(new Intent("com.talvenor.invest.event.DATA_MODIFIED"));
	}

	public AssetDataUpdateThread(EditAssetActivity activity, int assetId) {
		this.activity = activity;
		this.assetId = assetId;
	}
}
