/*
 * Shares state through statics: the Recorder shadow appends each loaded URL to LOADS, which every
 * AppHost exposes as loads, so clearing either clears both. before() resets the site copy, the
 * registrations file and the loads before any launch, then starts the server process once per JVM.
 * All waiting goes through step(), which runs the main looper or sleeps briefly so the app's
 * background threads can post their results.
 */
package com.draroro.protocols;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, for the tests and the start: runs the stub update server, launches MainActivity
 * as Android would, runs the main looper, records each URL the WebView loads and taps links. As a
 * test rule, each test gets a fresh copy of the sample site, and no app thread outlives it.
 */
public class AppHost extends ExternalResource {
    /**
     * The server appends one query line per registration; before() deletes the file so each test
     * counts registrations from zero.
     */
    public static final File REGISTRATIONS = new File("target/registrations.txt");
    public static final File SITE = new File("target/site");

    /**
     * Static because Robolectric, not AppHost, creates the Recorder shadow, which can reach only
     * static state; copy-on-write lets the waiting loops stream over the list while loads are
     * added.
     */
    private static final List<String> LOADS = new CopyOnWriteArrayList<String>();
    /** Prints each load and tap as it happens. */
    public static boolean echo;

    public ActivityController<MainActivity> controller;
    /** Every URL the WebView loaded in this test, in order. */
    public final List<String> loads = LOADS;

    /** Keeps each URL a WebView loads (robolectric.properties installs it). */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Override
        @Implementation
        protected void loadUrl(String url) {
            // super.loadUrl keeps the shadow's own last-URL record, which isShowing reads; LOADS
            // is only this harness's record.
            super.loadUrl(url);
            LOADS.add(url);
            if (echo) {
                System.out.println("load " + url);
            }
        }
    }

    /** Starts the stub server on the site folder once for this JVM (Robolectric's sandboxes share it). */
    public static void serve(File site) throws Exception {
        // A system property, unlike a static field, is seen across Robolectric's sandboxes, so a
        // later call returns at once, even when it names another site folder.
        if (System.getProperty("stub.server") != null) {
            return;
        }
        // Runs the server's source file with the test JVM's own java; stderr is merged so a
        // startup error arrives as the first line.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/UpdateServer.java",
                "target/stub.jks", "changeit", site.getPath(), REGISTRATIONS.getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("Listening")) {
            throw new IllegalStateException("Stub server did not start: " + line);
        }
        // Keeps reading output so the pipe never fills and stalls the server; as a daemon it never
        // holds the JVM open.
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("stub.server", site.getPath());
    }

    @Override
    protected void before() throws Exception {
        // Deleting before copying restores files an earlier test edited, renamed or deleted, and
        // drops files it added, such as a planted zip.
        FileUtils.deleteDirectory(SITE);
        FileUtils.copyDirectory(new File("stubs/site"), SITE);
        Files.deleteIfExists(REGISTRATIONS.toPath());
        LOADS.clear();
        serve(SITE);
    }

    @Override
    protected void after() {
        try {
            quiesce();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so startup begins here;
        // build the activity by hand to act between those steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A first run, online, through the disclaimer and the initial download to index.html. */
    public MainActivity firstRun() throws InterruptedException {
        launch();
        waitFor("disclaimer");
        tap("atlas://agree");
        waitFor("content-initialdownload");
        tap("atlas://download");
        waitFor("index");
        return controller.get();
    }

    /** Once the app's threads are done, closes the activity and starts the app again, as a later start. */
    public MainActivity relaunch() throws InterruptedException {
        // Quiescing first keeps a thread of the old activity from finishing into the new one or
        // writing settings during its start.
        quiesce();
        controller.pause().stop().destroy();
        return launch();
    }

    /** Replaces text in a file of the served site. */
    public static void edit(String path, String from, String to) throws Exception {
        File file = new File(SITE, "public/protocols/" + path);
        String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // Failing on missing text keeps a test from running against an unchanged site;
        // String.replace changes every occurrence, not just the first.
        if (!text.contains(from)) {
            throw new IllegalArgumentException(from + " is not in " + path);
        }
        FileUtils.writeStringToFile(file, text.replace(from, to), StandardCharsets.UTF_8);
    }

    /** The setProgress calls among the loads. */
    public List<String> progress() {
        return loads.stream().filter(url -> url.startsWith("javascript:setProgress(")).collect(Collectors.toList());
    }

    /** The installedPackages setting, as lifecycleID=version in order. */
    public static Map<Integer, String> installed() throws Exception {
        Map<Integer, String> versions = new LinkedHashMap<Integer, String>();
        JSONArray packages = Util.loadSettings().optJSONArray("installedPackages");
        for (int i = 0; packages != null && i < packages.length(); i++) {
            versions.put(packages.getJSONObject(i).getInt("lifecycleID"), packages.getJSONObject(i).getString("version"));
        }
        return versions;
    }

    public WebView webView() {
        return controller.get().webView;
    }

    /** Runs the main looper until the WebView loads the page (/NAME.html), or fails after 30 s. */
    public void waitFor(final String page) throws InterruptedException {
        // The leading slash stops a match on the end of a longer name: waitFor("index") matches
        // .../index.html#cpr but not .../xindex.html.
        waitUntil(page + ".html", () -> isShowing("/" + page));
    }

    /** Runs the main looper until the condition holds, or fails after 30 s. */
    public void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Never got " + what + "; loaded " + loads);
            }
            step();
        }
    }

    /** Runs the main looper until no thread is left working in the app, so that none reaches the next test. */
    public void quiesce() throws InterruptedException {
        // A thread counts as working while any frame is in the app's package; the current thread
        // is skipped, and AppHost frames too, so the never-ending output-draining thread does not
        // block this.
        waitUntil("the app's threads to end", () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(thread -> thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("com.draroro.protocols.")
                                && !frame.getClassName().startsWith(AppHost.class.getName()))));
    }

    /** Runs the main looper until a page shows and nothing new is loaded for a second (30 s at most). */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int count = loads.size();
        // Loops while under 30 s and either quiet for less than a second or showing no file: .html
        // page; unlike waitUntil it just returns at the deadline.
        while (System.currentTimeMillis() < end && (System.currentTimeMillis() - quietSince < 1000 || !isShowing(""))) {
            step();
            if (loads.size() != count) {
                count = loads.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    public boolean isShowing(String page) {
        String url = shadowOf(webView()).getLastLoadedUrl();
        // Null before any loadUrl, since the placeholder uses loadData; a javascript: load also
        // becomes the last URL, making this false until the next page; the fragment is cut so
        // index.html#cpr matches.
        return url != null && url.startsWith("file:") && url.split("#")[0].endsWith(page + ".html");
    }

    /** The WebView reporting a navigation to url, as when the user taps a link. */
    public boolean tap(String url) {
        if (echo) {
            System.out.println("tap  " + url);
        }
        // The WebView itself loads nothing here; the result is the client's, true when it handled
        // the URL.
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    private void step() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Sleeping 10 ms when idle gives the app's background threads time to post; otherwise
        // idle() runs every task due now.
        if (looper.isIdle()) {
            Thread.sleep(10);
        } else {
            looper.idle();
        }
    }
}
