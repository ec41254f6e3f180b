/*
 * Uploads every file below the app's storage directory to an FTP server on a background thread,
 * then moves that directory into a dated archive. A click starts a thread whose runnable walks the
 * tree into a list, connects and logs in, and stores each file under a remote path derived from
 * its position relative to the storage root. UI work is posted through a Handler bound to the main
 * thread, so progress and Snackbar messages run there, in the order they were posted. A connection
 * or upload failure reports an error, resets the progress and returns without archiving; an
 * archive failure reports its own error.
 */
package de.beltarex.barcodeimage;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class UploadActivity extends AppCompatActivity {

    protected Button btn_upload;
    protected ProgressBar progress_upload;

    /**
     * The field is initialised while the activity is constructed on the main thread, so posted
     * runnables run on the UI thread; the worker thread changes views only through it.
     */
    protected Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        btn_upload = (Button)findViewById(R.id.btn_upload);
        progress_upload = (ProgressBar)findViewById(R.id.progress_upload);

        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonUploadClick(v);
            }
        });

    }


    /**
     * Each click starts its own thread with its own FTPClient.
     */
    protected void onButtonUploadClick(View v) {
        // Start uploading in a separate thread
        Thread upload = new Thread(new Runnable() {

                    // Shared by connect, uploadFile, ftp_mkdirs and disconnect; run assigns it
                    // before any of them is called.
                    public FTPClient conn;

                    public String HOST = "ftp.upload.example";
                    public int PORT = 21;
                    public String USERNAME = "FTP_USERNAME";
                    public String PASSWORD = "FTP_PASSWORD";

                    @Override
                    public void run() {
                        updateProgressBar(0);

                        // Collect all files which should be uploaded
                        File dir = ((BarcodeImageApp)getApplication()).getStorageDir();
                        ArrayList<File> files = new ArrayList<File>();
                        FileWalker fw = new FileWalker();
                        fw.walk(dir, files);
                        // Posted after the reset to 0, so the bar goes indeterminate with the new
                        // maximum until the first file's updateProgressBar switches it back.
                        setProgressBarMax(files.size());

                        // Connect to FTP server and upload all files
                        conn = new FTPClient();
                        try {
                            connect();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Runs even though connect failed, so a socket opened before a failed
                            // login is closed; disconnect swallows its own errors.
                            disconnect();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(progress_upload, R.string.error_ftp_connect, Snackbar.LENGTH_LONG).show();
                                }
                            });
                            updateProgressBar(0);
                            return;
                        }

                        try {
                            int counter = 0;

                            // The first failing file ends the loop; files already stored stay on
                            // the server. Catching Exception also covers runtime errors from the
                            // client.
                            for (File f : files) {
                                uploadFile(f);
                                counter++;

                                // Update the progress bar
                                updateProgressBar(counter);
                            }
                        }
                        catch (Exception ue) {
                            ue.printStackTrace();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(progress_upload, R.string.error_ftp_upload, Snackbar.LENGTH_LONG).show();
                                }
                            });
                            updateProgressBar(0);
                            return;
                        } finally {
                            // Runs on success and also after the catch block's return, so the
                            // connection is closed either way.
                            disconnect();
                        }

                        // Move the storage directory into the archive and recreate it empty
                        if (!archiveFiles()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(progress_upload, R.string.error_archive, Snackbar.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }

                        // Done
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(progress_upload, R.string.success_upload, Snackbar.LENGTH_LONG).show();
                                // With an empty file list no progress update follows
                                // setProgressBarMax, so this is what leaves indeterminate mode in
                                // that case.
                                progress_upload.setIndeterminate(false);
                            }
                        });
                    }


                    public void updateProgressBar(final int progress) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Return to determinate mode
                                progress_upload.setIndeterminate(false);
                                progress_upload.setProgress(progress);
                            }
                        });
                    }


                    public void setProgressBarMax(final int max) {
                        // Set progress bar in indeterminate state
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress_upload.setIndeterminate(true);
                                progress_upload.setMax(max);
                            }
                        });
                    }


                    public void connect() throws IOException {
                        conn.connect(HOST, PORT);
                        // A refused login returns false instead of throwing, so it is turned into
                        // an IOException carrying the server's reply, which run catches.
                        if (!conn.login(USERNAME, PASSWORD)) {
                            throw new IOException(conn.getReplyString());
                        }
                        // Passive mode makes the client open the data connections; binary type
                        // keeps the image bytes from ASCII line-ending conversion.
                        conn.enterLocalPassiveMode();
                        conn.setFileType(FTP.BINARY_FILE_TYPE);
                    }


                    // Each step swallows its IOException, so this can be called in any state,
                    // including after a failed connect.
                    public void disconnect() {
                        try {
                            conn.logout();
                        } catch (IOException e) {
                        }
                        try {
                            conn.disconnect();
                        } catch (IOException e) {
                        }
                    }


                    public void uploadFile(File localFile) throws FileNotFoundException, IOException {
                        // Create the remote filename based on the local file
                        File root = ((BarcodeImageApp)getApplication()).getStorageDir();
                        // Example: root /sdcard/BarcodeImage and file
                        // /sdcard/BarcodeImage/4711/a.jpg give "BarcodeImage/4711/a.jpg".
                        String remoteFile = getRelativePath(localFile, root, "BarcodeImage" + File.separator);

                        // Open read
                        InputStream in = new FileInputStream(localFile);

                        try {
                            // Create directories and upload file
                            ftp_mkdirs(remoteFile);
                            if (!conn.storeFile(remoteFile, in)) {
                                throw new IOException(conn.getReplyString());
                            }
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    }


                    public void ftp_mkdirs(String dirname) throws IOException {
                        // split takes a regex; with "/" as separator, "BarcodeImage/4711/a.jpg"
                        // yields three parts. The last part is the file name and is skipped, so
                        // mkd runs for "BarcodeImage/" and then "BarcodeImage/4711/". mkd's result
                        // is ignored, so directories that already exist do not stop the upload.
                        String[] dirs = dirname.split(File.separator);
                        StringBuilder current = new StringBuilder();

                        for (int i = 0; i < dirs.length - 1; i++) {
                            String s = dirs[i];
                            current.append(s);
                            current.append(File.separator);
                            conn.mkd(current.toString());
                        }
                    }


                    public boolean archiveFiles() {
                        BarcodeImageApp app = (BarcodeImageApp)getApplication();
                        File dir = app.getStorageDir();
                        // The archive lies beside the storage directory, in
                        // BarcodeImageArchive/<date filename>; the mkdirs call below creates
                        // BarcodeImageArchive itself if needed.
                        File archDir = new File(dir.getParentFile(), "BarcodeImageArchive" + File.separator + app.getDateFilename());
                        archDir.getParentFile().mkdirs();

                        // Rename original directory to move
                        if (dir.renameTo(archDir)) {
                            // Add this directory to the media library
                            app.scanDirectory(archDir);
                            // Recreate the original directory
                            dir.mkdirs();
                            return true;
                        }
                        else {
                            return false;
                        }
                    }


                    // Lists both paths' names from the filesystem root down, then skips the names
                    // shared with the root and joins the rest after the prefix. Once diff turns
                    // true it stays true, so every later name is appended. For root /a/b and file
                    // /a/b/c/d.jpg, the lists are ["", "a", "b", "c", "d.jpg"] and ["", "a", "b"],
                    // and the result is prefix + "c/d.jpg".
                    public String getRelativePath(File f, File root, String prefix) {
                        LinkedList<String> fList = new LinkedList<String>();
                        LinkedList<String> rList = new LinkedList<String>();

                        // Build a list of hierarchies for each side
                        while (f != null) {
                            fList.addFirst(f.getName());
                            f = f.getParentFile();
                        }

                        while (root != null) {
                            rList.addFirst(root.getName());
                            root = root.getParentFile();
                        }

                        // Now create the relative path
                        StringBuilder parts = new StringBuilder();
                        parts.append(prefix);
                        boolean diff = false;

                        for (int i = 0; i < fList.size(); i++) {
                            if (rList.size() > i) {
                                if (!fList.get(i).equals(rList.get(i))) {
                                    diff = true;
                                }
                            } else {
                                // The file path is deeper than the root, so this and every
                                // following name belong to the relative part.
                                diff = true;
                            }

                            if (diff) {
                                parts.append(fList.get(i));

                                // A separator goes between names but not after the last one.
                                if (i != fList.size() - 1) {
                                    parts.append(File.separator);
                                }
                            }
                        }
                        return parts.toString();
                    }


                    class FileWalker {
                        public void walk(File root, ArrayList<File> fileList) {
                            // listFiles returns null for a non-directory or on an I/O error; that
                            // branch adds nothing. Subdirectories are walked depth first, and
                            // their files join the same list.
                            File[] list = root.listFiles();
                            if (list == null) {
                                return;
                            }

                            for (File f : list) {
                                if (f.isDirectory()) {
                                    // Continue walk recursively
                                    walk(f, fileList);
                                }
                                else {
                                    // Add file to the list
                                    fileList.add(f);
                                }
                            }
                        }
                    }
                });

        // Start thread execution
        upload.start();
    }

}
