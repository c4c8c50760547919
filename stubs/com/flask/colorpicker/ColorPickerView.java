package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for QuadFlask's colour picker view, which no registry here serves: a strip showing the
 * selected colour above a row of colours spread round the hue circle; a tap on one selects it.
 * Every wheel type looks the same here.
 */
public class ColorPickerView extends LinearLayout {
    public enum WHEEL_TYPE {FLOWER}

    private final View preview;
    private int selectedColor;

    public ColorPickerView(Context context, int density, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        setOrientation(VERTICAL);
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        preview = new View(context);
        addView(preview, LayoutParams.MATCH_PARENT, height);
        LinearLayout row = new LinearLayout(context);
        addView(row, LayoutParams.MATCH_PARENT, height);
        for (int i = 0; i < density; i++) {
            final int color = Color.HSVToColor(new float[]{360f * i / density, 1, 1});
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(color);
                    if (listener != null)
                        listener.onColorSelected(color);
                }
            });
            row.addView(swatch, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        select(initialColor);
    }

    private void select(int color) {
        selectedColor = color;
        preview.setBackgroundColor(color);
    }

    public int getSelectedColor() {
        return selectedColor;
    }
}
