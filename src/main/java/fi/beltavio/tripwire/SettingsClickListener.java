/*
 * Click handler that opens the settings screen over MainActivity; new values take effect at the
 * next Start.
 */
package fi.beltavio.tripwire;

import android.content.Intent;
import android.view.View;

public class SettingsClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	public SettingsClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View v) {
		mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
	}
}
