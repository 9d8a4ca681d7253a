/*
 * Runs an action that needs runtime permissions, asking first for any that are missing. A request
 * object is built and stored in the static internalRequest. Its constructor checks the permissions
 * and then runs process at once, asks the system directly, or shows an indefinite Snackbar whose
 * OK button asks. The activity must forward the system's answer to onRequestPermissionsResult,
 * which matches the stored request by code and then runs process or shows an error dialog.
 */
package com.calroren.facemorphing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissions{
    /**
     * Request codes sent to the system and matched against internalRequest.rcID; the open-image
     * and open-project requests share code 2, so the stored object decides which action runs.
     */
    public static final int RC_HANDLE_CAMERA_PERM = 1;
    public static final int RC_HANDLE_OPENIMAGE_PERM = 2;
    public static final int RC_HANDLE_ALERT_WINDOW_PERM = 4;

    /**
     * Holds only the most recent request; starting a new request replaces any that is still
     * waiting.
     */
    public static InternalRequestPermissions internalRequest;

    /**
     * Subclasses supply the action to run once permissions are held, in an Activity form and a
     * Fragment form; because the constructor performs the check, it may call process before any
     * subclass constructor body has run.
     */
    public abstract static class InternalRequestPermissions {
        public int rcID;
        public abstract void process( Activity a);
        public abstract void process(Fragment f);

        public InternalRequestPermissions( Object obj, final String[] permissions, int rc, View view, int actionNeededStringID) {

            boolean useMarshmallow = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

            // obj must be an Activity or a Fragment; for a Fragment, the host activity is used for
            // the permission checks.
            Activity activity = (obj instanceof Activity)?(Activity)obj:null;
            final Fragment fragment = (obj instanceof Fragment)?(Fragment)obj:null;
            if(fragment!=null){
                activity=fragment.getActivity();
            }

            rcID=rc;

            // Before Android 6.0, permissions are granted at install time, so the action runs at
            // once.
            if(!useMarshmallow){
                if ( fragment == null) {
                    process( activity);
                }
                else {
                    process( fragment);
                }
                return;
            }

            List<String> permList = new ArrayList<>();
            // Collects only the permissions not yet granted, so the system is asked for just
            // those.
            for( int i=0; i<permissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permList.add( permissions[i]);
                }
            }

            if (permList.size() == 0) {
                if ( fragment == null) {
                    process( activity);
                }
                else {
                    process( fragment);
                }
                return;
            }
            final String[] p = new String[permList.size()];

            boolean shouldShowRationale = false;
            for( int i=0; i<permList.size(); i++) {
                p[i] = permList.get(i);
                // If any missing permission needs a rationale, the Snackbar is shown before asking
                // for all of them.
                if ( ActivityCompat.shouldShowRequestPermissionRationale(activity, p[i])){
                    shouldShowRationale = true;
                }
            }

            if( !shouldShowRationale) {
                // useMarshmallow is always true here, because the pre-6.0 case returned earlier; a
                // Fragment asks through its own requestPermissions so that the fragment receives
                // the result.
                if ( fragment != null && useMarshmallow) {
                    fragment.requestPermissions( p, rcID);
                } else {
                    ActivityCompat.requestPermissions(activity, p, rcID);
                }
                return;
            }

            // Snackbar with the rationale for the requested permissions
            final Activity a = activity;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ( fragment != null && useMarshmallow) {
                        fragment.requestPermissions(p, rcID);
                    }
                    else {
                        ActivityCompat.requestPermissions(a, p, rcID);
                    }
                }
            };
            // LENGTH_INDEFINITE keeps the message until the user taps OK or dismisses it;
            // dismissing it asks for nothing.
            Snackbar.make(view, actionNeededStringID, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, listener)
                    .show();
            return;
        }
    }

    static void requestCameraPermission(Activity activity, View view){
        // Asks for camera and both storage permissions, then opens the camera through
        // Utils.camera; the Fragment form is empty because an Activity is passed.
        internalRequest = new InternalRequestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, RequestPermissions.RC_HANDLE_CAMERA_PERM, view, R.string.permission_camera) {
            public void process( Activity a){Utils.camera( a);}
            public void process( Fragment f){}
        };
    }

    static void requestOpenImagePermission(Activity activity, View view){
        // Needs storage access only; on success Utils.loadPicture runs.
        internalRequest = new InternalRequestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, view, R.string.permission_storage) {
            public void process( Activity a){Utils.loadPicture( a);}
            public void process( Fragment f){}
        };
    }

    public static void requestOpenProjectPermission(Activity activity, View view){
        // Uses the same code as the open-image request; on success Utils.loadProject runs.
        internalRequest = new InternalRequestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, view, R.string.permission_storage) {
            public void process( Activity a){Utils.loadProject( a);}
            public void process( Fragment f){}
        };
    }

    /**
     * Returns true when the result belongs to the stored request, and false otherwise so the
     * caller can handle other codes itself.
     */
    public static boolean onRequestPermissionsResult( Activity activity, int requestCode,
                                                      String[] permissions, int[] grantResults) {
        if( internalRequest!=null && internalRequest.rcID==requestCode) {

            // special handling for ALERT_WINDOW_PERM result
            if( requestCode==RC_HANDLE_ALERT_WINDOW_PERM){
                boolean hasAlertWindowPermission = true; // assume value, in case API is too old
                // Before Android 6.0, drawing overlays needs no runtime approval, so the default
                // of true stands.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasAlertWindowPermission = Settings.canDrawOverlays(activity);
                }
                if( !hasAlertWindowPermission ) {
                    showError(activity);
                }
                else {
                    internalRequest.process(activity);
                }
            }

            // A dismissed request comes back with empty arrays and counts as refused.
            boolean granted = grantResults.length > 0;
            boolean doAlertWindow = false;
            // A refused SYSTEM_ALERT_WINDOW does not count as a refusal; it only marks that the
            // overlay settings screen must be opened. Example: CAMERA granted and
            // WRITE_EXTERNAL_STORAGE denied stops at the second entry with granted false, so the
            // error dialog is shown.
            for(int i=0;i<permissions.length;i++) {
                if(grantResults[i]!= PackageManager.PERMISSION_GRANTED) {
                    if( permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0 ) {
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity) ) {
                            doAlertWindow = true;
                        }
                    }
                    else {
                        granted = false;
                        break;
                    }
                }
            }
            if(granted) {
                if(doAlertWindow) {
                    // process is not run here; the settings screen is opened with
                    // RC_HANDLE_ALERT_WINDOW_PERM as its request code.
                    requestAlertWindowPerm(activity);
                }
                else {
                    internalRequest.process(activity);
                }
            }
            else {
                showError(activity);
            }
            return true;
        }
        return false;
    }

    static void requestAlertWindowPerm(Activity activity) {
        String packageName = activity.getPackageName();
        // Opens the system screen where the user lets this package draw over other apps; the
        // outcome arrives as an activity result with RC_HANDLE_ALERT_WINDOW_PERM.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        activity.startActivityForResult(intent, RequestPermissions.RC_HANDLE_ALERT_WINDOW_PERM);
    }

    private static void showError(Activity activity){
        DialogInterface.OnClickListener myListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        };
        // The OK button's listener does nothing, so tapping it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(activity.getTitle()).setMessage(R.string.no_permission).setPositiveButton(android.R.string.ok, myListener).show();
    }
}
