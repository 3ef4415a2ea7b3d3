/*
 * Checks the app's update paths by changing the served site copy between starts: edit rewrites
 * release info and package files, and files are renamed, deleted or planted to make fetches fail.
 * Each test reaches the ready page, changes the site, relaunches and reads the result from the
 * recorded loads, the app and content folders and the saved settings.
 */
package com.draroro.protocols;

import static com.draroro.protocols.AppHost.edit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Only the quoted "1" is replaced, so the edit turns this into ..."version": "2" and leaves
     * lifecycleID 1 alone.
     */
    private static final String PACKAGE_1 = "{\"lifecycleID\": 1, \"name\": \"Adult protocols\", \"version\": \"1\"";
    /**
     * Same edit for the desktop sources version.
     */
    private static final String SOURCES_1 = "\"desktop\": {\"version\": \"1\"";

    private final File site = new File(AppHost.SITE, "public/protocols");

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void contentUpdatesSkipFailAndRetryFetchOnlyChangedPackages() throws Exception {
        host.firstRun();
        edit("releaseinfo_113.json", PACKAGE_1, PACKAGE_1.replace("\"1\"", "\"2\""));
        // Changed text lets the test tell the new package from the old one on disk.
        edit("content-1/index.html", "Adult basic", "Adult advanced");

        host.relaunch();
        host.waitFor("content-updates");
        // Skipping keeps package 1 at version 1.
        host.tap("atlas://skip");
        host.waitFor("index");
        assertEquals("1", AppHost.installed().get(1));

        host.relaunch();
        host.waitFor("content-updates");
        File packageFolder = new File(site, "content-1");
        File hidden = new File(site, "hidden");
        // With the folder renamed, content-1.zip gets a 404, so the download ends on the error
        // page.
        assertTrue(packageFolder.renameTo(hidden));
        host.tap("atlas://download");
        host.waitFor("content-error");

        assertTrue(hidden.renameTo(packageFolder));
        File corrupt = new File(site, "content-1.zip");
        // A regular file wins over the folder of the same name on the server, so the retry gets
        // bytes that fail to unzip while the installed copy stays.
        FileUtils.writeStringToFile(corrupt, "not a zip", StandardCharsets.UTF_8);
        host.tap("atlas://retry");
        host.waitFor("content-error");
        assertTrue(Util.readFile(new File(Util.getContentPath(), "1/index.html").getPath()).contains("Adult basic"));

        assertTrue(corrupt.delete());
        host.loads.clear();
        host.tap("atlas://retry");
        host.waitFor("index");
        assertFalse(host.progress().isEmpty());
        for (String call : host.progress()) {
            // Every call is 1 of 1: only package 1, the one whose version changed, is fetched.
            assertTrue(call, call.startsWith("javascript:setProgress(1, 1, "));
        }
        assertTrue(Util.readFile(new File(Util.getContentPath(), "1/index.html").getPath()).contains("Adult advanced"));
        assertEquals("2", AppHost.installed().get(1));
    }

    @Test
    public void unpublishedContentIsDeleted() throws Exception {
        host.firstRun();
        String releaseInfo = new File(site, "releaseinfo_113.json").getPath();
        JSONObject info = Util.readJSON(releaseInfo);
        // Index 1 is the second package, lifecycleID 2, as the installed map then confirms.
        info.getJSONArray("packages").remove(1);
        Util.saveJSON(info, releaseInfo);

        host.relaunch();
        host.waitFor("index");
        assertFalse(new File(Util.getContentPath(), "2").exists());
        assertTrue(new File(Util.getContentPath(), "1/index.html").exists());
        assertEquals("{1=1}", AppHost.installed().toString());
    }

    @Test
    public void newSourcesReplaceOldOnesWithProgressUnlessTheyFailToUnzip() throws Exception {
        host.firstRun();
        String oldApp = Util.getAppPath();
        edit("releaseinfo_113.json", SOURCES_1, SOURCES_1.replace("\"1\"", "\"2\""));
        edit("sources/index.html", "<h1>Protocols</h1>", "<h1>Protocols 2</h1>");
        File corrupt = new File(site, "sources.zip");
        // Served instead of the sources folder, so the new sources fail to unzip and the first
        // relaunch keeps the old app path and version.
        FileUtils.writeStringToFile(corrupt, "not a zip", StandardCharsets.UTF_8);

        host.relaunch();
        host.waitFor("index");
        assertEquals(oldApp, Util.getAppPath());
        assertTrue(new File(oldApp, "index.html").exists());
        assertEquals("1", Util.loadSettings().getString("sourceVersion"));
        assertTrue(corrupt.delete());

        host.loads.clear();
        host.relaunch();
        // With the bad zip gone, the next start shows sources-updating, swaps in the new folder
        // and deletes the old one.
        host.waitFor("sources-updating");
        host.waitFor("index");
        List<String> progress = host.progress();
        assertTrue(progress.get(progress.size() - 1).matches("javascript:setProgress\\(1, 1, (\\d+), \\1\\);"));
        assertFalse(new File(oldApp).exists());
        assertTrue(Util.readFile(new File(Util.getAppPath(), "index.html").getPath()).contains("Protocols 2"));
        assertEquals("2", Util.loadSettings().getString("sourceVersion"));
    }

    @Test
    public void failedReleaseFetchKeepsOldSources() throws Exception {
        host.firstRun();
        String app = Util.getAppPath();
        // Without release info, the start keeps its app folder and sources version.
        assertTrue(new File(site, "releaseinfo_113.json").delete());

        host.relaunch();
        host.waitFor("index");
        assertEquals(app, Util.getAppPath());
        assertEquals("1", Util.loadSettings().getString("sourceVersion"));
    }

    @Test
    public void failedReleaseFetchOnFirstRunAsksForInternet() throws Exception {
        // No Play Services, so no settings file is written before the failure comes back.
        ShadowBuild.setBrand("generic");
        ShadowBuild.setDevice("generic");
        assertTrue(new File(site, "releaseinfo_113.json").delete());

        host.launch();
        // waitUntil fails the test if no alert appears within 30 s.
        host.waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void resumeUpdatesInBackgroundAndShowsThePageAgain() throws Exception {
        host.firstRun();
        edit("releaseinfo_113.json", SOURCES_1, SOURCES_1.replace("\"1\"", "\"2\""));
        edit("sources/index.html", "<h1>Protocols</h1>", "<h1>Protocols 2</h1>");

        host.loads.clear();
        // Only a resume, no new activity: the refresh runs in the background and reloads the page
        // when done.
        host.controller.pause().stop().restart().resume();
        host.waitFor("sources-updating");
        host.waitFor("index");
        assertTrue(Util.readFile(new File(Util.getAppPath(), "index.html").getPath()).contains("Protocols 2"));
    }

    @Test
    public void unsafeZipExtractsNothingAndFails() throws Exception {
        // A content-1.zip file wins over the folder; its second entry's name climbs out with "..",
        // and the test expects not even the first entry to be written.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "content-1.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.putNextEntry(new ZipEntry("../x"));
        }
        host.launch();
        host.waitFor("disclaimer");
        host.tap("atlas://agree");
        host.tap("atlas://download");
        host.waitFor("content-error");

        assertFalse(new File(Util.getContentPath(), "1/index.html").exists());
        assertFalse(new File(Util.getContentPath(), "x").exists());
        assertTrue(AppHost.installed().isEmpty());
    }
}
