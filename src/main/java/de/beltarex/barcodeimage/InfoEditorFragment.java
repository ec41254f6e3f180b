/*
 * Shows and edits the storage area of one barcode, which is kept as the second line of its info
 * file, below the scan date. The barcode arrives through the bundle set by newInstance, and the
 * application object is picked up in onAttach. onCreateView reads the info file to preselect the
 * spinner. It then attaches the listener that rewrites the file on every selection.
 */
package de.beltarex.barcodeimage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class InfoEditorFragment extends Fragment {

    protected static final String ARG_BARCODE = "barcode";

    private Activity activity;
    /**
     * Set in onAttach, which runs before onCreate and onCreateView, so the file access in
     * onCreateView can use it.
     */
    private BarcodeImageApp app;
    protected String barcode;
    protected Spinner spinner_storagearea;

    public static InfoEditorFragment newInstance(String barcode) {
        InfoEditorFragment fragment = new InfoEditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BARCODE, barcode);
        fragment.setArguments(args);
        return fragment;
    }

    public InfoEditorFragment() {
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
        View view = inflater.inflate(R.layout.fragment_info_editor, container, false);

        spinner_storagearea = (Spinner) view.findViewById(R.id.spinner_storagearea);

        // The info file holds the scan date in the first line and the storage area in the second
        String selectedArea = null;
        try {
            BufferedReader br = new BufferedReader(
                new FileReader(
                    new File(app.getBarcodeDir(barcode), barcode + ".txt")
                )
            );
            br.readLine();
            selectedArea = br.readLine();
            br.close();
        } catch (IOException e) {
            Snackbar.make(spinner_storagearea, R.string.error_read_info, Snackbar.LENGTH_LONG).show();
        }
        // If the read fails or there is no second line, the spinner stays on its default item.
        if (selectedArea != null) {
            // Relies on the spinner's adapter being an ArrayAdapter; the stored text is looked up
            // among its entries.
            ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) spinner_storagearea.getAdapter();
            int spinnerPosition = adapter.getPosition(selectedArea);
            spinner_storagearea.setSelection(spinnerPosition);
        }

        spinner_storagearea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onStorageAreaSelected(parent.getItemAtPosition(position).toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
            app = (BarcodeImageApp)activity.getApplication();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rewrites the whole info file, so it first reads the scan date back from line one to keep it.
     * If that read fails it returns without writing, which leaves the file as it was instead of
     * dropping the date. The output keeps the same two-line layout that MainActivity.writeInfoFile
     * produces.
     */
    protected void onStorageAreaSelected(String item) {
        File file = new File(app.getBarcodeDir(barcode), barcode + ".txt");
        String scanDate;
        try {
            BufferedReader br = new BufferedReader(
                new FileReader(file)
            );
            scanDate = br.readLine();
            br.close();
        } catch (IOException e) {
            Snackbar.make(spinner_storagearea, R.string.error_read_info, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Uses the spinner's current selection, not the item argument.
        String selectedArea = spinner_storagearea.getSelectedItem().toString();
        String contents = scanDate + "\n" + selectedArea + "\n";
        try {
            // PrintWriter does not throw on write errors, so a failed checkError after close is
            // turned into an IOException and reaches the error message.
            PrintWriter writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
            writer.print(contents);
            writer.close();
            if (writer.checkError()) {
                throw new IOException();
            }
        } catch (IOException e) {
            Snackbar.make(spinner_storagearea, R.string.error_read_info, Snackbar.LENGTH_LONG).show();
        }
    }

}
