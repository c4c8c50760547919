package rs.app.swcoloringbook;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

/**
 * The page being colored, which a recreated screen reuses, the selected colour and the fills.
 */
public class Library {
    private static Library instance;

    private Bitmap bitmap;
    private int selectedColor = Color.RED;
    /**
     * One entry per fill, oldest first: the colour that the region had, then the offsets
     * (y * width + x) of the region's pixels.
     */
    public ArrayList<int[]> vectorArray = new ArrayList<>();

    public static Library getInstance() {
        if (instance == null)
            instance = new Library();
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Another page drops the fills. */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != this.bitmap)
            vectorArray.clear();
        this.bitmap = bitmap;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    /** Takes the newest fill off the list; null when there is none. */
    public int[] getLastVectorArray() {
        return vectorArray.isEmpty() ? null : vectorArray.remove(vectorArray.size() - 1);
    }
}
