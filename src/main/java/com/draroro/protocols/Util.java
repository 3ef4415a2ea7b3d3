/*
 * Static helpers built on the app's private files directory, reached through the context field
 * that MainActivity sets. Settings live as one JSON object in appsettings.json: loadSettings reads
 * or seeds it, callers change keys, and saveSettings writes the whole object back. The app path
 * and the installed package list are read from that object. load runs an HTTP GET on a new thread
 * and reports the body, and progress when the delegate supports it. Most failures are printed and
 * turned into null, false or a default instead of being thrown.
 */
package com.draroro.protocols;

import android.content.Context;
import android.util.Log;

import com.draroro.protocols.delegates.IProgressDelegate;
import com.draroro.protocols.delegates.IRequestDelegate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Must be set before any path or settings method runs, since getBasePath dereferences it.
     */
    public static Context context;

    /**
     * Root for all paths here: the app's internal files directory.
     */
    public static String getBasePath() {
        return context.getFilesDir().getPath();
    }

    /**
     * Uses the apppath setting, or app when it is unset, under the base path; apppath abc gives
     * files/abc.
     */
    public static String getAppPath() {
        JSONObject settings = loadSettings();
        String path = "app";
        if (settings.has("apppath")) {
            try {
                path = settings.getString("apppath");
            } catch (JSONException e) { e.printStackTrace(); }
        }

        return getPath(getBasePath(), path);
    }

    /**
     * Stores a fresh random UUID as apppath and returns that directory's path; the directory
     * itself is not created here.
     */
    public static String newAppPath() {
        JSONObject settings = loadSettings();
        String path = UUID.randomUUID().toString();
        try {
            settings.put("apppath", path);
        } catch (JSONException e) { e.printStackTrace(); }
        Util.saveSettings(settings);

        return getAppPath();
    }

    public static String getContentPath() {
        return getPath(getBasePath(), "content");
    }

    /**
     * True only when installedPackages holds an entry whose lifecycleID and version both match.
     * Versions are compared as strings: pack 5 with version 1.2 matches an entry of 5 and 1.2 but
     * not 5 and 1.20. A missing list, a missing key or any JSON error gives false.
     */
    public static boolean isLatestPackageInstalled(JSONObject pack) {
        try {
            int lifecycleID = pack.getInt("lifecycleID");
            String version = pack.getString("version");

            JSONObject settings = Util.loadSettings();

            JSONArray installedPackages = null;
            if (settings.has("installedPackages")) {
                installedPackages = settings.getJSONArray("installedPackages");
            }

            if (installedPackages != null) {
                for (int i=0; i < installedPackages.length(); i++) {
                    JSONObject p = installedPackages.getJSONObject(i);
                    int p_lifecycleID = p.getInt("lifecycleID");
                    String p_version = p.getString("version");

                    if (p_lifecycleID == lifecycleID && p_version.equals(version)) {
                        return true;
                    }
                }
                return false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Depends only on whether appsettings.json exists; since loadSettings creates that file, this
     * is true only before the first settings load or save.
     */
    public static boolean isFirstRun() {
        String settingsFile = Util.getPath(Util.getBasePath(), "appsettings.json");
        return (Util.exists(settingsFile) == false);
    }
    /**
     * Replaces the whole file, so callers pass the full object from loadSettings with their change
     * applied, not just the changed keys.
     */
    public static void saveSettings(JSONObject settings) {
        try {
            String settingsFile = Util.getPath(Util.getBasePath(), "appsettings.json");
            Util.saveJSON(settings, settingsFile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first call, and any call that cannot read or parse the file, writes a file holding
     * regionID and serverUrl. Returns null only if that file cannot be read back.
     */
    public static JSONObject loadSettings() {
        JSONObject object = null;
        try {
            String settingsFile = Util.getPath(Util.getBasePath(), "appsettings.json");
            object = Util.readJSON(settingsFile);
            // null covers both a missing file and one that fails to parse; either way the file is
            // overwritten with defaults, dropping whatever it held.
            if (object == null) {
                JSONObject obj = new JSONObject();
                obj.put("regionID", ApplicationConstants.REGION_ID);
                obj.put("serverUrl", ApplicationConstants.SERVER_URL);
                Util.saveJSON(obj, settingsFile);
                // Read back from disk, so a failed write ends in null.
                object = Util.readJSON(settingsFile);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return object;
    }

    /**
     * A path that cannot be checked counts as absent.
     */
    public static boolean exists(String path) {
        boolean exists = false;
        try {
            File f = new File(path);
            if (f.exists()) {
                exists = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return exists;
    }


    /**
     * Returns at once. Delegate callbacks run on a new worker thread, not the UI thread, and each
     * call builds its own client, shut down once the delegate returns.
     */
    public static void load(final String url, final IRequestDelegate delegate) throws Exception {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ClientConnectionManager ccm = null;
                try {
                    HttpParams params = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "UTF-8");

                    // Default factory: verifies the server certificate and host name
                    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", sf, 443));

                    ccm = new ThreadSafeClientConnManager(params, registry);

                    HttpClient client = new DefaultHttpClient(ccm, params);
                    HttpGet get = new HttpGet(url);
                    HttpResponse res = client.execute(get);
                    // Only status 200 counts as success; any other code is reported as a failure
                    // with no body.
                    if (res.getStatusLine().getStatusCode() == 200) {

                        // Each numeric Content-Length value is added to the progress total before
                        // reading; non-numeric values are skipped.
                        if (delegate instanceof IProgressDelegate) {
                            IProgressDelegate pdel = (IProgressDelegate)delegate;
                            Header[] headers = res.getHeaders("Content-Length");
                            for (Header header : headers) {
                                try {
                                    long len = Long.parseLong(header.getValue());
                                    Log.d("", "Total Size: " + len);
                                    pdel.incrementDownloadTotal(len);
                                }
                                catch (NumberFormatException ex) {}
                            }
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        InputStream in = res.getEntity().getContent();
                        byte[] buffer = new byte[4096];
                        int r;
                        // Progress grows by each chunk read, at most 4096 bytes; a 10000-byte body
                        // read in full chunks reports 4096, 4096 and 1808.
                        while ((r = in.read(buffer)) != -1) {
                            baos.write(buffer, 0, r);

                            if (delegate instanceof IProgressDelegate) {
                                IProgressDelegate pdel = (IProgressDelegate)delegate;
                                pdel.incrementDownloadProgress(r);
                            }
                        }
                        in.close();

                        // Inside the try, so an exception thrown by requestFinished is caught and
                        // also passed to requestFailed.
                        delegate.requestFinished(baos.toByteArray());
                    }
                    else {
                        delegate.requestFailed(new Exception("Not 200"));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    delegate.requestFailed(ex);
                }
                finally {
                    // Shuts down this call's connection manager on every outcome; ccm is null only
                    // if setup failed before it was built.
                    if (ccm != null) {
                        ccm.shutdown();
                    }
                }
            }
        });
        t.start();

    }

    /**
     * Writes the compact JSON text as UTF-8, replacing any existing file.
     */
    public static void saveJSON(JSONObject obj, String file) {
        try {
            FileOutputStream out = new FileOutputStream(new File(file));
            ByteArrayInputStream bin = new ByteArrayInputStream(obj.toString().getBytes("UTF-8"));

            try {
                IOUtils.copy(bin, out);
            } finally {
                bin.close();
                out.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lines are joined with newlines before parsing; a missing file or invalid JSON gives null.
     */
    public static JSONObject readJSON(String file) {
        try {
            File f = new File(file);
            if (f.exists()) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();

                return new JSONObject(sb.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each line gets a newline appended, so text without a final newline gains one; a missing file
     * gives null.
     */
    public static String readFile(String file) {
        try {

            File f = new File(file);
            if (f.exists()) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();

                return sb.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the target with the given bytes; the parent directory must already exist.
     */
    public static void writeToFile(byte[] data, String file) {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            FileOutputStream out = new FileOutputStream(new File(file));

            try {
                IOUtils.copy(bin, out);
                out.flush();
            } finally {
                out.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins parent and child with the platform separator without touching the file system.
     */
    protected static String getPath(String parent, String child) {
        return new File(parent, child).getPath();
    }

}
