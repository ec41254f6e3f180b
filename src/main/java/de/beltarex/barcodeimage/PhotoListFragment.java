/*
 * Shows the file names found in one barcode's pictures directory as a plain text list. newInstance
 * stores the barcode in the fragment's arguments, and onCreate reads it back into the barcode
 * field. onResume rebuilds the list each time the fragment comes to the front, so refreshPhotoList
 * needs the view from onCreateView to exist already. The directory comes from the application
 * object's getPicturesDir, and each refresh installs a fresh adapter with the current names.
 */
package de.beltarex.barcodeimage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the file names of a barcode's pictures.
 */
public class PhotoListFragment extends Fragment {

    /**
     * Key under which newInstance stores the barcode and onCreate reads it back; both must use
     * this same key.
     */
    public static final String ARG_BARCODE = "barcode";

    /**
     * Stays null when the fragment has no arguments, and is then handed to getPicturesDir as it
     * is.
     */
    protected String barcode;

    /**
     * The barcode goes into the arguments Bundle because the framework keeps that Bundle and
     * restores it when it recreates the fragment, which a constructor parameter would not survive.
     */
    public static PhotoListFragment newInstance(String barcode) {
        PhotoListFragment fragment = new PhotoListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BARCODE, barcode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework calls this no-argument constructor when it recreates the fragment, so the
     * barcode must arrive through the arguments.
     */
    public PhotoListFragment() {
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_photo_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here shows a photo taken with the camera after returning.
        refreshPhotoList();
    }

    protected void refreshPhotoList() {
        File dir = ((BarcodeImageApp)getActivity().getApplication()).getPicturesDir(barcode);
        ListView list = (ListView) this.getView().findViewById(R.id.list_photos);
        // The pictures directory must exist (createBarcodeDir makes it), since listFiles()
        // returns null otherwise.
        File[] files = dir.listFiles();
        ArrayList<String> fileList = new ArrayList<String>();
        // Only the names are kept, not full paths, in whatever order listFiles returns them;
        // nothing is sorted, and subdirectories are listed by name too.
        for (File f : files) {
            fileList.add(f.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            getActivity(),
            android.R.layout.simple_list_item_1,
            fileList
        );
        // A new adapter replaces the old one on each refresh, so repeated resumes never stack
        // duplicate entries.
        list.setAdapter(adapter);
    }

}
