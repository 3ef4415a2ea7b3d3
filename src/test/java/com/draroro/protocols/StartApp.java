/*
 * Runs the app once as a manual entry point: the server is started directly rather than through
 * the rule, so the -Dsite folder is served as is, untouched by before(), and nothing waits for the
 * app's threads at the end. Output comes from echo, then the latest alert, the settings and the
 * file lists.
 */
package com.draroro.protocols;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app under Robolectric against the stub server serving -Dsite, taps each of
 * -Dtaps (comma-separated) once the app has settled, and prints what the WebView loads. Not a test:
 * run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.serve(new File(System.getProperty("site", "stubs/site")));
        AppHost host = new AppHost();
        AppHost.echo = true;
        host.launch();
        host.settle();
        // An empty -Dtaps splits to one empty string, which the check skips.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                host.tap(tap);
                host.settle();
            }
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("alert " + Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        System.out.println("settings " + Util.loadSettings().toString(2));
        for (String folder : new String[] {Util.getAppPath(), Util.getContentPath()}) {
            System.out.println("files " + org.apache.commons.io.FileUtils.listFiles(new File(folder), null, true));
        }
    }
}
