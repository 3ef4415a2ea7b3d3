/*
 * Hosts a WebView and drives the app through command objects, acting as their ICommandDelegate.
 * Each onStart picks a path. After a rotation it reruns ApplicationReadyCommand at once. On an
 * instance's first start it runs AppStartupCommand in the foreground, and commandFinished then
 * launches ApplicationReadyCommand. On later starts the startup check runs in the background, and
 * the current command reruns if the model reports updates. Other starts also check Google Play
 * services, read the saved GCM registration ID from settings, register when none is stored and
 * report the ID to the server.
 */
package com.draroro.protocols;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.draroro.protocols.command.AppStartupCommand;
import com.draroro.protocols.command.ApplicationReadyCommand;
import com.draroro.protocols.command.BaseCommand;
import com.draroro.protocols.delegates.ICommandDelegate;
import com.draroro.protocols.delegates.IRequestDelegate;
import com.draroro.protocols.model.ApplicationModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class MainActivity extends Activity implements ICommandDelegate {

    protected WebView webView;
    protected ImageView imageView;
    protected ApplicationModel model;
    /**
     * The foreground command last started; commandFinished reruns it after background updates, and
     * a rotation destroys and clears it.
     */
    protected BaseCommand currentCommand;
    /**
     * Reset to 0 in every onCreate, so the first onStart of each new instance takes the load path
     * and stores the current time, and a later onStart on the same instance takes the resume path.
     */
    protected long lastUpdateCheck;              // The last update time.  If 0, this is a cold boot.

    public static String lastUrl = null;
    /**
     * Static, so it outlives the instance destroyed by a rotation; set in
     * onRetainNonConfigurationInstance and read by the new instance's onStart.
     */
    public static boolean fromOrientation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("", "From Orient: " + fromOrientation);

        // Must run before any Util call, because Util resolves its files directory through this
        // context.
        Util.context = getApplicationContext();
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        imageView = findViewById(R.id.imageView);
        model = new ApplicationModel();
        lastUpdateCheck = 0L;
        imageView.setVisibility(View.INVISIBLE);

        String appName = "com.draroro.protocols";
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        // Web databases are kept in the app's private data directory, built from the package name.
        settings.setDatabasePath("/data/data/"+appName+"/databases");
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);

        // Placeholder page shown until a command loads real content.
        webView.loadData("<div style='padding: 20px; text-align: center'>Loading...</div>", "text/html", "utf-8");

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the settings item each time the menu is prepared.
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.d("", "onRetainNonConfigurationInstance");
        // Marks the coming recreation as a rotation, so the next onStart only reruns the ready
        // step; the running command is destroyed and dropped first.
        fromOrientation = true;

        currentCommand.destroy();
        currentCommand = null;

        // Nothing is carried over; the new instance builds a fresh model in onCreate.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rotation path: skips the update check and registration and runs the ready step against
        // the new views.
        if (fromOrientation) {
            imageView.setVisibility(View.INVISIBLE);

            ApplicationReadyCommand cmd = new ApplicationReadyCommand();
            currentCommand = cmd;
            cmd.setDelegate(this);
            cmd.setActivity(this);
            cmd.setModel(model);
            cmd.setUiWebView(webView);
            cmd.setUiImageView(imageView);
            cmd.execute();
        }
        else {
            // Cold start: when this foreground command finishes, commandFinished starts the ready
            // step.
            if (lastUpdateCheck == 0L) {
                Log.d("", "Application Load");
                lastUpdateCheck = System.currentTimeMillis();

                AppStartupCommand cmd = new AppStartupCommand(getSystemService(Context.CONNECTIVITY_SERVICE));
                currentCommand = cmd;
                cmd.setDelegate(this);
                cmd.setModel(model);
                cmd.setUiWebView(webView);
                cmd.setUiImageView(imageView);
                cmd.setActivity(this);
                cmd.execute();
            }
            else {
                // Resume: the check runs in the background and leaves currentCommand alone, so the
                // shown page stays until commandFinished decides whether to rerun it.
                Log.d("", "Application Resume");

                AppStartupCommand cmd = new AppStartupCommand(getSystemService(Context.CONNECTIVITY_SERVICE));
                cmd.setDelegate(this);
                cmd.setModel(model);
                cmd.setUiWebView(webView);
                cmd.setUiImageView(imageView);
                cmd.setInBackground(true);
                cmd.setActivity(this);
                cmd.backgroundExecute();
            }

            // An empty stored ID triggers registration; otherwise the stored ID is sent again on
            // each such start.
            if (this.checkPlayServices()) {
                Log.d("", "Play services available");
                gcm = GoogleCloudMessaging.getInstance(this);
                regID = getRegistrationId();

                Log.d("", "RegID: " + regID);

                if (regID.isEmpty()) {
                    Log.d("", "No regId, registering");
                    registerInBackground();
                }
                else {
                    sendRegID();
                }
            }
            else {
                Log.d("", "No play services");
            }

        }
    }

    private GoogleCloudMessaging gcm;
    /**
     * Sender ID passed to gcm.register.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code for the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Empty means no registration is known; filled in onStart from settings or by
     * registerInBackground.
     */
    private String regID = "";

    @Override
    public void commandFinished(BaseCommand cmd) {
        Log.d("", "Command Finished");

        if (cmd instanceof AppStartupCommand) {
            NotificationManager notificationManager =
                    (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears notification 1 after any startup check, foreground or background.
            notificationManager.cancel(1);

            // Only a foreground startup leads on to the ready step; a background check stops here
            // unless the model reports updates.
            if (cmd.isInBackground() == false) {
                Log.d("", "Application Startup Complete");

                ApplicationReadyCommand rcmd = new ApplicationReadyCommand();
                currentCommand = rcmd;
                rcmd.setDelegate(this);
                rcmd.setActivity(this);
                rcmd.setModel(model);
                rcmd.setUiWebView(webView);
                rcmd.setUiImageView(imageView);
                rcmd.execute();
            }
            else {
                if (model.isBackgroundUpdates() && currentCommand != null) {
                    Log.d("", "Did some updates");
                    // Reruns the last foreground command so the content refreshes after a
                    // background update, unless a rotation has stopped it.
                    currentCommand.execute();
                }
            }
        }
    }

    @Override
    public void commandFailed(BaseCommand cmd, Exception ex) {
        // Failures are only logged; nothing is retried or shown to the user.
        if (ex != null) {
            ex.printStackTrace();
            Log.d("", ex.toString());
        }
        else {
            Log.d("", "Unknown Error");
        }
    }

    private boolean checkPlayServices() {

        // A build whose brand and device both start with generic counts as not a real device, and
        // the method returns false without asking Play services.
        boolean isDevice = !(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));

        if (isDevice) {
            int resultCode =
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // A user-recoverable problem shows the Play services error dialog, and any other
            // failure closes the activity; both return false, so registration is skipped.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i("", "This device is not supported.");
                    finish();
                }
                return false;
            }
            return true;
        }
        return false;

    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView's page history before letting the activity handle Back.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    public void showRequireInternetAlert() {
        // Posted to the UI thread, so callers on worker threads can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // Not cancelable, so the only way out is OK, which ends the process.
                builder.setCancelable(false);
                builder.setTitle("Error");
                builder.setMessage("Could not connect to server. Please ensure you are connected to the internet and try again.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
                builder.show();
            }
        });

    }


    private String getRegistrationId() {
        // A missing or unreadable regID gives an empty string, which onStart treats as not
        // registered.
        JSONObject settings = Util.loadSettings();
        if (settings.has("regID")) {
            try {
                return settings.getString("regID");
            } catch (Exception ex) { }
        }
        return "";
    }

    private void sendRegID() {
        try {

            // The device's ANDROID_ID is sent as the token identifying this device.
            String uniqueID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            String url = ApplicationConstants.SERVER_URL + "/register_android_device.jsp?token=" + uniqueID + "&regid=" + regID + "&regionID=" + ApplicationConstants.REGION_ID;

            // Util.load returns at once and runs on its own thread; both callbacks are empty, so
            // the server's answer is ignored.
            Util.load(url, new IRequestDelegate() {
                @Override
                public void requestFinished(byte[] data) {

                }

                @Override
                public void requestFailed(Exception ex) {

                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * gcm.register blocks on the network, so it runs off the main thread. The ID is saved to
     * settings so later starts skip registration, then sent to the server.
     */
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = "";
                try {
                    // onStart normally sets gcm first; if not, one is created here from the
                    // application context.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    regID = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID="  + regID;
                    Log.d("", "Registered: " + regID);

                    // Saved before sending, so the next start finds the ID and sends it instead of
                    // registering again.
                    JSONObject settings = Util.loadSettings();
                    settings.put("regID", regID);
                    Util.saveSettings(settings);
                    sendRegID();
                } catch (Exception ex) {
                    // If register fails, nothing is saved, so the next start sees an empty ID and
                    // registers again.
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * A NameNotFoundException for the app's own package is turned into an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
