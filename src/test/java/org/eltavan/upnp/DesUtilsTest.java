/*
 * Checks that DesUtils.isAmlogicChip is false on Robolectric's default hardware and becomes true
 * once ShadowBuild reports the hardware as "amlogic".
 */
package org.eltavan.upnp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DesUtilsTest {
    @Test
    public void onlyAnAmlogicChipIsAccepted() {
        assertFalse(DesUtils.isAmlogicChip());
        ShadowBuild.setHardware("amlogic");
        assertTrue(DesUtils.isAmlogicChip());
    }
}
