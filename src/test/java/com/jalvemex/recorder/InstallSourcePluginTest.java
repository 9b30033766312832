/*
 * Checks the getInstaller answer of the InstallSource plugin through the real bridge: with no
 * install source recorded, installer is an empty string and apkRegion is "usa"; once the package
 * manager records an installer for the app's own package, that installer's name is returned.
 */
package com.jalvemex.recorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallSourcePluginTest {

    @Test
    public void getInstallerReportsEmptyInstallerAndRegionWhenNoneIsKnown() throws Exception {
        MainActivity activity = AppHarness.start();

        JSONObject data = AppHarness.call(activity, "InstallSource", "getInstaller", "{}").getJSONObject("data");

        assertEquals("", data.getString("installer"));
        assertEquals("usa", data.getString("apkRegion"));
    }

    @Test
    public void getInstallerReportsTheInstallingPackage() throws Exception {
        MainActivity activity = AppHarness.start();
        // The first argument is the app's own package; the other two are the same store package,
        // so the test does not show which of them the plugin reads.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.jalvemex.recorder", "com.android.vending", "com.android.vending");

        JSONObject data = AppHarness.call(activity, "InstallSource", "getInstaller", "{}").getJSONObject("data");

        assertEquals("com.android.vending", data.getString("installer"));
    }
}
