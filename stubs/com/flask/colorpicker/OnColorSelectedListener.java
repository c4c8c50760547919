package com.flask.colorpicker;

/**
 * Stand-in for QuadFlask's colour picker listener, which no registry here serves.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
