/*
 * Shows a fixed grid of color swatches and reports the color of a tapped swatch to a callback.
 * Each holder remembers the color it was last bound with, so a recycled view reports its current
 * color rather than one from an earlier position.
 */
package com.sylelia.writeview.ui.colors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.writeview.R;

import java.util.List;

public class SavedColorsAdapter extends RecyclerView.Adapter<SavedColorsAdapter.SavedColorsViewHolder> {

  private List<Integer> items;
  private SavedColorsAction listener;

  public SavedColorsAdapter(List<Integer> items,
      SavedColorsAction listener) {
    this.items = items;
    this.listener = listener;
  }

  @Override public SavedColorsViewHolder onCreateViewHolder(ViewGroup parent, int i) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.view_item_color, parent, false);
    return new SavedColorsViewHolder(view, listener);
  }

  @Override public void onBindViewHolder(SavedColorsViewHolder viewHolder, int i) {
    // Positions past the end of the list show black.
    viewHolder.bind(i < items.size() ? items.get(i) : 0xFF000000);
  }

  @Override public int getItemCount() {
    // Fixed at 18, the length of the list ColorPickerActivity builds, whatever the list's actual
    // size.
    return 18;
  }

  public interface SavedColorsAction {
    void onClick(int position);
  }

  public static class SavedColorsViewHolder extends RecyclerView.ViewHolder {

    private View colorView;
    private SavedColorsAction listener;
    private int color;

    public SavedColorsViewHolder(View itemView, SavedColorsAction listener) {
      super(itemView);

      this.listener = listener;
      this.colorView = itemView.findViewById(R.id.colorView);
      this.itemView.setOnClickListener(v -> {
        // The callback receives the bound color value itself, not the adapter position.
        this.listener.onClick(color);
      });
    }

    public void bind(int color) {
      this.color = color;
      colorView.setBackgroundColor(color);
    }
  }
}
