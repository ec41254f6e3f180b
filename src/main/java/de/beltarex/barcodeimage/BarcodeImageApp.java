/*
 * Lays out where the app keeps its data on external storage and formats timestamps for it. Each
 * barcode gets its own folder under a fixed app folder, with a pictures folder and a notes folder
 * inside. The scan methods hand written files to the media scanner so other apps can see them.
 */
package de.beltarex.barcodeimage;

import android.app.Application;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BarcodeImageApp extends Application {

    protected static final String DIR_APP = "BarcodeImage";
    protected static final String DIR_PICTURES = "pictures";
    protected static final String DIR_NOTES = "notes";

    /**
     * Root of every barcode folder; this only builds the path, and the activities create the
     * folder when needed.
     */
    public File getStorageDir() {
        return new File(
            Environment.getExternalStorageDirectory(),
            DIR_APP
        );
    }

    public File getBarcodeDir(String barcode) {
        return new File(getStorageDir(), barcode);
    }

    public File getPicturesDir(String barcode) {
        return new File(getBarcodeDir(barcode), DIR_PICTURES);
    }

    public File getNotesDir(String barcode) {
        return new File(getBarcodeDir(barcode), DIR_NOTES);
    }

    /**
     * Builds the UTC offset by hand and splices it into the pattern as a quoted literal. For +5:30
     * the offset is 19800000 ms, so 19800000/3600000 = 5 and 19800000/60000 % 60 = 30, giving
     * "+05:30". For -3:30 both parts come out negative, abs turns them into "-03:30", and the sign
     * is taken from the raw offset.
     */
    protected String getCurrentISODate() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // Taken at the current instant, so a daylight saving shift is included in the offset.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        String offset = String.format(
            "%02d:%02d",
            Math.abs(offsetInMillis / 3600000),
            Math.abs(offsetInMillis / 60000 % 60)
        );
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'"+offset+"'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    protected String getDateFilename() {
        TimeZone tz = TimeZone.getDefault();
        // Uses only dashes and an underscore, so the result fits in a file name and names sort in
        // time order.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    public void scanFile(File file) {
        MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null, null);
    }

    /**
     * Recurses into subfolders, each with its own scan request, then scans this folder's plain
     * files in one batch.
     */
    public void scanDirectory(File root) {
        File[] files = root.listFiles();
        ArrayList<String> toBeScanned = new ArrayList<String>();
        for (File file : files) {
            if (file.isDirectory()) {
                scanDirectory(file);
            } else {
                toBeScanned.add(file.getAbsolutePath());
            }
        }
        String[] toBeScannedStr = new String[toBeScanned.size()];
        toBeScanned.toArray(toBeScannedStr);
        MediaScannerConnection.scanFile(this, toBeScannedStr, null, null);
    }

}
