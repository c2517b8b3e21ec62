/*
 * The media center's settings, kept in DMRService.optsave: the device name (the renderer shows as
 * "Player-<name>" and the server as "Server-<name>" once DMRService is created again) and whether
 * leaving the app stops the renderer and the media server ("apk", the default) or leaves them
 * running ("always"). Save writes them and closes the screen.
 */
package com.eltavan.mediacenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.cybergarage.util.Debug;

public class Settings extends Activity {
	private EditText name;
	private CheckBox dmrMode;
	private CheckBox dmsMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		name = (EditText) findViewById(R.id.device_name);
		dmrMode = (CheckBox) findViewById(R.id.dmr_mode);
		dmsMode = (CheckBox) findViewById(R.id.dms_mode);
		name.setText(DMRService.optsave.getDeviceName());
		dmrMode.setChecked(!"apk".equals(DMRService.optsave.getDMRMode()));
		dmsMode.setChecked(!"apk".equals(DMRService.optsave.getDMSMode()));

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Debug.d("Settings", "save " + name.getText());
				DMRService.optsave.setDeviceName(name.getText().toString());
				DMRService.optsave.setDMRMode(dmrMode.isChecked() ? "always" : "apk");
				DMRService.optsave.setDMSMode(dmsMode.isChecked() ? "always" : "apk");
				finish();
			}
		});
	}
}
