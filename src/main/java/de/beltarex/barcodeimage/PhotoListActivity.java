/*
 * Shows the photos, info and notes of one barcode, which arrives as an intent extra, in a pager of
 * three fragments, and offers buttons that start the camera or the note editor. Before the camera
 * starts, createImageFile stores the target path in lastTempFile. That path is kept in the
 * instance state, so onActivityResult can register the photo or delete the file after the camera
 * returns. If external storage write permission is missing, onCreate requests it, and a denial
 * finishes the activity.
 */
package de.beltarex.barcodeimage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class PhotoListActivity extends AppCompatActivity {

    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell the camera result (1)
     * from the permission result (2).
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_WRITE_ACCESS = 2;

    static final String FILENAME_EXTENSION = ".jpg";
    /**
     * Bundle key for lastTempFile, so the pending photo path survives if the activity is recreated
     * while the camera app is in front.
     */
    static final String STATE_LASTFILE = "lastTempFile";

    protected PhotoListAdapter photoListAdapter;
    protected ViewPager pager;

    protected String barcode;
    protected String lastTempFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);

        // The request is asynchronous, so onCreate goes on building the UI; a denial is handled
        // later in onRequestPermissionsResult.
        if (!isExternalStorageWritable()) {
            requestExternalStorageWritePermission();
        }

        // Get the barcode from the intent that started this activity
        barcode = getIntent().getStringExtra(MainActivity.EXTRA_BARCODE);
        // The title is the colli string, a space, then the barcode; if the extra is missing,
        // String.format prints "null".
        setTitle(String.format("%s %s", getResources().getString(R.string.colli), barcode));

        FloatingActionButton btnNewPhoto = (FloatingActionButton)findViewById(R.id.btn_new_photo);
        btnNewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        FloatingActionButton btnNewNote = (FloatingActionButton)findViewById(R.id.btn_new_note);
        btnNewNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNote();
            }
        });

        // Restores the path before any camera result is delivered; without it a recreated activity
        // would reach onActivityResult with no path to build the File from.
        if (savedInstanceState != null) {
            lastTempFile = savedInstanceState.getString(STATE_LASTFILE);
        }

        photoListAdapter = new PhotoListAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(photoListAdapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(STATE_LASTFILE, lastTempFile);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the file the camera was told to write into, recorded by createImageFile just
        // before startActivityForResult.
        File f = new File(lastTempFile);

        // Results for any other request code are ignored.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // Add entry to media library
                ((BarcodeImageApp)getApplication()).scanFile(f);
            } else {
                // Remove file
                Snackbar.make(findViewById(R.id.btn_new_photo), R.string.error_create_photo, Snackbar.LENGTH_LONG).show();
                f.delete();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_WRITE_ACCESS: {
                // Only one permission is requested, so only the first entry is checked; an empty
                // array, as after an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else {
                    // Close the activity
                    finish();
                }
                break;
            }
        }
    }


    protected void onNoteListItemClick(String filename) {
        openNote(filename);
    }


    protected void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture; then the click does
        // nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Snackbar.make(findViewById(R.id.btn_new_photo), R.string.error_create_file, Snackbar.LENGTH_LONG).show();
            }

            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image into this file instead of
                // returning a thumbnail in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    /**
     * Unlike openNote, no filename extra is sent, so the editor receives only the barcode.
     */
    protected void createNote() {
        Intent intent = new Intent(this, NoteEditorActivity.class);
        intent.putExtra(NoteEditorActivity.EXTRA_BARCODE, barcode);
        startActivity(intent);
    }


    protected void openNote(String filename) {
        Intent intent = new Intent(this, NoteEditorActivity.class);
        intent.putExtra(NoteEditorActivity.EXTRA_BARCODE, barcode);
        intent.putExtra(NoteEditorActivity.EXTRA_FILENAME, filename);
        startActivity(intent);
    }


    /**
     * Check if the app has permission to write to external storage.
     */
    protected boolean isExternalStorageWritable() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_WRITE_ACCESS.
     */
    protected void requestExternalStorageWritePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_ACCESS);
    }


    @SuppressLint("SimpleDateFormat")
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = ((BarcodeImageApp)getApplication()).getDateFilename();
        // For barcode "4711" the name is "4711_<timestamp>.jpg", placed in the barcode's pictures
        // directory.
        String imageFileName = barcode + "_" +timeStamp + FILENAME_EXTENSION;
        File storageDir = ((BarcodeImageApp)getApplication()).getPicturesDir(barcode);
        File tempFile = new File(storageDir, imageFileName);
        // Only the path is recorded here, as a side effect that onActivityResult depends on; the
        // file itself is written by the camera app.
        lastTempFile = tempFile.getAbsolutePath();

        return tempFile;
    }


    /**
     * Maps pager positions to fragments, each built for the current barcode.
     */
    public class PhotoListAdapter extends FragmentPagerAdapter {
        protected final int NUM_PAGES = 3;

        public PhotoListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Position 0 shows photos, 1 the info editor and 2 notes; getCount keeps positions
            // within 0–2, so the null default is not reached.
            switch (position) {
                case 0:
                    fragment = PhotoListFragment.newInstance(barcode);
                    break;
                case 1:
                    fragment = InfoEditorFragment.newInstance(barcode);
                    break;
                case 2:
                    fragment = NoteListFragment.newInstance(barcode);
                    break;
            }
            return fragment;
        }
    }
}
