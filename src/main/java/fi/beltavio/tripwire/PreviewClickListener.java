/*
 * Click handler that opens the camera preview screen, using MainActivity as the intent's context.
 */
package fi.beltavio.tripwire;

import android.content.Intent;
import android.view.View;

public class PreviewClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	public PreviewClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View v) {
		mainActivity.startActivity(new Intent(mainActivity, PreviewActivity.class));
	}
}
