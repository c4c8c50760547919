package rs.app.swcoloringbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import rs.app.swcoloringbook.fragment.ColoringMain;

/**
 * Shows the page fitted in the view and colors it. ColoringMain's static flags choose what a touch
 * does: draw_b fills the touched region, draw_c draws free-hand lines, zoom_b pinches and pans.
 * Fills and lines are kept in page coordinates, so they land where touched at any zoom.
 */
public class ColoringView extends View {
    /** Set by every change of the drawing, cleared by ColoringMain once it is saved. */
    public static boolean modified;
    /** Set by ColoringMain when an undo is asked for, cleared once it is done. */
    public static boolean delete;
    /** The free-hand lines, oldest first, each with the paint it was drawn with. */
    public ArrayList<Pair<Path, Paint>> mPaths = new ArrayList<>();

    Bitmap mBitmap;
    final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mFit = new Matrix(), mZoom = new Matrix(), mMatrix = new Matrix();
    private float mLastX, mLastY, mSpan;

    public ColoringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(Library.getInstance().getSelectedColor());
        mPaint.setStrokeWidth(context.getSharedPreferences("YOUR_PREF_NAME", Context.MODE_PRIVATE).getInt("stroke", 10));
    }

    /**
     * Shows the page fitted in the view, which has its size by now. Fills change the page, so an
     * immutable one is copied; Library keeps the copy.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Library.getInstance().setBitmap(mBitmap);
        mFit.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

    public void setPaintStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void undo() {
        delete = false;
        if (!mPaths.isEmpty())
            mPaths.remove(mPaths.size() - 1);
        if (mPaths.isEmpty())
            ColoringMain.back.setVisibility(GONE);
    }

    /** Puts a fill's region back as it was; see Library.vectorArray. */
    public void color(int[] region) {
        delete = false;
        if (region != null) {
            int[] px = pixels();
            for (int i = 1; i < region.length; i++)
                px[region[i]] = region[0];
            mBitmap.setPixels(px, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        if (Library.getInstance().vectorArray.isEmpty())
            ColoringMain.back.setVisibility(GONE);
    }

    /** The page with its fills and lines as shown unzoomed, transparent around it. */
    public Bitmap getDrawing() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.concat(mFit);
        drawPage(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null)
            return;
        canvas.concat(matrix());
        drawPage(canvas);
    }

    private void drawPage(Canvas canvas) {
        canvas.clipRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        canvas.drawBitmap(mBitmap, 0, 0, null);
        for (Pair<Path, Paint> line : mPaths)
            canvas.drawPath(line.first, line.second);
    }

    /** Page to view: the fit, then the zoom. */
    private Matrix matrix() {
        mMatrix.set(mFit);
        mMatrix.postConcat(mZoom);
        return mMatrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null)
            return false;
        if (ColoringMain.zoom_b) {
            zoom(event);
        } else {
            Matrix inverse = new Matrix();
            matrix().invert(inverse);
            float[] p = {event.getX(), event.getY()};
            inverse.mapPoints(p);
            // A new page turns draw_c on and leaves draw_b as it was: draw_c wins, as in undo.
            if (ColoringMain.draw_c) {
                draw(event.getActionMasked(), p[0], p[1]);
            } else if (ColoringMain.draw_b && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                fill((int) p[0], (int) p[1]);
            }
        }
        invalidate();
        return true;
    }

    private void draw(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            Path path = new Path();
            path.moveTo(x, y);
            mPaths.add(new Pair<>(path, new Paint(mPaint)));
            changed();
        } else if (!mPaths.isEmpty()) {
            mPaths.get(mPaths.size() - 1).first.lineTo(x, y);
        }
    }

    /** Fills the region of the touched pixel's colour with the paint colour. */
    private void fill(int x, int y) {
        int w = mBitmap.getWidth(), color = mPaint.getColor();
        if (x < 0 || y < 0 || x >= w || y >= mBitmap.getHeight())
            return;
        int[] px = pixels();
        int old = px[y * w + x];
        if (old == color)
            return;
        // The region is the queue too: its pixels are colored, their neighbours looked at in turn.
        int[] region = new int[px.length + 1];
        region[0] = old;
        region[1] = y * w + x;
        px[region[1]] = color;
        int n = 2;
        for (int done = 1; done < n; done++) {
            int p = region[done];
            for (int q : new int[]{p % w > 0 ? p - 1 : -1, p % w < w - 1 ? p + 1 : -1, p - w, p + w}) {
                if (q >= 0 && q < px.length && px[q] == old) {
                    px[q] = color;
                    region[n++] = q;
                }
            }
        }
        mBitmap.setPixels(px, 0, w, 0, 0, w, mBitmap.getHeight());
        Library.getInstance().vectorArray.add(Arrays.copyOf(region, n));
        changed();
    }

    private int[] pixels() {
        int[] px = new int[mBitmap.getWidth() * mBitmap.getHeight()];
        mBitmap.getPixels(px, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        return px;
    }

    private void changed() {
        modified = true;
        ColoringMain.back.setVisibility(VISIBLE);
    }

    private void zoom(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mSpan = span(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    if (mSpan > 0)
                        mZoom.postScale(span / mSpan, span / mSpan,
                                (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mSpan = span;
                } else {
                    mZoom.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on with a finger that stays.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(stays);
                mLastY = event.getY(stays);
                return;
        }
        mLastX = event.getX();
        mLastY = event.getY();
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
