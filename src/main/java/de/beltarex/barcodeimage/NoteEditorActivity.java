/*
 * Edits one text note of a barcode, stored as a file in that barcode's notes folder. When started
 * with a file name extra, it loads that file into the text field. Without one it only picks a
 * fresh timestamped name, and the file is created on the first save from the toolbar. Every path
 * is built from the barcode extra.
 */
package de.beltarex.barcodeimage;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class NoteEditorActivity extends AppCompatActivity {

    /**
     * Same key as MainActivity.EXTRA_BARCODE, so either constant can fill this extra.
     */
    public static final String EXTRA_BARCODE = "de.beltarex.barcodeimage.BARCODE";
    public static final String EXTRA_FILENAME = "de.beltarex.barcodeimage.NOTE_FILENAME";
    static final String FILENAME_EXTENSION = ".txt";

    protected String barcode;
    /**
     * A bare name relative to the notes folder. It stays fixed while the activity lives, so each
     * save overwrites the same file.
     */
    protected String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_editor);
        setTitle(R.string.note);
        Intent intent = getIntent();
        barcode = intent.getStringExtra(EXTRA_BARCODE);
        if (intent.hasExtra(EXTRA_FILENAME)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            File file = new File(
                ((BarcodeImageApp)getApplication()).getNotesDir(barcode),
                filename
            );
            String line;
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                // A newline is appended after each line, so a file without a trailing newline
                // gains one the next time it is saved.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append("\n");
                }
                br.close();
                EditText txt_contents = (EditText) findViewById(R.id.txt_contents);
                txt_contents.setText(text.toString());
            } catch (IOException e) {
                // A note that cannot be read closes the editor, instead of showing an empty field
                // that a save would write over the file.
                finish();
            }
        } else {
            File file = createNote();
            filename = file.getName();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_note_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_save_note:
                if (saveNote()) {
                    Snackbar.make(
                        findViewById(R.id.txt_contents),
                        R.string.success_save,
                        Snackbar.LENGTH_LONG
                    ).show();
                } else {
                    Snackbar.make(
                        findViewById(R.id.txt_contents),
                        R.string.error_save_note,
                        Snackbar.LENGTH_LONG
                    ).show();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Writes the whole text field over the file as UTF-8 and returns whether that worked;
     * onOptionsItemSelected picks its snackbar from the result. The file is created first on the
     * first save of a new note.
     */
    protected boolean saveNote() {
        EditText txt_contents = (EditText) findViewById(R.id.txt_contents);
        String contents = txt_contents.getText().toString();
        File file = new File(
            ((BarcodeImageApp)this.getApplication()).getNotesDir(barcode),
            filename
        );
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
        // After the writer is open, checkError is the only way a write failure is reported.
        if (writer.checkError()) {
            return false;
        }
        ((BarcodeImageApp)getApplication()).scanFile(file);
        return true;
    }

    /**
     * Only builds the path and does not touch the disk. For barcode ABC the name is "ABC_" plus
     * getDateFilename's timestamp plus ".txt", so one barcode's notes sort by creation time.
     */
    protected File createNote() {
        String timestamp = ((BarcodeImageApp)getApplication()).getDateFilename();
        String filename = barcode + "_" + timestamp + FILENAME_EXTENSION;
        File dir = ((BarcodeImageApp)getApplication()).getNotesDir(barcode);
        return new File(dir, filename);
    }

}
