/*
 * Lists the non-empty JPEG and PNG files found under external DCIM and Pictures, including
 * subfolders, and shows them in a grid of square cells a third of the screen wide. Tapping a cell
 * toggles its path in the chosen list and its highlight colour. Done sends the chosen paths back
 * as an array of Uri extras in the order they were tapped, or shows a toast and stays open if
 * nothing is chosen. Both lists are filled and read only on the UI thread.
 */
package com.talvetor.facecollage.polypicker;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvetor.facecollage.HomeActivity;
import com.talvetor.facecollage.R;
import com.talvetor.facecollage.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the pictures in DCIM and Pictures as a grid. Taps select or deselect them, and Done
 * returns the chosen files as URIs of their paths, in the order they were chosen.
 */
public class ImagePickerActivity extends AppCompatActivity {

    /**
     * Key under which the result intent carries the Parcelable array of chosen URIs.
     */
    private static final String EXTRA_SELECTED_IMAGE_URIS = "com.talvetor.picker.extra.selected_image_uris";

    /**
     * Opaque ARGB background painted behind a chosen cell; the 8-pixel padding lets it show as a
     * frame.
     */
    private static final int SELECTED_COLOR = 0xff33b5e5;

    /**
     * Every found picture in scan order: DCIM first, then Pictures, each folder depth first. Grid
     * positions index this list.
     */
    private final List<String> paths = new ArrayList<String>();
    /**
     * Chosen paths in tap order; that order is the order of the returned URIs.
     */
    private final List<String> chosen = new ArrayList<String>();
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_picker);

        addPictures(new File(Environment.getExternalStorageDirectory(), "DCIM"));
        addPictures(new File(Environment.getExternalStorageDirectory(), "Pictures"));
        // Cells are a third of the screen width high, and pictures are decoded to that size to
        // keep memory down.
        this.cellSize = ImageUtils.getScreenSize(this) / 3;

        final GridView grid = (GridView) findViewById(R.id.pickerGrid);
        grid.setAdapter(new BaseAdapter() {

            public int getCount() {
                return ImagePickerActivity.this.paths.size();
            }

            public Object getItem(final int position) {
                return ImagePickerActivity.this.paths.get(position);
            }

            public long getItemId(final int position) {
                return position;
            }

            public View getView(final int position, final View convertView, final ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(ImagePickerActivity.this);
                    // Width fills the grid column; the fixed height makes the cell square when the
                    // grid has three columns.
                    view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ImagePickerActivity.this.cellSize));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setPadding(8, 8, 8, 8);
                }
                final String path = ImagePickerActivity.this.paths.get(position);
                // The picture is decoded again each time a cell is bound, with no cache kept here.
                view.setImageBitmap(HomeActivity.decodeSampledBitmap(path, ImagePickerActivity.this.cellSize,
                        ImagePickerActivity.this.cellSize));
                // Recycled views keep their old background, so the highlight is set for every
                // bind, not only for new views.
                showChosen(view, path);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String path = ImagePickerActivity.this.paths.get(position);
                // remove returns false when the path was not chosen, so one tap adds it and the
                // next removes it.
                if (!ImagePickerActivity.this.chosen.remove(path)) {
                    ImagePickerActivity.this.chosen.add(path);
                }
                showChosen(view, path);
            }
        });

        findViewById(R.id.pickerDone).setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if (ImagePickerActivity.this.chosen.isEmpty()) {
                    Toast.makeText(ImagePickerActivity.this, R.string.no_pictures_chosen, Toast.LENGTH_SHORT).show();
                    return;
                }
                final Parcelable[] uris = new Parcelable[ImagePickerActivity.this.chosen.size()];
                for (int i = 0; i < uris.length; i++) {
                    // An absolute path such as /storage/DCIM/a.jpg parses to a URI that has a path
                    // but no scheme.
                    uris[i] = Uri.parse(ImagePickerActivity.this.chosen.get(i));
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_IMAGE_URIS, uris));
                finish();
            }
        });
    }

    private void showChosen(final View view, final String path) {
        view.setBackgroundColor(this.chosen.contains(path) ? SELECTED_COLOR : Color.TRANSPARENT);
    }

    /** Adds the non-empty .jpg, .jpeg and .png files in dir and its subfolders. */
    private void addPictures(final File dir) {
        // listFiles returns null for a missing or unreadable folder, which simply adds nothing.
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            // Lower-cased with Locale.US so .JPG or .Png match too, whatever the device locale's
            // case rules are.
            final String name = file.getName().toLowerCase(Locale.US);
            if (file.isDirectory()) {
                addPictures(file);
            } else if (file.length() > 0 && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                this.paths.add(file.getAbsolutePath());
            }
        }
    }
}
