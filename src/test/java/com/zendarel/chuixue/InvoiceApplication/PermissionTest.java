/*
 * Covers the two runtime permissions the app asks for: storage under request code 101, needed
 * before a saved title opens, and camera under 102, needed before scanning. While a permission is
 * missing, the only activity started is the platform's permission request. The tests feed denials
 * straight into onRequestPermissionsResult, then check whether the app shows the settings dialog
 * and where its buttons lead, including the settings return under code 100.
 */
package com.zendarel.chuixue.InvoiceApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Storage and camera permissions: asked for when missing, and the settings when denied for good. */
public class PermissionTest extends AppTestSupport {

    @Test
    public void tappingATitleAsksForStorageFirstAndOpensItOnceGranted() throws Exception {
        MainActivity main = openMain(personal("张三", "", ""));
        // Denying storage first makes the tap take the request path instead of opening the details
        // page.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rows(main).get(0).findViewById(R.id.cardview).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Proves the details page was not opened alongside the request.
        assertOnlyThePermissionRequestStarted(main);

        // After storage is granted, the same tap opens Details_Invoice with no further request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rows(main).get(0).findViewById(R.id.cardview).performClick();
        follow(main, Details_Invoice.class);
    }

    @Test
    public void scanAsksForTheCameraFirst() {
        AddInvoice add = Robolectric.buildActivity(AddInvoice.class).setup().get();
        click(add, R.id.id_scanning);
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertOnlyThePermissionRequestStarted(add);
    }

    private static void assertOnlyThePermissionRequestStarted(Activity activity) {
        // Robolectric records a permission request as a started activity with this action. The
        // following null then shows that no other activity, such as a details or scan page, was
        // started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Simulates the platform's answer without any system dialog. Idling lets the app react, and
     * the result is the latest alert dialog, or null if none was ever shown.
     */
    private static AlertDialog deny(Activity activity, int requestCode, String permission) {
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPermissionDeniedForGoodOffersTheAppSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While a rationale may still be shown, the denial is not permanent, so no settings dialog
        // appears.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertNull(deny(main, 101, Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // With no rationale allowed, the denial counts as permanent, and the app offers its
        // settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        AlertDialog dialog = deny(main, 101, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(app.getString(R.string.titie_setting_dialog), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.rationale_ask_again), shadowOf(dialog).getMessage().toString());
        assertEquals("设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens this app's details page in the system settings, for a result
        // under code 100. Its data is "package:" followed by the package name.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Even a cancelled return from the settings shows this toast on the main screen.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("setting回来", ShadowToast.getTextOfLatestToast());

        AddInvoice add = Robolectric.buildActivity(AddInvoice.class).setup().get();
        // Without the camera, the scan page cannot work, so the dialog's negative button closes
        // AddInvoice.
        dialog = deny(add, 102, Manifest.permission.CAMERA);
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(add.isFinishing());
    }
}
