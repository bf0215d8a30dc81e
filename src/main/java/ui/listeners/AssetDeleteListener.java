/*
 * Deletes an asset when the confirm button of its dialog is pressed. It clears other assets'
 * references to it, removes its row, returns to the main screen, refreshes the widgets and closes
 * the editor.
 */
package ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.EditAssetActivity;
import com.talvenor.invest.ui.MainActivity;
import com.talvenor.invest.ui.Program;
import com.talvenor.invest.ui.widget.AssetWidgetProvider;

import java.util.Locale;

public final class AssetDeleteListener implements DialogInterface.OnClickListener {
	public final EditAssetActivity activity;
	public final int assetId;

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		// References are cleared before the delete so that no row still points at a missing id.
		// For example, deleting asset 7 sets currency_id and base_asset_id to NULL wherever they
		// equal 7.
		Program.database.db.execSQL(String.format(Locale.US, "UPDATE %s SET %s = %s WHERE %s = %d", "Asset", "currency_id", "NULL", "currency_id", assetId));		
		Program.database.db.execSQL(String.format(Locale.US, "UPDATE %s SET %s = %s WHERE %s = %d", "Asset", "base_asset_id", "NULL", "base_asset_id", assetId));
		Program.database.db.delete("Asset", "_id = " + assetId, null);

		Toast.makeText(activity, R.string.item_removed, Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(activity, MainActivity.class);
		// CLEAR_TOP closes the activities stacked above an existing MainActivity in this task
		// instead of putting a new one over the editor.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		
		// Widgets are refreshed after the row is gone, so they read the new state.
		AssetWidgetProvider.requestUpdate(activity.getApplicationContext());
		
		activity.finish();
	}

	public AssetDeleteListener(EditAssetActivity activity, int assetId) {
		this.activity = activity;
		this.assetId = assetId;
	}
}
