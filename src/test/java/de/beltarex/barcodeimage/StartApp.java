/*
 * Starts whichever activity the manifest marks as launcher, found through the package manager by
 * ACTION_MAIN and CATEGORY_LAUNCHER rather than by class name. It answers any permission request
 * with a grant for each requested permission, then prints the screen's class, title and barcode
 * list to standard output. It asserts nothing, so it passes whenever these steps run without an
 * exception.
 */
package de.beltarex.barcodeimage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The start: Robolectric plays Android. Starts the manifest's launcher activity, answers the
 * storage permission request with "Allow" and prints what the main screen shows.
 * Not a test; run it by name: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        // The resolved class name is loaded by reflection and narrowed to Activity; asSubclass
        // throws ClassCastException if it is not one.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when the activity made no request; then no answer is sent.
        if (request != null) {
            // Granting on the application makes later permission checks pass, while the callback
            // delivers the dialog's answer; both are needed.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] allowed = new int[request.requestedPermissions.length];
            Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        // The cast requires the launcher to be an AppCompatActivity with a support action bar.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // The launched screen must contain list_barcodes, as MainActivity's layout does.
        ListView list = activity.findViewById(R.id.list_barcodes);
        System.out.println("Collis (" + list.getAdapter().getCount() + "):");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
