/*
 * Opens ColorPickerActivity with a starting colour in the COLOR_VALUE extra and presses its select
 * button. It checks the result intent and the saved-colour list kept by AppSettings. Picking an
 * already saved colour returns it and leaves the list order alone. Selecting a new colour puts it
 * first and keeps the list at nine entries.
 */
package com.sylelia.feltcards.ui.writing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.writeview.R;
import com.sylelia.writeview.ui.colors.ColorPickerActivity;
import com.sylelia.writeview.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    /**
     * The picker starts on the colour passed as COLOR_VALUE.
     */
    private static ColorPickerActivity openPicker(int color) {
        return Robolectric.buildActivity(ColorPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class).putExtra("COLOR_VALUE", color))
                .setup().get();
    }

    @Test
    public void aSavedColourIsPickedAndComesBackAsColorValue() {
        // Seeds two saved colours before the picker opens, so its saved-colour list shows them.
        AppSettings.saveColors(Arrays.asList(Color.rgb(10, 20, 30), Color.rgb(40, 50, 60)));
        ColorPickerActivity picker = openPicker(Color.BLACK);

        // the right-hand cell of the second row holds the second saved colour
        RecyclerView saved = picker.findViewById(R.id.recyclerSavedColors);
        saved.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Select finishes the picker with RESULT_OK and the chosen colour under COLOR_VALUE.
        picker.findViewById(R.id.imageButtonSelect).performClick();

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Color.rgb(40, 50, 60), shadow.getResultIntent().getIntExtra("COLOR_VALUE", 0));
        // a colour already saved keeps its place
        assertEquals(Arrays.asList(Color.rgb(10, 20, 30), Color.rgb(40, 50, 60)), AppSettings.getSavedColors());
    }

    @Test
    public void aNewColourGoesFirstAndTheSavedListKeepsNine() {
        List<Integer> nine = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            nine.add(Color.rgb(i, i, i));
        }
        AppSettings.saveColors(nine);
        // Selects the starting colour straight away without touching the saved list.
        openPicker(Color.rgb(200, 100, 0)).findViewById(R.id.imageButtonSelect).performClick();

        // With nine saved colours and one new one, the new colour goes to index 0 and the old
        // ninth, rgb(9, 9, 9), drops off, so the list stays at nine.
        List<Integer> expected = new ArrayList<>(nine.subList(0, 8));
        expected.add(0, Color.rgb(200, 100, 0));
        assertEquals(expected, AppSettings.getSavedColors());
    }
}
