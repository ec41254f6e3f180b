package de.beltarex.barcodeimage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the screen tests share: the storage root, the user's "Allow" and the Snackbar's text. */
class Screens {

    static BarcodeImageApp app() {
        return (BarcodeImageApp) RuntimeEnvironment.getApplication();
    }

    static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A colli as a scan leaves it, with the given storage area in its info file. */
    static File colli(String code, String area) throws IOException {
        app().getPicturesDir(code).mkdirs();
        app().getNotesDir(code).mkdirs();
        return write(new File(app().getBarcodeDir(code), code + ".txt"), "2026-12-16T10:00:00+01:00\n" + area + "\n");
    }

    static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The text of the Snackbar shown on the activity, or null. */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
