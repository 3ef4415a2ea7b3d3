/*
 * Drives MainActivity under Robolectric with the AppHost rule, so every test starts from a fresh
 * site copy and an empty load list and ends only once the app's threads are done. Tests use
 * launch, firstRun and relaunch for real starts, or build the activity by hand to act between
 * lifecycle steps, and check results through the saved settings, the app folders, the
 * registrations file, the recorded loads and Robolectric shadows.
 */
package com.draroro.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void opensWithPlaceholderAndHiddenSettings() {
        // Only create() runs, so the placeholder and hidden image can be checked before startup;
        // the controller is stored on host for its helpers.
        host.controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = host.controller.get();
        // The placeholder comes from loadData, not loadUrl, so it is read from the last load data.
        assertTrue(shadowOf(activity.webView).getLastLoadData().data.contains("Loading..."));
        assertEquals(View.INVISIBLE, activity.imageView.getVisibility());

        host.controller.start().resume().visible();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onPrepareOptionsMenu(menu));
        // Before any page is ready, preparing the menu leaves the settings item hidden.
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
    }

    @Test
    public void firstRunFetchesSourcesShowsDisclaimerAndDownloadsContent() throws Exception {
        // launch rather than firstRun, to inspect what the start saved while the disclaimer is up.
        host.launch();
        host.waitFor("disclaimer");
        JSONObject settings = Util.loadSettings();
        File app = new File(Util.getAppPath());
        assertEquals(settings.getString("apppath"), app.getName());
        assertTrue(new File(app, "index.html").exists());
        assertEquals("1", settings.getString("sourceVersion"));
        JSONObject cached = Util.readJSON(new File(Util.getBasePath(), "releaseinfo.json").getPath());
        assertEquals(2, cached.getJSONArray("packages").length());

        host.tap("atlas://agree");
        // Read right after the tap, so agreeing must save the version before tap returns.
        assertEquals(1, Util.loadSettings().getInt("agreedToDisclaimerVersion"));
        host.waitFor("content-initialdownload");
        host.loads.clear();
        host.tap("atlas://download");
        host.waitFor("index");

        assertTrue(host.loads.stream().anyMatch(url -> url.endsWith("/content-downloading.html")));
        List<String> progress = host.progress();
        assertTrue(progress.get(0), progress.get(0).startsWith("javascript:setProgress(1, 2, "));
        // The backreference needs the last two numbers equal, e.g. setProgress(2, 2, 512, 512);
        // the first call starts at package 1 of 2.
        assertTrue(progress.get(progress.size() - 1).matches("javascript:setProgress\\(2, 2, (\\d+), \\1\\);"));
        assertTrue(new File(Util.getContentPath(), "1/index.html").exists());
        assertTrue(new File(Util.getContentPath(), "2/index.html").exists());
        assertEquals("{1=1, 2=1}", AppHost.installed().toString());
    }

    @Test
    public void laterStartSkipsAgreedDisclaimerUnlessSettingsAreUnreadable() throws Exception {
        host.firstRun();
        host.loads.clear();
        host.relaunch();
        host.waitFor("index");
        assertFalse(host.loads.toString(), host.loads.stream().anyMatch(url -> url.endsWith("/disclaimer.html")));

        // Truncated JSON leaves the settings unreadable; the next start returns to the disclaimer
        // yet keeps the installed app folder.
        Files.write(new File(Util.getBasePath(), "appsettings.json").toPath(), "{\"apppath\": ".getBytes(StandardCharsets.UTF_8));
        host.relaunch();
        host.waitFor("disclaimer");
        assertTrue(new File(Util.getAppPath(), "index.html").exists());
    }

    @Test
    public void offlineFirstRunAsksForInternet() {
        startOffline();
        // One looper pass is enough: offline, the alert comes without waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Could not connect to server"));
    }

    @Test
    public void offlineLaterStartShowsInstalledContent() throws Exception {
        host.firstRun();
        host.controller.pause().stop().destroy();
        startOffline();
        host.waitFor("index");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void readyPageOpensWebLinksLogsZoomsAndSkips() throws Exception {
        MainActivity activity = host.firstRun();
        // true: the client handled the web URL by starting an ACTION_VIEW intent rather than
        // loading it in the WebView.
        assertTrue(host.tap("https://updates.example/about"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://updates.example/about", intent.getDataString());

        host.tap("atlas://log?msg=hello%20there");
        assertTrue(ShadowLog.getLogsForTag("console.log").stream().anyMatch(log -> log.msg.equals("hello there")));

        host.loads.clear();
        shadowOf(host.webView()).getWebViewClient().onScaleChanged(host.webView(), 1f, 2f);
        // Each scale change gives three loads in this fixed order, with the floats printed as 1.0
        // and 2.0.
        assertEquals("[javascript:window.oldScale=1.0;, javascript:window.newScale=2.0;, "
                + "javascript:if ( window.cz ) { window.cz(); };]", host.loads.toString());

        host.tap("atlas://skip");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.webView()).getWebViewClient());
    }

    @Test
    public void rotationReopensLastPageWithoutStartup() throws Exception {
        host.firstRun();
        // Rotated while a resume's background refresh runs, which then reports to the old activity.
        host.controller.pause().stop().restart().resume();
        WebView web = host.webView();
        // Appending #cpr and reporting it finished makes that URL the page to restore; the
        // recreated activity must load exactly it, fragment included.
        String page = shadowOf(web).getLastLoadedUrl() + "#cpr";
        shadowOf(web).getWebViewClient().onPageFinished(web, page);

        host.controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(host.webView()).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, host.controller.get().imageView.getVisibility());
        assertFalse(MainActivity.fromOrientation);
        // Quiescing first lets the refresh thread reporting to the old activity finish before the
        // log is searched.
        host.quiesce();
        assertFalse(ShadowLog.getLogsForTag("").stream().anyMatch(log -> log.msg.contains("Exception")));
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        MainActivity activity = host.launch();
        ShadowWebView web = shadowOf(host.webView());
        web.pushEntryToHistory("file:///index.html");
        // Two entries: the first back press calls goBack and leaves one, so canGoBack fails and
        // the second press finishes the activity.
        web.pushEntryToHistory("file:///content/1/index.html");

        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registersForPushAndReusesSavedRegId() throws Exception {
        // A fixed ANDROID_ID makes the token part of the registration query known: token=device-1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        host.launch();
        // Settings and the server's file are written separately, so both are awaited.
        host.waitUntil("a regID", () -> Util.loadSettings().has("regID") && registrations().size() == 1);
        String regID = Util.loadSettings().getString("regID");
        assertFalse(regID.isEmpty());
        assertEquals("token=device-1&regid=" + regID + "&regionID=113", registrations().get(0));

        host.relaunch();
        host.waitUntil("a second registration", () -> registrations().size() == 2);
        // The GCM stub returns a new id on every register call, so an equal regID shows the second
        // start reused the saved one and still registered again.
        assertEquals("token=device-1&regid=" + regID + "&regionID=113", registrations().get(1));
        assertEquals(regID, Util.loadSettings().getString("regID"));
    }

    @Test
    public void emulatorBuildSkipsPlayServices() throws Exception {
        ShadowBuild.setBrand("generic");
        // A generic brand and a generic_x86 device make the build look like an emulator; the start
        // then writes no regID and sends no registration.
        ShadowBuild.setDevice("generic_x86");
        host.launch();
        host.waitFor("disclaimer");
        assertFalse(Util.loadSettings().has("regID"));
        assertEquals(0, registrations().size());
    }

    /**
     * Clears the active network between create() and start(), so the start sees no connection.
     */
    private void startOffline() {
        host.controller = Robolectric.buildActivity(MainActivity.class).create();
        ConnectivityManager manager = (ConnectivityManager) host.controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        host.controller.start();
    }

    private static List<String> registrations() {
        try {
            // No file yet means no registrations; checked exceptions are wrapped so this can run
            // inside waitUntil lambdas.
            return AppHost.REGISTRATIONS.exists() ? Files.readAllLines(AppHost.REGISTRATIONS.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
