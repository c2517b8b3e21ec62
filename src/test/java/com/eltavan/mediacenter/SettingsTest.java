/*
 * Drives two activities under Robolectric. The settings screen loads its fields from an OptionSave
 * and writes them back on OK. The error screen shows the text for the error type it is started
 * with and finishes with a result code.
 */
package com.eltavan.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen and the error screen that the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final MediaCenterHost host = new MediaCenterHost();

    @After
    public void tearDown() throws Exception {
        host.tearDown();
    }

    @Test
    public void savesTheNameAndModes() throws Exception {
        // Seeds the config with only a device name, so every other option keeps its default.
        host.saveOptions("devicename:Box;");
        // The screen reads its options from the OptionSave handed to DMRService. It is made here,
        // after the seed, so it sees Box.
        DMRService.setOptSave(new OptionSave());
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.device_name);
        assertEquals("Box", name.getText().toString());

        name.setText("Living room");
        ((CheckBox) screen.findViewById(R.id.dms_mode)).setChecked(true);
        // Checking dms_mode is expected to save the DMS mode as always. The DMR mode, left alone,
        // keeps apk.
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
        OptionSave saved = new OptionSave();
        assertEquals("Living room", saved.getDeviceName());
        assertEquals("apk", saved.getDMRMode());
        assertEquals("always", saved.getDMSMode());
    }

    @Test
    public void networkErrorAnswersQuit() {
        UPnPError screen = Robolectric.buildActivity(UPnPError.class,
                new Intent().putExtra("error_type", "error_net")).setup().get();
        assertEquals(screen.getString(R.string.error_net), ((TextView) screen.findViewById(R.id.error_text)).getText().toString());
        screen.findViewById(R.id.btn_ok).performClick();
        // Pressing OK on the network error screen is expected to finish it with result code 100.
        assertEquals(100, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
