/*
 * Tests the upload screen against a real Apache FtpServer on 127.0.0.1. setUp creates two barcodes
 * with one photo and one note each, and records every file under the storage root with its bytes.
 * Each test compares that snapshot with what reached the server, what stayed in the root and what
 * moved to the archive. upload() starts the screen, clicks upload and polls the Snackbar for the
 * final message. startServer builds a one-user server whose password and authorities decide
 * whether login and stores succeed.
 */
package de.beltarex.barcodeimage;

import static de.beltarex.barcodeimage.Screens.app;
import static de.beltarex.barcodeimage.Screens.colli;
import static de.beltarex.barcodeimage.Screens.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ProgressBar;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The app's FTP host name is pointed at this machine by src/test/resources/hosts, which surefire
 * hands the JVM; a real Apache FtpServer listens there on port 21.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    /**
     * Maps each path relative to the storage root to the file's bytes, taken before any upload.
     */
    private Map<String, byte[]> local;

    @Before
    public void setUp() throws Exception {
        for (String code : new String[] { "4711", "0815" }) {
            colli(code, "Dispatch");
            write(new File(app().getPicturesDir(code), code + "_photo.jpg"), "jpeg of " + code);
            write(new File(app().getNotesDir(code), code + "_note.txt"), "note on " + code);
        }
        local = files(app().getStorageDir().toPath());
        // Two barcodes with three files each (info, photo and note) give six.
        assertEquals(6, local.size());
    }

    @Test
    public void uploadStoresEveryFileThenArchives() throws Exception {
        Path home = Files.createTempDirectory("ftp");
        // The user logs in with the expected password and holds write permission, so every store
        // can succeed.
        FtpServer server = startServer(home, "FTP_PASSWORD", new WritePermission());
        try {
            Activity activity = upload(R.string.success_upload);

            // The server must hold the same relative paths under BarcodeImage in the user's home,
            // with identical bytes.
            assertEquals(local.keySet(), files(home.resolve("BarcodeImage")).keySet());
            for (Map.Entry<String, byte[]> file : files(home.resolve("BarcodeImage")).entrySet()) {
                assertArrayEquals(file.getKey(), local.get(file.getKey()), file.getValue());
            }
            ProgressBar progress = activity.findViewById(R.id.progress_upload);
            // Maximum and final progress both equal the file count, so there is one step per
            // stored file.
            assertEquals(6, progress.getMax());
            assertEquals(6, progress.getProgress());

            File root = app().getStorageDir();
            // After a full upload the root is empty. Its files sit in one timestamp-named
            // directory inside BarcodeImageArchive, beside the root.
            assertEquals(0, root.list().length);
            File[] archives = new File(root.getParentFile(), "BarcodeImageArchive").listFiles();
            assertEquals(1, archives.length);
            assertTrue(archives[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
            assertEquals(local.keySet(), files(archives[0].toPath()).keySet());
        } finally {
            server.stop();
        }
    }

    @Test
    public void connectFailureKeepsEveryFile() throws Exception {
        // No server runs here, so connecting fails and no file may be moved.
        upload(R.string.error_ftp_connect);
        assertEquals(local.keySet(), files(app().getStorageDir().toPath()).keySet());
    }

    @Test
    public void refusedLoginOrStoreKeepsEveryFile() throws Exception {
        // The wrong password makes the login fail, which the app reports with the same connect
        // error.
        FtpServer server = startServer(Files.createTempDirectory("ftp"), "OTHER_PASSWORD", new WritePermission());
        try {
            upload(R.string.error_ftp_connect);
        } finally {
            server.stop();
        }
        assertEquals(local.keySet(), files(app().getStorageDir().toPath()).keySet());

        // Logged in, but without the right to write.
        server = startServer(Files.createTempDirectory("ftp"), "FTP_PASSWORD");
        try {
            upload(R.string.error_ftp_upload);
        } finally {
            server.stop();
        }
        assertEquals(local.keySet(), files(app().getStorageDir().toPath()).keySet());
    }

    /** Clicks upload and waits for the upload thread's closing message, which must be the given one. */
    private static Activity upload(int message) throws InterruptedException {
        Activity activity = Robolectric.setupActivity(UploadActivity.class);
        activity.findViewById(R.id.btn_upload).performClick();
        // Polls every 50 ms for up to 30 s; snackbar() idles the main looper each time, so
        // messages posted by the upload thread get handled.
        long end = System.currentTimeMillis() + 30000;
        String shown = Screens.snackbar(activity);
        while (shown == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shown = Screens.snackbar(activity);
        }
        assertEquals(activity.getString(message), shown);
        return activity;
    }

    private static FtpServer startServer(Path home, String password, Authority... authorities) throws Exception {
        BaseUser user = new BaseUser();
        user.setName("FTP_USERNAME");
        user.setPassword(password);
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Arrays.asList(authorities));
        FtpServerFactory factory = new FtpServerFactory();
        // A properties-based user manager holds the single user saved into it.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Each test stops its server in a finally block so the next one can bind port 21 again.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Every file below dir by its path relative to dir, with its bytes. */
    private static Map<String, byte[]> files(Path dir) throws Exception {
        Map<String, byte[]> found = new TreeMap<String, byte[]>();
        try (Stream<Path> paths = Files.walk(dir)) {
            // A Stream can't be used in a for-each loop directly, so its iterator method is cast
            // to Iterable; only regular files are kept, not directories.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Keys are relative to dir, so trees under different roots can be compared key by
                // key.
                found.put(dir.relativize(path).toString(), Files.readAllBytes(path));
            }
        }
        return found;
    }
}
