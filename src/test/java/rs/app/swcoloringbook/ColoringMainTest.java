/*
 * Robolectric tests that launch MainActivity, press ColoringMain's static buttons and feed built
 * touch events to ColoringView, then check the page's pixels, Library's fill list, the undo
 * button, the colour and stroke dialogs and the saved file. setUp resets static flags and the
 * selected colour before relaunching, because these outlive any one activity. touch and drag work
 * in view coordinates, while pageCenter and getPixel read page coordinates.
 */
package rs.app.swcoloringbook;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.flask.colorpicker.ColorPickerView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import ads.Interstitial;
import rs.app.swcoloringbook.fragment.ColoringMain;
import rs.app.swcoloringbook.util.Coloring_Utils;

@RunWith(RobolectricTestRunner.class)
public class ColoringMainTest {
    /**
     * Full ARGB values, since getPixel returns alpha too and an opaque pixel only equals a colour
     * with 0xFF alpha.
     */
    static final int RED = 0xFFFF0000, WHITE = 0xFFFFFFFF;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ColoringView view;
    int cx, cy;

    /** Starts the app as its host would (Picasso's provider included) and waits for the page. */
    static ActivityController<MainActivity> launch() {
        // Picasso's provider is created and attached before the activity, so it exists when the
        // screen starts loading.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The page arrives after setup returns, so launch waits until the view holds a bitmap.
        waitFor(() -> ((ColoringView) controller.get().findViewById(R.id.coloringView)).mBitmap != null);
        return controller;
    }

    static void waitFor(BooleanSupplier done) {
        // Polls at most 300 times, each advancing the main looper by 10 ms and sleeping 10 ms of
        // real time, so it gives up after roughly three seconds without failing; the caller's
        // assertions decide.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets work on other threads move on, which idleFor alone does not, as
            // it only runs main-looper tasks.
            LockSupport.parkNanos(10_000_000);
        }
    }

    @Before
    public void setUp() {
        // A fresh process: the fragment's static modes start off.
        ColoringView.modified = ColoringMain.draw_b = ColoringMain.zoom_b = false;
        // The view takes its paint colour from Library when it is built, so selecting red here
        // makes fills and lines red.
        Library.getInstance().setSelectedColor(RED);
        controller = launch();
        activity = controller.get();
        view = activity.findViewById(R.id.coloringView);
        cx = view.getWidth() / 2;
        cy = view.getHeight() / 2;
    }

    /** Sends a touch with one finger at x, or two at x and x2. */
    void touch(int action, float x, float... x2) {
        PointerProperties[] properties = new PointerProperties[1 + x2.length];
        PointerCoords[] coords = new PointerCoords[properties.length];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = i == 0 ? x : x2[0];
            coords[i].y = cy;
        }
        view.dispatchTouchEvent(obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * One move between down and up: in line mode this draws a straight segment at height cy, in
     * zoom mode it pans by x1 - x0.
     */
    void drag(float x0, float x1) {
        touch(ACTION_DOWN, x0);
        touch(ACTION_MOVE, x1);
        touch(ACTION_UP, x1);
    }

    int pageCenter() {
        // Page coordinates: the fill tests treat this pixel as lying in the same region as the
        // view's centre.
        return view.mBitmap.getPixel(150, 150);
    }

    File[] saved() {
        File[] files = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Coloring Book").listFiles();
        return files == null ? new File[0] : files;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: stops descending once root matches or is not a group, and returns the first
        // match in child order, or null.
        for (int i = 0; !type.isInstance(root) && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return type.isInstance(root) ? type.cast(root) : null;
    }

    @Test
    public void startShowsThePageWithItsTools() {
        // Once loaded, the spinner is hidden and every tool shows, while undo stays hidden with
        // nothing to undo.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        for (int id : new int[]{R.id.coloringView, R.id.colorPickerButton, R.id.stroke, R.id.draw, R.id.draw_canvas, R.id.zoom})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, ColoringMain.back.getVisibility());
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Coloring Book", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The Up item reaches MainActivity.onOptionsItemSelected, whose back press finishes the
        // activity because the first fragment was added without a back-stack entry.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageThatCannotLoadLeavesThroughTheBackStack() {
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().replace(android.R.id.content, ColoringMain.newInstance("file:///android_asset/none.png", "none"))
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // One entry right after the commit, so the later zero shows the failed load popped the
        // fragment.
        assertEquals(1, fm.getBackStackEntryCount());
        waitFor(() -> fm.getBackStackEntryCount() == 0);
        assertEquals(0, fm.getBackStackEntryCount());
    }

    @Test
    public void recreationKeepsTheColoredPageWithoutLoading() {
        ColoringMain.draw.performClick();
        touch(ACTION_DOWN, cx);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ColoringView recreated = controller.get().findViewById(R.id.coloringView);
        // The same object: the recreated view takes Library's page, so the fill survives and
        // nothing is loaded again.
        assertSame(Library.getInstance().getBitmap(), recreated.mBitmap);
        assertEquals(RED, recreated.mBitmap.getPixel(150, 150));
        assertEquals(View.VISIBLE, ColoringMain.back.getVisibility());
    }

    @Test
    public void fillColorsTheTouchedRegionUpToItsEdge() {
        ColoringMain.draw.performClick();
        touch(ACTION_DOWN, cx);
        assertEquals(RED, pageCenter());
        assertEquals(WHITE, view.mBitmap.getPixel(5, 5));
        assertEquals(1, Library.getInstance().vectorArray.size());
        assertTrue(ColoringView.modified);
        assertEquals(View.VISIBLE, ColoringMain.back.getVisibility());
        // The same colour again changes nothing.
        touch(ACTION_DOWN, cx);
        // fill returns before recording anything when the touched pixel already has the paint
        // colour, so the list keeps one entry.
        assertEquals(1, Library.getInstance().vectorArray.size());
    }

    @Test
    public void dragDrawsALineInThePaintColour() {
        drag(cx - 50, cx + 50);
        assertEquals(1, view.mPaths.size());
        // getDrawing renders the lines over the page unzoomed, so the line's midpoint sits at the
        // view's centre, while the page bitmap stays untouched because lines are paths, not
        // pixels.
        assertEquals(RED, view.getDrawing().getPixel(cx, cy));
        assertNotEquals(RED, pageCenter());
        assertTrue(ColoringView.modified);
    }

    @Test
    public void undoRestoresWhatWasThereInEachMode() {
        int before = pageCenter();
        drag(cx - 50, cx + 50);
        ColoringMain.back.performClick();
        assertTrue(view.mPaths.isEmpty());
        assertEquals(before, view.getDrawing().getPixel(cx, cy));
        assertEquals(View.GONE, ColoringMain.back.getVisibility());

        ColoringMain.draw.performClick();
        touch(ACTION_DOWN, cx);
        ColoringMain.back.performClick();
        assertEquals(before, pageCenter());
        assertEquals(View.GONE, ColoringMain.back.getVisibility());
        // With no fill left, the click finds nothing to undo and the page stays as it was.
        ColoringMain.back.performClick();
        assertEquals(before, pageCenter());
    }

    @Test
    public void afterPinchAndPanATapFillsTheRegionUnderTheFinger() {
        ColoringMain.zoom.performClick();
        assertEquals(View.GONE, ColoringMain.back.getVisibility());
        // Puts pointer index 1 into the action, marking the second finger as the one going down or
        // up.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(ACTION_DOWN, cx - 20);
        touch(ACTION_POINTER_DOWN | second, cx - 20, cx + 20);
        // The fingers' distance grows from 40 to 80, so zoom() scales by 80 / 40 = 2 about their
        // midpoint (cx, cy).
        touch(ACTION_MOVE, cx - 40, cx + 40);
        touch(ACTION_POINTER_UP | second, cx - 40, cx + 40);
        touch(ACTION_UP, cx - 40);
        // A one-finger move of width - 20 pans right by that much; tracing back, view x cx was cx
        // - (2cx - 20) = 20 - cx before the pan and 10 before the 2x zoom, so the tap lands near
        // the page's left edge.
        drag(10, view.getWidth() - 10);
        // Zoomed twice and panned by nearly the view's width, the view's centre shows the page
        // left of the shape.
        ColoringMain.draw.performClick();
        touch(ACTION_DOWN, cx);
        assertEquals(RED, view.mBitmap.getPixel(5, 150));
        assertNotEquals(RED, pageCenter());
    }

    @Test
    public void okInTheColorPickerSetsTheColourAndCancelDoesNot() {
        View button = activity.findViewById(R.id.colorPickerButton);
        int chosen = 0;
        // OK first, then Cancel; chosen keeps the OK pass's swatch colour, which is never 0
        // because every swatch is opaque.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            button.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ViewGroup swatches = (ViewGroup) find(dialog.getWindow().getDecorView(), ColorPickerView.class).getChildAt(1);
            // Child 1 of the picker is its swatch row; Cancel's pass picks another swatch, so the
            // asserts would catch a Cancel that applied it.
            View swatch = swatches.getChildAt(which == AlertDialog.BUTTON_POSITIVE ? 4 : 8);
            chosen = chosen == 0 ? ((ColorDrawable) swatch.getBackground()).getColor() : chosen;
            swatch.performClick();
            dialog.getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(chosen, Library.getInstance().getSelectedColor());
        assertEquals(chosen, view.mPaint.getColor());
        assertArrayEquals(Coloring_Utils.colorSelectionButtonBackgroundGradient(chosen),
                ((GradientDrawable) button.getBackground()).getColors());
    }

    @Test
    public void chosenStrokeWidthIsAppliedAndStored() {
        activity.getSharedPreferences("YOUR_PREF_NAME", 0).edit().putInt("stroke", 30).commit();
        ColoringMain.stroke.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("StrokeSelectorDialog")).getDialog();
        SeekBar seekBar = find(dialog.getWindow().getDecorView(), SeekBar.class);
        assertEquals(30, seekBar.getProgress());
        assertEquals(50, seekBar.getMax());
        seekBar.setProgress(25);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25f, view.mPaint.getStrokeWidth(), 0f);
        // OK both applies the width to the paint and writes it back under the same preference key.
        assertEquals(25, activity.getSharedPreferences("YOUR_PREF_NAME", 0).getInt("stroke", 0));
    }

    @Test
    public void saveAsksForThePermissionThenWritesTheCroppedDrawingOnlyAfterAChange() {
        shadowOf(activity).clickMenuItem(R.id.save);
        // Nothing has changed yet, so save asks for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        int ads = Interstitial.shown;
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // An activity answers one request at a time: each answer gets a new one.
            setUp();
            drag(cx - 50, cx + 50);
            // No file before save; on the second pass this also shows the denied answer wrote
            // nothing.
            assertEquals(0, saved().length);
            shadowOf(activity).clickMenuItem(R.id.save);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        }
        Bitmap png = BitmapFactory.decodeFile(saved()[0].getPath());
        assertEquals(view.getWidth(), png.getWidth());
        // The height equals the view's width: the drawing is cut to a view-wide square, with white
        // in both corners and the red line through its centre.
        assertEquals(view.getWidth(), png.getHeight());
        assertEquals(WHITE, png.getPixel(0, 0));
        assertEquals(WHITE, png.getPixel(png.getWidth() - 1, png.getHeight() - 1));
        assertEquals(RED, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
        assertFalse(ColoringView.modified);
        assertTrue(Interstitial.shown > ads);
    }
}
