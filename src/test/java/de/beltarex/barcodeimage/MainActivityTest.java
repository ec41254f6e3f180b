/*
 * Robolectric tests for the start screen, which asks for storage permission, lists the barcode
 * directories under the storage root, starts a barcode scanner and opens one barcode's screen.
 * Each test prepares files through the shared Screens helpers. It then starts MainActivity either
 * directly or through started(), which grants the permission first. Finally it checks the list,
 * the Snackbar text or the next started intent. listed() sorts the adapter's items so checks don't
 * depend on their order, and assertOpensColli4711 checks the intent that opens barcode 4711.
 */
package de.beltarex.barcodeimage;

import static de.beltarex.barcodeimage.Screens.allowStorage;
import static de.beltarex.barcodeimage.Screens.app;
import static de.beltarex.barcodeimage.Screens.read;
import static de.beltarex.barcodeimage.Screens.snackbar;
import static de.beltarex.barcodeimage.Screens.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The one permission the activity must request; it is also passed back as the permission array
     * of each simulated answer.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Test
    public void withoutPermissionItIsRequestedAndDenialClosesTheScreen() {
        // Storage has not been granted in this test, so setting up the activity makes it ask.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // Calling the callback directly plays the user pressing Deny in the system dialog.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedListsEveryColli() {
        app().getBarcodeDir("4711").mkdirs();
        app().getBarcodeDir("0815").mkdirs();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting on the shadow application as well as answering the callback means any later
        // permission check by the activity also sees the grant.
        allowStorage();
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });

        assertTrue(app().getStorageDir().isDirectory());
        // Both directories existed before the activity started and must appear once the grant
        // arrives; listed() sorts them, so the expected order is alphabetical.
        assertEquals(Arrays.asList("0815", "4711"), listed(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rootThatCannotBeCreatedIsShownAndListsNothing() throws Exception {
        // A plain file written where the root directory belongs makes creating the root fail,
        // since a directory can't take the name of an existing file.
        app().getStorageDir().getParentFile().mkdirs();
        write(app().getStorageDir(), "not a folder");
        MainActivity activity = started();
        assertEquals(activity.getString(R.string.error_create_dir), snackbar(activity));
        assertEquals(0, listed(activity).size());
    }

    @Test
    public void scanCreatesTheColliAndOpensIt() throws Exception {
        MainActivity activity = started();
        activity.findViewById(R.id.btn_scan_barcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("com.google.zxing.client.android", scan.intent.getPackage());
        assertEquals(0, scan.requestCode);

        // The default zone is changed only around delivering the result, so the info file's
        // timestamp must carry the -03:30 offset the regex on lines[0] expects. The finally block
        // restores the zone so later tests are unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        try {
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
        } finally {
            TimeZone.setDefault(zone);
        }

        assertTrue(app().getPicturesDir("4711").isDirectory());
        assertTrue(app().getNotesDir("4711").isDirectory());
        File info = new File(app().getBarcodeDir("4711"), "4711.txt");
        // The info file holds the timestamp on its first line and the first entry of
        // R.array.storageareas on its second.
        String[] lines = read(info).split("\n");
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d-03:30"));
        assertEquals(activity.getResources().getStringArray(R.array.storageareas)[0], lines[1]);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(info.getAbsolutePath()));
        assertOpensColli4711(activity);
    }

    @Test
    public void scanOfACodeOutsideTheRootCreatesNothing() {
        MainActivity activity = started();
        // The code ".." would name the root's parent, so the activity must refuse it: a Snackbar,
        // an empty root and no barcode screen started.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ".."));
        assertEquals(activity.getString(R.string.error_create_dir), snackbar(activity));
        assertEquals(0, app().getStorageDir().list().length);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanWithoutAScannerAppIsShown() {
        MainActivity activity = started();
        // With checkActivities(true), starting an activity fails when no activity matches the
        // intent, which is how a missing scanner app shows up here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btn_scan_barcode).performClick();
        assertEquals(activity.getString(R.string.error_no_scanner), snackbar(activity));
    }

    @Test
    public void cancelledScanIsShown() {
        MainActivity activity = started();
        // The data Intent is null, so the cancel path must work without reading any result extras.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.scan_cancelled), snackbar(activity));
    }

    @Test
    public void clickOnAColliOpensIt() {
        app().getBarcodeDir("4711").mkdirs();
        MainActivity activity = started();
        ListView list = activity.findViewById(R.id.list_barcodes);
        // Item 0 is the only entry, the 4711 directory made above.
        shadowOf(list).performItemClick(0);

        assertOpensColli4711(activity);
    }

    @Test
    public void uploadMenuItemOpensTheUploadScreen() {
        MainActivity activity = started();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.btn_open_upload));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Unlike the first two tests, the permission is already held before setup runs.
     */
    private static MainActivity started() {
        allowStorage();
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static void assertOpensColli4711(MainActivity activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4711", opened.getStringExtra(MainActivity.EXTRA_BARCODE));
    }

    /**
     * Reads every adapter item as text and sorts the result in natural order (sort(null)), so
     * assertions never depend on the adapter's order.
     */
    private static List<String> listed(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list_barcodes);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        names.sort(null);
        return names;
    }
}
