/*
 * Robolectric tests for one barcode's screen. They cover its three pages, taking a photo through a
 * camera app, deleting a cancelled photo, saving the storage area, reporting a missing info file,
 * and listing notes by preview. setUp grants storage and creates barcode 4711 with area Warehouse,
 * keeping its info file for the area check. open() starts the screen for 4711. takePhoto installs
 * a fake media provider and a camera entry so the capture intent can be caught and the photo's
 * target file learned.
 */
package de.beltarex.barcodeimage;

import static de.beltarex.barcodeimage.Screens.allowStorage;
import static de.beltarex.barcodeimage.Screens.app;
import static de.beltarex.barcodeimage.Screens.colli;
import static de.beltarex.barcodeimage.Screens.read;
import static de.beltarex.barcodeimage.Screens.snackbar;
import static de.beltarex.barcodeimage.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PhotoListActivityTest {

    /**
     * The info file that colli writes in setUp, read back after the storage area changes.
     */
    private File info;

    @Before
    public void setUp() throws Exception {
        allowStorage();
        info = colli("4711", "Warehouse");
    }

    @Test
    public void showsTheColliWithThreePages() {
        PhotoListActivity activity = open().get();
        assertEquals("Colli 4711", activity.getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        PhotoListActivity.PhotoListAdapter pages = (PhotoListActivity.PhotoListAdapter) pager.getAdapter();
        // Page order is fixed: photos, then the info editor, then notes; the notes test selects
        // page 2 by this order.
        assertEquals(3, pages.getCount());
        assertTrue(pages.getItem(0) instanceof PhotoListFragment);
        assertTrue(pages.getItem(1) instanceof InfoEditorFragment);
        assertTrue(pages.getItem(2) instanceof NoteListFragment);
    }

    @Test
    public void photoFromTheCameraIsScannedAndListed() throws Exception {
        ActivityController<PhotoListActivity> controller = open();
        File photo = takePhoto(controller.get());
        // The activity is paused while the photo file is written, as the camera app would write
        // it, then receives the result and resumes. This follows a real round trip, so the refresh
        // on resume sees the new file.
        controller.pause();
        Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        shadowOf(controller.get()).receiveResult(
            shadowOf(controller.get()).peekNextStartedActivity(), Activity.RESULT_OK, new Intent());
        controller.resume();

        // The finished photo must have been handed to the media scanner under its absolute path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        ListView photos = controller.get().findViewById(R.id.list_photos);
        assertEquals(1, photos.getAdapter().getCount());
        // The photo list shows file names only, so the single item equals the photo's name.
        assertEquals(photo.getName(), photos.getAdapter().getItem(0));
    }

    @Test
    public void cancelledPhotoIsDeletedEvenAfterARecreation() throws Exception {
        ActivityController<PhotoListActivity> controller = open();
        File photo = takePhoto(controller.get());
        Files.write(photo.toPath(), new byte[0]);
        // recreate() tears the activity down and builds a new instance, so the pending photo's
        // path has to be carried across for the new instance to delete the file on cancel.
        PhotoListActivity activity = controller.recreate().get();
        // The result is delivered straight to the new instance, with the request code the capture
        // used.
        activity.onActivityResult(PhotoListActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_CANCELED, null);

        assertFalse(photo.exists());
        assertEquals(activity.getString(R.string.error_create_photo), snackbar(activity));
    }

    @Test
    public void storageAreaIsShownAndAnotherOneIsSaved() throws Exception {
        PhotoListActivity activity = open().get();
        Spinner spinner = activity.findViewById(R.id.spinner_storagearea);
        assertEquals("Warehouse", spinner.getSelectedItem());

        // Index 2 of the storage areas must be Dispatch. Idling the main looper runs the selection
        // callback, which must rewrite the info file with the original timestamp line and the new
        // area line.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-12-16T10:00:00+01:00\nDispatch\n", read(info));
    }

    @Test
    public void unreadableInfoFileIsShown() {
        // Without the info file the screen still opens, but it must show the read error.
        info.delete();
        PhotoListActivity activity = open().get();
        assertEquals(activity.getString(R.string.error_read_info), snackbar(activity));
    }

    @Test
    public void notesAreListedByPreviewAndOpenedOnClick() throws Exception {
        // The three notes cover the preview rules the expected set shows. "Parcel arrived with a
        // dente" is 27 characters, so a longer first line becomes 27 characters plus "..." (30 in
        // all). A 30-character text stays whole, and an empty file shows R.string.empty_file.
        write(new File(app().getNotesDir("4711"), "long.txt"), "Parcel arrived with a dented corner\nsecond line");
        write(new File(app().getNotesDir("4711"), "thirty.txt"), "exactly thirty characters here");
        write(new File(app().getNotesDir("4711"), "empty.txt"), "");
        PhotoListActivity activity = open().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        ListView notes = activity.findViewById(R.id.list_notes);
        // A set is compared because the test does not fix the order of the list.
        HashSet<String> previews = new HashSet<String>();
        for (int i = 0; i < notes.getAdapter().getCount(); i++) {
            previews.add(notes.getAdapter().getItem(i).toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList(
            "Parcel arrived with a dente...", "exactly thirty characters here", activity.getString(R.string.empty_file))),
            previews);

        shadowOf(notes).performItemClick(0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("4711", editor.getStringExtra(NoteEditorActivity.EXTRA_BARCODE));
        // Adapter items are NoteListFragment.Note objects; the clicked item's filename must be the
        // one passed to the editor.
        String clicked = ((NoteListFragment.Note) notes.getAdapter().getItem(0)).filename;
        assertEquals(clicked, editor.getStringExtra(NoteEditorActivity.EXTRA_FILENAME));
    }

    private static ActivityController<PhotoListActivity> open() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(MainActivity.EXTRA_BARCODE, "4711");
        // setup() runs the activity through creation to resumed and visible, with the barcode
        // extra that MainActivity's open intent carries.
        return Robolectric.buildActivity(PhotoListActivity.class, intent).setup();
    }

    /**
     * Clicks the photo button with a camera app installed and returns the file it is to write.
     * For apps targeting below SDK 30 Android has its media provider turn a file:// output into a
     * content Uri; this one, in its place, notes the file and answers with a media entry.
     */
    private static File takePhoto(PhotoListActivity activity) {
        // The Uri the fake provider answers with; the capture intent's EXTRA_OUTPUT must be
        // exactly this value.
        final Uri entry = Uri.parse("content://media/external/file/1");
        // A one-slot array lets the anonymous provider hand back the path it was called with.
        final String[] scanned = new String[1];
        ContentProvider media = new ContentProvider() {
            @Override public Bundle call(String method, String arg, Bundle extras) {
                // arg is the file path the app passes in; it is kept as the photo's location and
                // checked below.
                scanned[0] = arg;
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, entry);
                return out;
            }
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media.attachInfo(activity, info);
        // Registering under the authority "media" routes the app's calls on the media provider to
        // this object.
        ShadowContentResolver.registerProviderInternal("media", media);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // This entry makes the image capture intent resolve to a camera activity, so the button
        // finds a handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.findViewById(R.id.btn_new_photo).performClick();
        // peek rather than get leaves the started intent queued for the caller.
        ShadowActivity.IntentForResult capture = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(PhotoListActivity.REQUEST_TAKE_PHOTO, capture.requestCode);
        assertEquals(entry, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = new File(scanned[0]);
        assertEquals(app().getPicturesDir("4711"), photo.getParentFile());
        // Photos are named like notes, with the barcode, an underscore, a timestamp and .jpg.
        assertTrue(photo.getName(), photo.getName().matches("4711_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        return photo;
    }
}
