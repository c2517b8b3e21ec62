/*
 * The error screen that the main screen shows when the box has no network (error_type "error_net").
 * Its exit button answers the result 100, on which the main screen quits; leaving it with the back
 * key answers no result, and the main screen checks the network again when it resumes.
 */
package com.eltavan.mediacenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.cybergarage.util.Debug;

public class UPnPError extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upnp_error);
		String type = getIntent().getStringExtra("error_type");
		Debug.d("UPnPError", "error_type=" + type);
		if ("error_net".equals(type))
			((TextView) findViewById(R.id.error_text)).setText(R.string.error_net);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(100);
				finish();
			}
		});
	}
}
