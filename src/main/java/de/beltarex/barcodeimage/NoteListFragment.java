/*
 * Lists the notes of one barcode, each row showing the shortened first line of a note file. The
 * barcode arrives through the arguments bundle. The host must be a PhotoListActivity, which serves
 * both as the context and as the receiver of clicks. The list is rebuilt from the notes folder on
 * each resume, so edits made in the note editor show up on return.
 */
package de.beltarex.barcodeimage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class NoteListFragment extends Fragment {

    public static final String ARG_BARCODE = "barcode";
    protected static final int PREVIEW_MAX_LENGTH = 30;

    protected String barcode;
    /**
     * Set in onAttach, where a host of any other type throws, so the click handler and refresh use
     * it without checks.
     */
    protected PhotoListActivity mListener;

    public static NoteListFragment newInstance(String barcode) {
        NoteListFragment fragment = new NoteListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BARCODE, barcode);
        fragment.setArguments(args);
        return fragment;
    }

    public NoteListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            barcode = getArguments().getString(ARG_BARCODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.list_notes);
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the note's file name, not the preview text shown in the row.
                mListener.onNoteListItemClick(((Note) parent.getItemAtPosition(position)).filename);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhotoListActivity) {
            mListener = (PhotoListActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PhotoListActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshNotesList();
    }

    protected void refreshNotesList() {
        File dir = ((BarcodeImageApp)mListener.getApplication()).getNotesDir(barcode);
        // onResume runs after onCreateView has returned the view, so getView is available here.
        ListView list = (ListView) this.getView().findViewById(R.id.list_notes);
        File[] files = dir.listFiles();
        ArrayList<Note> fileList = new ArrayList<Note>();
        // Every file in the notes folder becomes a row, in the order listFiles returns them. Each
        // Note reads its file once, here, to build its preview.
        for (File f : files) {
            fileList.add(new Note(f));
        }
        ArrayAdapter<Note> adapter = new ArrayAdapter<Note>(
            mListener,
            android.R.layout.simple_list_item_1,
            fileList
        );
        list.setAdapter(adapter);
    }

    /**
     * Row model for the adapter: ArrayAdapter displays toString, which is the preview, while the
     * file name is kept for the click handler.
     */
    protected class Note {

        protected File file;
        public String filename;
        public String preview;

        public Note(File f) {
            file = f;
            filename = file.getName();
            preview = getPreview();
        }

        // First line of the note, shortened to PREVIEW_MAX_LENGTH characters
        protected String getPreview() {
            String s;
            try {
               BufferedReader br = new BufferedReader(new FileReader(file));
                s = br.readLine();
                if (s != null) {
                    // A 45-character line becomes its first 27 characters plus "...", 30 in total,
                    // so a preview never exceeds PREVIEW_MAX_LENGTH.
                    if (s.length() > PREVIEW_MAX_LENGTH) {
                        s = s.substring(0, PREVIEW_MAX_LENGTH - 3) + "...";
                    }
                } else {
                    // readLine returns null only for an empty file, which gets a placeholder text
                    // instead of a blank row.
                    s = getResources().getString(R.string.empty_file);
                }
                br.close();
            } catch (IOException e) {
                // A read error also becomes the row text, so one unreadable file does not stop the
                // list from loading.
                s = getResources().getString(R.string.error_read_file);
            }
            return s;
        }

        @Override
        public String toString() {
            return preview;
        }

    }

}
