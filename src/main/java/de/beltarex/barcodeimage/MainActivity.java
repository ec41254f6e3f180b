/*
 * Lists the barcode folders on external storage and starts the capture flow for a new barcode. The
 * floating button launches the ZXing scanner app. Its result creates the barcode's folders and
 * info file, then opens PhotoListActivity for that barcode, which tapping an existing entry also
 * does. The list is rebuilt on each resume; if the write permission is missing it is requested
 * first. The list is then filled from the permission callback, or the activity is finished if the
 * request is refused.
 */
package de.beltarex.barcodeimage;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    public final static String EXTRA_BARCODE = "de.beltarex.barcodeimage.BARCODE";
    /**
     * Request code for the storage permission; the scanner uses request code 0.
     */
    static final int REQUEST_WRITE_ACCESS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.colli_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton btnScanBarcode = (FloatingActionButton) findViewById(R.id.btn_scan_barcode);
        btnScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPictures();
            }
        });

        ListView list = (ListView) findViewById(R.id.list_barcodes);
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToPhotoList(parent.getItemAtPosition(position).toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up folders that were created while another activity was on top.
        refreshBarcodes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_open_upload:
                Intent intent = new Intent(this, UploadActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }

    public void newPictures() {
        scanBarcode();
    }

    protected void refreshBarcodes() {
        ListView list = (ListView) findViewById(R.id.list_barcodes);
        BarcodeImageApp app = (BarcodeImageApp) this.getApplication();
        File dir = app.getStorageDir();
        // Without the permission nothing is listed yet; onRequestPermissionsResult calls back here
        // once it is granted.
        if (!isExternalStorageWritable()) {
            requestExternalStorageWritePermission();
        } else {
            if (dir != null) {
                if (!dir.isDirectory()) {
                    // A failed mkdirs only shows a message. The list is still built and stays
                    // empty, because listFiles returns null for a path that is not a directory.
                    if (!dir.mkdirs()) {
                        Snackbar.make(
                            findViewById(R.id.list_barcodes),
                            R.string.error_create_dir,
                            Snackbar.LENGTH_LONG
                        ).show();
                    }
                }
                File[] files = dir.listFiles();
                ArrayList<String> fileList = new ArrayList<String>();
                if (files != null) {
                    for (File f : files) {
                        // Each entry of the root is listed by name, and that name is the barcode
                        // passed on when the row is tapped.
                        fileList.add(f.getName());
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_list_item_1,
                    fileList
                );
                list.setAdapter(adapter);
            }
        }
    }

    protected void scanBarcode() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Restricted to the ZXing scanner app. If it is not installed, startActivityForResult
        // throws ActivityNotFoundException, and an error is shown.
        intent.setPackage("com.google.zxing.client.android");
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(findViewById(R.id.btn_scan_barcode), R.string.error_no_scanner, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // ZXing returns the decoded text in SCAN_RESULT. It becomes the folder name
                // unchanged, after the checks in createBarcodeDir.
                String contents = intent.getStringExtra("SCAN_RESULT");
                if (createBarcodeDir(contents)) {
                    goToPhotoList(contents);
                } else {
                    Snackbar.make(
                        findViewById(R.id.btn_scan_barcode),
                        R.string.error_create_dir,
                        Snackbar.LENGTH_LONG
                    ).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Snackbar.make(findViewById(R.id.btn_scan_barcode), R.string.scan_cancelled, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    protected void goToPhotoList(String barcode) {
        Intent intent = new Intent(this, PhotoListActivity.class);
        intent.putExtra(EXTRA_BARCODE, barcode);
        startActivity(intent);
    }

    /**
     * Returns true once the pictures and notes folders exist and the info file exists or has just
     * been written; any failed step returns false. First it checks that the barcode stays inside
     * the storage root. For ".." or "." the folder resolves to the root's parent or to the root
     * itself, and neither starts with the root path plus a separator, so nothing is created. An
     * existing info file is kept, so scanning the same barcode again keeps its first scan date.
     */
    protected boolean createBarcodeDir(String barcode) {
        BarcodeImageApp app = (BarcodeImageApp) this.getApplication();
        File barcodeDir = app.getBarcodeDir(barcode);
        if (!isInsideDir(app.getStorageDir(), barcodeDir)
            || !isInsideDir(barcodeDir, new File(barcodeDir, barcode + ".txt"))) {
            return false;
        }
        File dir = app.getPicturesDir(barcode);
        if (dir.isDirectory() || dir.mkdirs()) {
            dir = app.getNotesDir(barcode);
            if (dir.isDirectory() || dir.mkdirs()) {
                File infoFile = new File(app.getBarcodeDir(barcode), barcode + ".txt");
                return infoFile.isFile() || writeInfoFile(infoFile);
            }
        }
        return false;
    }

    private boolean isInsideDir(File base, File file) {
        try {
            // The added separator makes this a true path-prefix test, so a sibling folder such as
            // BarcodeImage2 does not pass for BarcodeImage.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Writes the two-line format that InfoEditorFragment reads: the scan time as an ISO timestamp,
     * then the first entry of the storageareas array as the default area.
     */
    protected boolean writeInfoFile(File file) {
        BarcodeImageApp app = (BarcodeImageApp) this.getApplication();
        String contents = app.getCurrentISODate() + "\n";
        contents += getResources().getStringArray(R.array.storageareas)[0] + "\n";
        if (!file.isFile()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                return false;
            }
        }
        PrintWriter writer;
        try {
            writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
        } catch (IOException ex) {
            return false;
        }
        writer.print(contents);
        writer.close();
        // PrintWriter swallows IOExceptions, so write errors only show up through checkError after
        // close.
        if (writer.checkError()) {
            return false;
        }
        // Registers the new file with the media scanner so other apps can see it.
        app.scanFile(file);
        return true;
    }

    protected boolean isExternalStorageWritable() {
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    protected void requestExternalStorageWritePermission() {
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            REQUEST_WRITE_ACCESS
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_ACCESS: {
                // An empty result array means the request was interrupted. That and a refusal both
                // close the activity, since nothing can be listed without the permission.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshBarcodes();
                } else {
                    finish();
                }
                return;
            }
        }
    }

}
