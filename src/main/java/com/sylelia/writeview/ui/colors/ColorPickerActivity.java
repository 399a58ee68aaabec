/*
 * Lets the user choose a color and returns it to the caller. The starting color comes in the
 * COLOR_VALUE extra and is set in both the picker and the preview panel; dragging the picker or
 * tapping a grid swatch updates them as well. Accepting puts the color at the front of the saved
 * list, stores that list through AppSettings and returns the color under the same extra.
 */
package com.sylelia.writeview.ui.colors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.writeview.R;
import com.sylelia.writeview.ui.colors.views.ColorPanelView;
import com.sylelia.writeview.ui.colors.views.ColorPickerView;
import com.sylelia.writeview.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerActivity extends Activity {

  ColorPickerView colorPicker;
  RecyclerView recyclerSavedColors;
  SavedColorsAdapter colorsAdapter;
  List<Integer> colors = new ArrayList<>();
  List<Integer> savedColors = new ArrayList<>();
  View imageButtonAccept;
  View imageButtonRemove;
  ColorPanelView colorSelected;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_color_picker);
    getWindow().getDecorView().setBackgroundColor(0xFF000000);

    recyclerSavedColors = findViewById(R.id.recyclerSavedColors);
    imageButtonAccept = findViewById(R.id.imageButtonSelect);
    imageButtonRemove = findViewById(R.id.imageButtonRemove);
    colorPicker = findViewById(R.id.colorPicker);
    colorSelected = findViewById(R.id.colorSelected);

    // Saved colors must be loaded before buildColorList runs, because it reads them.
    savedColors = AppSettings.getSavedColors();
    colors = buildColorList();

    if (getIntent() != null) {
      // Without the extra, the picker starts at opaque white.
      int defaultColor = getIntent().getIntExtra("COLOR_VALUE", 0xFFFFFFFF);
      colorPicker.setColor(defaultColor);
      colorSelected.setColor(defaultColor);
    }
    imageButtonAccept.setOnClickListener(view -> {
      int color = colorPicker.getColor();
      Intent intent = new Intent();
      intent.putExtra("COLOR_VALUE", color);
      // A new color goes to the front, and the oldest is dropped once the list passes nine, so it
      // holds at most nine, matching the nine odd slots in buildColorList. A color that is already
      // saved keeps its place.
      if (!savedColors.contains(color)) {
        savedColors.add(0, color);
        if (savedColors.size() > 9) {
          savedColors.remove(savedColors.size() - 1);
        }
      }
      AppSettings.saveColors(savedColors);
      // -1 is Activity.RESULT_OK.
      setResult(-1, intent);
      finish();
    });
    colorsAdapter = new SavedColorsAdapter(colors, color -> {
      colorPicker.setColor(color);
      colorSelected.setColor(color);
    });
    // With two columns, each row pairs a palette color on the left with a saved color on the
    // right.
    GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
    recyclerSavedColors.setHasFixedSize(true);
    recyclerSavedColors.setLayoutManager(layoutManager);
    recyclerSavedColors.setAdapter(colorsAdapter);

    colorPicker.setOnColorChangedListener(position -> {
      colorSelected.setColor(position);
    });
    colorPicker.setSliderTrackerColor(-1);
  }

  /**
   * Builds 18 swatches: even indices hold nine fixed palette colors, and odd indices start black
   * and are overwritten by saved colors in order. For example, saved colors [A, B] put A at index
   * 1 and B at index 3, leaving indices 5 to 17 black.
   */
  private List<Integer> buildColorList() {
    int color = Color.parseColor("#000000");
    List<Integer> list = new ArrayList<>();
    list.add(Color.parseColor("#D0021b"));
    list.add(color);
    list.add(Color.parseColor("#F086B5"));
    list.add(color);
    list.add(Color.parseColor("#F5A623"));
    list.add(color);
    list.add(Color.parseColor("#F8E71C"));
    list.add(color);
    list.add(Color.parseColor("#1EC659"));
    list.add(color);
    list.add(Color.parseColor("#4A90E2"));
    list.add(color);
    list.add(Color.parseColor("#9013FE"));
    list.add(color);
    list.add(Color.parseColor("#FFFFFF"));
    list.add(color);
    list.add(Color.parseColor("#000000"));
    list.add(color);
    for (int i = 0; i < savedColors.size(); i++) {
      list.set((i*2) + 1, savedColors.get(i));
    }
    return list;
  }
}
