/*
 * Exercises the multi-image picker under Robolectric. The first test writes two coloured PNGs and
 * one empty file into external storage. It then opens the picker from HomeActivity's pickPictures
 * button, selects both tiles in reverse grid order and presses Done. It checks that the returned
 * URIs reach DrawView as tiles of exactly those two colours. The second test checks that pressing
 * Done with nothing selected keeps the picker open and shows a toast.
 */
package com.talvetor.facecollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.GridView;

import com.talvetor.facecollage.polypicker.ImagePickerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    @Test
    public void chosenPicturesBecomeTiles() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/sub");
        dir.mkdirs();
        for (int c : new int[] {Color.RED, Color.BLUE}) {
            HomeActivityTest.writePng(new File(dir, c + ".png"), c);
        }
        // A zero-length file, so the grid count of 2 asserted below only holds if the picker
        // leaves out files like this one.
        new File(dir, "empty.png").createNewFile();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.pickPictures).performClick();
        // The same started intent is used twice: it builds the picker, and it is handed back to
        // HomeActivity with the result, so the result is matched to this request.
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(R.id.pickerGrid);
        assertEquals(2, grid.getChildCount());
        // Item 1 is selected before item 0. The check on uris[0] therefore requires the result to
        // keep selection order, not grid order.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.pickerDone).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        Parcelable[] uris = result.getParcelableArrayExtra("com.talvetor.picker.extra.selected_image_uris");
        // The grid's items are strings, so each one is compared with the URI's toString.
        assertEquals(grid.getItemAtPosition(1), uris[0].toString());
        shadowOf(home).receiveResult(started.intent, shadowOf(picker).getResultCode(), result);
        // tiles is a private field of DrawView read by reflection. Renaming it, or making it
        // something other than a List of Bitmap, breaks this test at run time.
        Field tiles = DrawView.class.getDeclaredField("tiles");
        tiles.setAccessible(true);
        Set<Integer> colours = new HashSet<>();
        for (Bitmap t : (List<Bitmap>) tiles.get(home.findViewById(R.id.drawView))) {
            // Sampling (40, 40) needs every tile to be at least 41 by 41 pixels.
            colours.add(t.getPixel(40, 40));
        }
        // A set ignores order and duplicates, so this only proves both colours arrived and no
        // third one did.
        assertEquals(Set.of(Color.RED, Color.BLUE), colours);
    }

    @Test
    public void doneWithNothingChosenStays() {
        // Built with no intent, so nothing is preselected.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        picker.findViewById(R.id.pickerDone).performClick();
        // Not finishing, together with the null result intent, shows the click did neither
        // finish() nor setResult.
        assertFalse(picker.isFinishing());
        assertNull(shadowOf(picker).getResultIntent());
        assertEquals(picker.getString(R.string.no_pictures_chosen), ShadowToast.getTextOfLatestToast());
    }
}
