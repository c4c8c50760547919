package rs.app.swcoloringbook.util;

import android.graphics.Color;

public class Coloring_Utils {

    /**
     * The colour button's gradient, bottom to top: the colour itself fading into a lighter shade.
     */
    public static int[] colorSelectionButtonBackgroundGradient(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] *= 0.5f;
        hsv[2] = 0.5f + hsv[2] * 0.5f;
        return new int[]{color, Color.HSVToColor(Color.alpha(color), hsv)};
    }
}
