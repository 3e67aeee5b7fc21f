/*
 * Runs one runtime-permission check. launch() starts this activity with a permission list, and
 * onCreate works out which entries are still missing. It then opens a caller-supplied
 * justification screen (request 124), requests the permissions directly (request 123), or reports
 * at once when nothing is missing. Each of these paths reaches sendStatusBroadcasts, which
 * broadcasts "permission.check.result" with granted, denied and don't-ask-again lists and then
 * finishes. Request counts kept by ZPermissionChecker tell first requests apart from repeats.
 */
package com.prinevia.zdetection.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZPermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class ZPermissionCheckActivity extends Activity {

    /**
     * Set from the launch extra; launch() stores false here whenever no justification intent is
     * given.
     */
    private boolean alwaysShowJustification = false;
    /**
     * Activity started for result 124 before the system request; while it is null no justification
     * is ever shown.
     */
    private Intent justificationIntent;

    /**
     * Full list from the launch intent, not only the missing entries; both result callbacks and
     * onStop report on this list.
     */
    private final List<String> permissions = new ArrayList<String>();

    private List<String> getPermissionsFromIntent(Intent intent) {
        List<String> permissions = intent.getStringArrayListExtra("permissions");
        // A missing extra gives an empty list, which makes onCreate broadcast empty results and
        // finish straight away.
        if (permissions == null) {
            permissions = new ArrayList<>();
        }

        logMessage("getPermissionsFromIntent() count=" + permissions.size());

        return permissions;
    }

    private List<String> getPermissionsToRequest(List<String> permissions) {
        List<String> permissionsToRequest = new ArrayList<>();

        //Check which permissions are not granted yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }
        } else {
            //Mock permissions
            if (permissions.contains(Manifest.permission.BIND_VPN_SERVICE)) {
                // Below API 23 only these three entries can be reported as missing; every other
                // permission is left out of the request list.
                permissionsToRequest.add(Manifest.permission.BIND_VPN_SERVICE);
            }

            if (permissions.contains("prinevia.mock.permission.deviceadmin")) {
                permissionsToRequest.add("prinevia.mock.permission.deviceadmin");
            }

            if (permissions.contains("prinevia.mock.permission.knox")) {
                permissionsToRequest.add("prinevia.mock.permission.knox");
            }
        }

        logMessage("getPermissionsToRequest() count=" + permissionsToRequest.size());

        return permissionsToRequest;
    }


    /**
     * Set as soon as a result broadcast is built, so the onStop that follows finish() does not
     * send a second one.
     */
    boolean hasBroadcastResult = false;
    /**
     * True while the justification activity is in front; starting it stops this activity, and
     * onStop must not report in that case.
     */
    boolean showingJustification = false;


    private static void logMessage(final String message) {
        ZLog.i("ZPermissionCheckActivity: " + message);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowRationale(String permission) {
        // Mock permissions have no platform rationale state, so a rationale counts as due only
        // before their first recorded request.
        if (permission.startsWith("prinevia.mock")) {
            return new ZPermissionChecker(getApplicationContext()).getPermissionRequestCount(permission) == 0; //always rationalize first time
        }

        return shouldShowRequestPermissionRationale(permission);
    }


    private boolean permissionsRequireJustification(List<String> permissions) {
        // Without a justification intent there is nothing to show, whatever
        // alwaysShowJustification says.
        if (justificationIntent == null) {
            logMessage("permissionsRequireJustification(): false");
            return false;
        }
        // If no permission ends the loop early, the result falls back to alwaysShowJustification;
        // below API 23 the loop is skipped, so that flag is the whole answer.
        boolean retval = alwaysShowJustification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // READ_PHONE_STATE returns the flag alone, but only if no earlier entry already
                // broke the loop.
                if (TextUtils.equals(Manifest.permission.READ_PHONE_STATE, permission)) {
                    return alwaysShowJustification;
                }

                // Example: CAMERA denied, asked twice before, no rationale due, so the result
                // becomes false and later entries are not consulted.
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    final ZPermissionChecker permissionChecker = new ZPermissionChecker(getApplicationContext());
                    if (permissionChecker.getPermissionRequestCount(permission) > 0) {
                        if (!shouldShowRationale(permission)) {
                            retval = false;
                            break;
                        }
                    }
                }

                //justification is needed when a rationale is due, or on the first request when always showing it
                if (shouldShowRationale(permission)) {
                    retval = true;
                    break;
                }
                // Reached only when no rationale is due; a permission never requested before still
                // gets the justification when the flag is set.
                if (alwaysShowJustification) {
                    final ZPermissionChecker permissionChecker = new ZPermissionChecker(getApplicationContext());
                    if (permissionChecker.getPermissionRequestCount(permission) == 0) {
                        retval = true;
                        break;
                    }
                }
            }
        }

        logMessage("permissionsRequireJustification(): " + retval);

        return retval;
    }


    private void requestPhonePermissions(List<String> permissions) {
        logMessage("requestPhonePermissions(): count=" + permissions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ZPermissionChecker permissionChecker = new ZPermissionChecker(getApplicationContext());
            for (String permission : permissions) {
                // Counts rise before the dialog opens so that later checks treat these permissions
                // as asked before.
                permissionChecker.incrementPermissionRequestCount(permission);
            }

            // Request code 123 is matched in onRequestPermissionsResult; below API 23 nothing is
            // requested here, so the outcome comes from onActivityResult or onStop.
            requestPermissions(permissions.toArray(new String[0]),123);
        }
    }

    private void sendStatusBroadcasts(List<String> permissions) {
        hasBroadcastResult = true;

        logMessage("sendStatusBroadcasts(): " + permissions.size());

        Intent intent = new Intent("permission.check.result");

        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> dontShowAgain = new ArrayList<>();

        for (String permission : permissions) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                final int permissionCheckResult = checkSelfPermission(permission);

                // Example: CAMERA denied, request count 1, no rationale due, which gives
                // denied=[CAMERA] and dontShowAgain=[CAMERA]; a denial with a rationale due goes
                // to denied only.
                if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                        if (permissionCheckResult == PackageManager.PERMISSION_DENIED) {
                            if (new ZPermissionChecker(getApplicationContext(),false).getPermissionRequestCount(permission) > 0) {
                                if (!shouldShowRationale(permission)) {
                                    //Means that user clicked on "Don't ask again" and denied the permission
                                    denied.add(permission);
                                    dontShowAgain.add(permission);
                                    continue;
                                }
                            }
                        }
                    denied.add(permission);
                }
                else {
                    granted.add(permission);
                }
            } else {
                // Below API 23 every listed permission is reported as granted, the mock ones
                // included.
                granted.add(permission);
            }
        }

        intent.putStringArrayListExtra("granted_key",granted);
        intent.putStringArrayListExtra("denied_key",denied);
        intent.putStringArrayListExtra("denied_dont_ask_key",dontShowAgain);

        sendBroadcast(intent);

        // The onStop that follows sees hasBroadcastResult and stays silent.
        finish();
    }




    public static void launch(Context context,ArrayList<String> permissions) {
        launch(context,permissions,null,false);
    }

    public static void launch(Context context,ArrayList<String> permissions, Intent justificationIntent, boolean alwaysShowJustification) {
        final Intent intent = new Intent(context,ZPermissionCheckActivity.class);
        // NEW_TASK lets callers start this from a non-activity context; NO_ANIMATION pairs with
        // overridePendingTransition(0, 0) in onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putStringArrayListExtra("permissions",permissions);
        if (justificationIntent != null) {
            intent.putExtra("justificationIntent",justificationIntent);
        }
        else {
            // Without an intent the flag could not show anything, so false is stored.
            alwaysShowJustification = false;
        }
        intent.putExtra("alwaysShowJustification",alwaysShowJustification);

        logMessage("Checking Permissions: size=" + permissions.size());

        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();

        logMessage("finish()");
    }

    /**
     * Utility method to lock the orientation of the activity based on the current display rotation.
     */
    public void lockOrientation() {
        int requestedOrientation = 0;
        switch (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }
            case Surface.ROTATION_90: {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
            case Surface.ROTATION_180: {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            }
            case Surface.ROTATION_270: {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            }
            default:
                // Rotation values outside the four cases leave the requested orientation
                // unchanged.
                return;
        }
        setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logMessage("onActivityResult: resultCod=" + resultCode);

        // 124 is the justification screen: RESULT_OK goes on to the system request with the full
        // list, and any other result reports the current state without asking.
        if (requestCode == 124) {
            if (resultCode == RESULT_OK) {
                requestPhonePermissions(permissions);
            } else {
                sendStatusBroadcasts(permissions);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permissioncheck);

        overridePendingTransition(0, 0);

        logMessage("onCreate: SDK_INT=" + Build.VERSION.SDK_INT);



        if (getIntent().hasExtra("justificationIntent")) {
            justificationIntent = getIntent().getParcelableExtra("justificationIntent");
            logMessage("\tWill launch: " + justificationIntent + " when justification required.");
        }

        if (getIntent().hasExtra("alwaysShowJustification")) {
            alwaysShowJustification = getIntent().getBooleanExtra("alwaysShowJustification", false);
        }

        logMessage("\talwaysShowJustification: " + alwaysShowJustification);

        // Cleared first so the list holds only this intent's entries.
        permissions.clear();
        permissions.addAll(getPermissionsFromIntent(getIntent()));

        // perms holds only the missing entries and picks the branch, while the permissions field
        // keeps the full list for reporting.
        List<String> perms = getPermissionsToRequest(permissions);

        logMessage("\tRequesting permissions: ");
        for (String perm : perms) {
            logMessage("    " + perm);
        }

        if (perms.size() > 0) {
            if (permissionsRequireJustification(perms)) {
                logMessage("\tNeed to show permission justifications..");
                showingJustification = true;
                startActivityForResult(justificationIntent, 124);
            } else {
                showingJustification = false;
                requestPhonePermissions(perms);
            }

        } else {
            //No permissions to grant so send the status broadcasts!
            sendStatusBroadcasts(permissions);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logMessage("onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();

        logMessage("onPause()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logMessage("onRequestPermissionsResult(): grantResults=" + grantResults.length);

        if (requestCode == 123) {
            // grantResults is not read; sendStatusBroadcasts re-checks every permission in the
            // full list, so entries granted before launch are reported too.
            sendStatusBroadcasts(this.permissions);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        logMessage("onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Done in onStart so the orientation is fixed before the justification screen or system
        // dialog appears.
        lockOrientation();

        logMessage("onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();

        logMessage("onStop(): hasBroadcastResult=" + hasBroadcastResult);

        // Covers the activity being stopped before any result was sent; the broadcast then reports
        // the current state and finishes the activity.
        if (!hasBroadcastResult && !showingJustification) {
            sendStatusBroadcasts(this.permissions);
        }
    }

}
