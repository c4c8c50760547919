/*
 * Launches the app through ColoringMainTest.launch, prints the visible view tree depth-first with
 * indentation, then draws the decor view into a bitmap of its size and writes it as a PNG.
 */
package rs.app.swcoloringbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start command: launches MainActivity under Robolectric, waits for the page, prints
 * the views that show and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        View window = ColoringMainTest.launch().get().getWindow().getDecorView();
        print(window, "");
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The window is in target/screen.png");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Ids above 0xffffff are treated as resource ids, whose top byte holds the package, so
        // generated or absent ids (NO_ID is -1) print no name.
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getId() > 0xffffff ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
