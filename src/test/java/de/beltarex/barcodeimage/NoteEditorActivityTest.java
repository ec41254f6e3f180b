/*
 * Robolectric tests for notes: opening the editor from a barcode's screen, saving a new note,
 * loading and overwriting an existing one, and showing an error when a save fails. edit() starts
 * the editor with the barcode extra. It adds the file name extra only when a name is given;
 * without one the editor is expected to choose a new timestamped name. Files are checked on disk
 * through Screens.read, and the outcome on screen through the Snackbar text.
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

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorActivityTest {

    @Test
    public void newNoteFromTheColliScreenIsSaved() throws Exception {
        allowStorage();
        // colli creates the pictures and notes directories and the info file, as a scan would.
        colli("4711", "Receiving");
        Intent intent = new Intent().putExtra(MainActivity.EXTRA_BARCODE, "4711");
        PhotoListActivity colli = Robolectric.buildActivity(PhotoListActivity.class, intent).setup().get();
        colli.findViewById(R.id.btn_new_note).performClick();
        Intent started = shadowOf(colli).getNextStartedActivity();
        assertEquals(NoteEditorActivity.class.getName(), started.getComponent().getClassName());
        // Without the file name extra the editor is to start a new note rather than load one.
        assertFalse(started.hasExtra(NoteEditorActivity.EXTRA_FILENAME));

        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.txt_contents)).setText("Box is wet");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.btn_save_note));

        File[] notes = app().getNotesDir("4711").listFiles();
        assertEquals(1, notes.length);
        // The new note is named after the barcode, then an underscore, then a timestamp with
        // dashes in the time part, in the form 4711_yyyy-MM-dd_HH-mm-ss.txt.
        assertTrue(notes[0].getName(), notes[0].getName().matches("4711_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        assertEquals("Box is wet", read(notes[0]));
        assertEquals(editor.getString(R.string.success_save), snackbar(editor));
    }

    @Test
    public void existingNoteIsLoadedAndOverwritten() throws Exception {
        colli("4711", "Receiving");
        File note = write(new File(app().getNotesDir("4711"), "4711_note.txt"), "first\nsecond");
        NoteEditorActivity editor = edit("4711", note.getName());
        EditText text = editor.findViewById(R.id.txt_contents);
        // Loading adds a newline after every line, the last one included, so "first\nsecond" comes
        // back with a trailing newline. Saving writes the text exactly as typed, as the check on
        // the file shows.
        assertEquals("first\nsecond\n", text.getText().toString());

        text.setText("changed");
        shadowOf(editor).clickMenuItem(R.id.btn_save_note);
        assertEquals("changed", read(note));
    }

    @Test
    public void failedSaveIsShown() throws Exception {
        // No colli was created in this test, so the notes directory doesn't exist and the save is
        // expected to fail.
        NoteEditorActivity editor = edit("4711", null);
        shadowOf(editor).clickMenuItem(R.id.btn_save_note);
        assertEquals(editor.getString(R.string.error_save_note), snackbar(editor));

        // A full storage: the write itself fails.
        colli("4711", "Receiving");
        editor = edit("4711", null);
        // editor.filename, read straight from the activity, is the name the new note will be saved
        // under. A symbolic link there to the Linux device /dev/full lets the file open, so that
        // only the write fails.
        Files.createSymbolicLink(new File(app().getNotesDir("4711"), editor.filename).toPath(), Paths.get("/dev/full"));
        ((EditText) editor.findViewById(R.id.txt_contents)).setText("Box is wet");
        shadowOf(editor).clickMenuItem(R.id.btn_save_note);
        assertEquals(editor.getString(R.string.error_save_note), snackbar(editor));
    }

    private static NoteEditorActivity edit(String barcode, String filename) {
        Intent intent = new Intent().putExtra(NoteEditorActivity.EXTRA_BARCODE, barcode);
        if (filename != null) {
            intent.putExtra(NoteEditorActivity.EXTRA_FILENAME, filename);
        }
        return Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
    }
}
