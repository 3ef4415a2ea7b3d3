package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play Services' availability check: this stand-in device always has Play Services,
 * so the check answers SUCCESS and no error is ever recoverable.
 */
public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS here, unlike Play Services, which reports missing or outdated services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Play Services error " + errorCode).create();
    }
}
