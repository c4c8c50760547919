/*
 * Hosts a coloring screen: it loads the image named by the first argument with Picasso, shows it
 * in a ColoringView, and lets the user change tool, color and stroke width, undo, and save the
 * result as a trimmed PNG. The loaded bitmap goes through the Picasso target into the Library
 * singleton and then into the ColoringView once the view has been laid out, so a recreated
 * fragment can take the bitmap back from Library without loading it again. Tool state lives in
 * public static buttons and flags that every click handler rewrites together. onAttach must run
 * before onCreateView, because the loader, the dialogs and the save path all use the activity it
 * stores.
 */
package rs.app.swcoloringbook.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import rs.app.swcoloringbook.ColoringView;
import rs.app.swcoloringbook.Library;
import rs.app.swcoloringbook.MainActivity;
import rs.app.swcoloringbook.R;
import rs.app.swcoloringbook.dialog.StrokeSelectorDialog;
import rs.app.swcoloringbook.util.Coloring_Utils;
import rs.app.swcoloringbook.util.Utils;

/**
 * The host must be a FragmentActivity, since onAttach casts the context to one. It may also
 * implement OnFragmentInteractionListener to receive onButtonPressed calls.
 */
public class ColoringMain extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Overwritten each time a one-shot layout listener is registered, either after a load or on
     * restore.
     */
    ViewTreeObserver vto;
    /**
     * Static, so each new view inflation replaces these references and any other class can reach
     * them by name.
     */
    public static ImageButton back, draw, zoom, stroke, draw_canvas;
    /**
     * Mode flags set by the tool buttons: draw, draw_canvas and zoom each set their own flag and
     * clear the other two. The back button reads draw_c to pick between undo and recoloring.
     */
    public static boolean draw_b, zoom_b, draw_c;
    /**
     * Stays null unless a saved state is present and Library still holds a bitmap; null sends
     * onCreateView down the Picasso load path.
     */
    Bitmap mBitmap = null;
    private int mCurrentStroke;
    ProgressBar progressBar;

    /**
     * Kept in a field because Picasso holds targets only weakly, and a target that is collected
     * mid-load would never get its callback.
     */
    Target target = new Target() {

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failed load leaves the user on an empty screen, so the fragment pops itself when
            // there is a back stack entry. The transaction committed afterwards is empty.
            FragmentManager fm = myContext.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                ft.commit();
            }

        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Shows the controls that stayed hidden while the progress bar ran, and tints
            // draw_canvas black to match the draw_c = true set before the load started.
            mColoringView.setVisibility(View.VISIBLE);
            draw.setVisibility(View.VISIBLE);
            zoom.setVisibility(View.VISIBLE);
            stroke.setVisibility(View.VISIBLE);
            draw_canvas.setVisibility(View.VISIBLE);
            mColorPickerButton.setVisibility(View.VISIBLE);
            draw_canvas.setColorFilter(Color.BLACK);
            progressBar.setVisibility(View.GONE);
            // Storing the bitmap here is what lets onCreateView restore it after recreation
            // instead of calling Picasso again.
            Library.getInstance().setBitmap(bitmap);
            vto = mColoringView.getViewTreeObserver();
            // setBitmap is deferred until the view has been measured, and the listener removes
            // itself so it runs only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Utils.removeOnGlobalLayoutListener(mColoringView, this);
                    mColoringView.setBitmap(bitmap);
                    mColoringView.invalidate();
                }
            });

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    ColoringView mColoringView;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private FragmentActivity myContext;

    public ColoringMain() {
        // Required empty public constructor
    }

    /**
     * Crops to the bounding box of non-transparent pixels. left and top track the smallest x and
     * y; right and bottom track the margin after the largest x and y. Example: on a 10x10 bitmap
     * with opaque pixels only in x 2..5 and y 3..7, left=2, right=10-5-1=4, top=3,
     * bottom=10-7-1=2, so the crop is 4x5 at (2,3). If every pixel is transparent, the width
     * passed becomes -imgWidth, and Bitmap.createBitmap throws IllegalArgumentException.
     */
    public static Bitmap createTrimmedBitmap(Bitmap bmp) {

        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        int left = imgWidth;
        int top = imgHeight;
        int right = imgWidth;
        int bottom = imgHeight;


        //loops for checking all the pixels of the image
        for (int i = 0; i < imgWidth; i++) {
            // Checks every pixel one at a time with getPixel, so the cost grows with width times
            // height.
            for (int j = 0; j < imgHeight; j++) {

                //only non-transparent pixels count
                if (bmp.getPixel(i, j) != Color.TRANSPARENT) {

                    //smallest X
                    if (i < left)
                        left = i;
                    //margin after the largest X
                    if (imgWidth - i - 1 < right)
                        right = imgWidth - i - 1;
                    //smallest Y
                    if (j < top)
                        top = j;
                    //margin after the largest Y
                    if (imgHeight - j - 1 < bottom)
                        bottom = imgHeight - j - 1;

                }

            }
        }

        return Bitmap.createBitmap(bmp,left,top,imgWidth-left-right,imgHeight-top-bottom);

    }


    /**
     * Returns true below Android M, where permissions are granted at install, and also when
     * context or permissions is null. Otherwise it returns false at the first permission not
     * granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The values go into the arguments bundle so they survive recreation; onCreate reads them
     * back.
     */
    public static ColoringMain newInstance(String param1, String param2) {
        ColoringMain fragment = new ColoringMain();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    private void startStrokeSelectorDialog() {

        // The width saved under "stroke" is reused, with 10 when nothing has been stored yet.
        mCurrentStroke = myContext.getSharedPreferences("YOUR_PREF_NAME", Context.MODE_PRIVATE).getInt("stroke",10);

        StrokeSelectorDialog dialog = StrokeSelectorDialog.newInstance(mCurrentStroke, 50);
        dialog.setOnStrokeSelectedListener(new StrokeSelectorDialog.OnStrokeSelectedListener() {
            @Override
            public void onStrokeSelected(int stroke) {
                // Applies the new width to the view at once and saves it under the same key, so
                // the next dialog opens with it. commit writes synchronously.
                mCurrentStroke = stroke;
                mColoringView.setPaintStrokeWidth(mCurrentStroke);

                SharedPreferences.Editor editor = myContext.getSharedPreferences("YOUR_PREF_NAME", Context.MODE_PRIVATE).edit();
                editor.putInt("stroke", mCurrentStroke);
                editor.commit();

            }
        });
        dialog.show(myContext.getSupportFragmentManager(), "StrokeSelectorDialog");

    }


    View mColorPickerButton;

    @Override
    public void onAttach(Context context) {
        // Assigned before anything else so the Target, the dialogs and saveimage can use it. A
        // host that is not a FragmentActivity fails here with ClassCastException.
        myContext = (FragmentActivity) context;
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }


    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mParam1 is the image location passed to Picasso.
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first drops the items the host added, so only this screen's menu shows.
        menu.clear();
        menuInflater.inflate(R.menu.menu_color, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View mRootView = inflater.inflate(R.layout.fragment_image_main, container, false);

        progressBar = mRootView.findViewById(R.id.progressBar);
        mColorPickerButton = mRootView.findViewById(R.id.colorPickerButton);


        mColoringView = mRootView.findViewById(R.id.coloringView);

        stroke = mRootView.findViewById(R.id.stroke);
        draw = mRootView.findViewById(R.id.draw);
        draw_canvas = mRootView.findViewById(R.id.draw_canvas);
        zoom = mRootView.findViewById(R.id.zoom);
        back = mRootView.findViewById(R.id.back);


        // A non-null bundle means the fragment is being recreated. onSaveInstanceState always
        // writes into it, and the bitmap comes back from Library. The back button reappears if the
        // drawing had unsaved changes.
        if (savedInstanceState != null) {
            mBitmap = Library.getInstance().getBitmap();
            if (ColoringView.modified)
                back.setVisibility(View.VISIBLE);
        }


        // On a fresh start the fill tool (draw_c) is made active before the load; onBitmapLoaded
        // tints its button to match.
        if (mBitmap == null)
        {
            draw_c = true;
            progressBar.setVisibility(View.VISIBLE);
            Picasso.get().load(mParam1).into(target);
        }
        else
        {
            // Does the same work as onBitmapLoaded, but for a bitmap already held, so no progress
            // bar is needed.
            mColoringView.setVisibility(View.VISIBLE);
            draw.setVisibility(View.VISIBLE);
            stroke.setVisibility(View.VISIBLE);
            draw_canvas.setVisibility(View.VISIBLE);
            zoom.setVisibility(View.VISIBLE);
            mColorPickerButton.setVisibility(View.VISIBLE);
            draw_canvas.setColorFilter(Color.BLACK);
            vto = mColoringView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Utils.removeOnGlobalLayoutListener(mColoringView, this);

                    mColoringView.setBitmap(mBitmap);
                    mColoringView.invalidate();
                }
            });

        }
        // The picked color goes to Library first, so the next dialog opens with it and
        // updateColorOfColorPickerButton paints it.
        mColorPickerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                ColorPickerDialogBuilder
                        .with(myContext)
                        .setTitle("Choose color")
                        .initialColor(Library.getInstance().getSelectedColor())
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new OnColorSelectedListener() {
                            // Left empty, so dragging in the wheel changes nothing; the color
                            // applies only on "ok".
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                Library.getInstance().setSelectedColor(selectedColor);
                                mColoringView.setPaintColor(selectedColor);
                                updateColorOfColorPickerButton();
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .build()
                        .show();

                // show() does not block, so this runs as soon as the dialog opens, not after a
                // choice. If zoom mode was active, this leaves it: draw_canvas is highlighted and
                // draw_c is set.
                if (draw_b) {
                    zoom.setColorFilter(Color.WHITE);
                    draw.setColorFilter(Color.BLACK);
                    draw_canvas.setColorFilter(Color.WHITE);
                } else {
                    zoom.setColorFilter(Color.WHITE);
                    draw.setColorFilter(Color.WHITE);
                    draw_canvas.setColorFilter(Color.BLACK);
                    draw_c = true;
                }
                zoom_b = false;
            }
        });
        draw.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Back appears only when Library has recorded vector entries to restore.
                if (Library.getInstance().vectorArray.size() > 0)
                    back.setVisibility(View.VISIBLE);

                draw_b = true;
                zoom_b = false;
                draw_c = false;
                zoom.setColorFilter(Color.WHITE);
                draw.setColorFilter(Color.BLACK);
                draw_canvas.setColorFilter(Color.WHITE);

            }
        });
        draw_canvas.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // For the canvas tool, back depends on the view's own path list, not on Library's
                // vector array.
                if (mColoringView.mPaths.size() > 0)
                    back.setVisibility(View.VISIBLE);
                draw_c = true;

                draw_b = false;
                zoom_b = false;
                zoom.setColorFilter(Color.WHITE);
                draw.setColorFilter(Color.WHITE);
                draw_canvas.setColorFilter(Color.BLACK);

            }
        });
        zoom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Zoom mode hides back, since no undo branch handles zoom_b.
                back.setVisibility(View.GONE);
                draw_b = false;
                zoom_b = true;
                draw_c = false;
                draw.setColorFilter(Color.WHITE);
                zoom.setColorFilter(Color.BLACK);
                draw_canvas.setColorFilter(Color.WHITE);

            }
        });
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // The static delete flag is raised before either restore call runs. draw_c chooses
                // between undoing a path and re-applying Library's last vector array.
                ColoringView.delete = true;
                if (draw_c) {
                    mColoringView.undo();
                } else {
                    mColoringView.color(Library.getInstance().getLastVectorArray());
                }
                mColoringView.invalidate();

            }
        });
        stroke.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                startStrokeSelectorDialog();
            }
        });

        // Gives the color button the current Library color right after inflation, before any
        // choice is made.
        updateColorOfColorPickerButton();
        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so onButtonPressed does nothing after the host is gone.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.save:
                // Saving happens only when the drawing has changes; otherwise the item is consumed
                // and nothing happens. Request code 111 is matched again in
                // onRequestPermissionsResult.
                if (ColoringView.modified) {
                    if (!hasPermissions(myContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},111);

                    } else {
                        saveimage();
                        MainActivity.showADS();
                    }

                }
                return true;


        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The save continues only when exactly one result comes back and it is granted; a denial
        // does nothing.
        if (requestCode == 111) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveimage();
                MainActivity.showADS();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to AppCompatActivity and sets the title and up navigation on each resume,
        // so they come back after returning from another screen.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing any entry makes sure onCreateView later receives a non-null bundle, which
        // chooses the restore branch.
        outState.putBoolean(MainActivity.SAVE_ACTIVITY_STATE, true);
    }

    public void saveimage() {
        // Writes into the app-specific pictures directory, in a "Coloring Book" subfolder created
        // on first use.
        File mediaStorageDir = new File(myContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Coloring Book");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // Only the time of day goes into the name, e.g. 14:05:09 gives picture_14-05-09.png. A
        // save at the same second on another day deletes the earlier file first.
        String timeStamp = new SimpleDateFormat("_HH-mm-ss").format(new Date());

        // Create a media file name
        String mImageName = "picture" + timeStamp + ".png";
        File mediaFile = new File(mediaStorageDir, mImageName);
        if (mediaFile.exists())
            mediaFile.delete();
        FileOutputStream f = null;

        try {
            f = new FileOutputStream(mediaFile);
        } catch (FileNotFoundException e) {
            // A stream that cannot be opened ends the save with an unchecked exception before
            // anything is written.
            throw new RuntimeException(e);
        }
        // saves image to device
        Bitmap bitmap = createTrimmedBitmap(mColoringView.getDrawing());

        // PNG is lossless, so Bitmap.compress ignores the quality value 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        try {
            f.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // tells the media scanner to update the directory

        MediaScannerConnection.scanFile(myContext, new String[]{mediaFile.toString()}, null, null);

        // informs the user
        Toast.makeText(getActivity(), "Saved!", Toast.LENGTH_LONG).show();
        // Clearing the flag means another save does nothing until the drawing changes again. The
        // fragment then pops itself as it does on a load failure.
        ColoringView.modified = false;
        MainActivity.showADS();
        FragmentManager fm = myContext.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            ft.commit();
        }

    }

    /**
     * Repaint the button's color on its background.
     */
    public void updateColorOfColorPickerButton() {
        int[] gc = Coloring_Utils.colorSelectionButtonBackgroundGradient(Library.getInstance().getSelectedColor());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            GradientDrawable gn = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gc);
            gn.setStroke(1, Color.parseColor("#bbbbbb"));
            gn.setCornerRadius(getResources().getDimension(R.dimen.color_selection_button_corner_radius));
            mColorPickerButton.setBackgroundDrawable(gn);
        } else {
            GradientDrawable gradientDrawable = (GradientDrawable) mColorPickerButton.getBackground();
            gradientDrawable.mutate();
            gradientDrawable.setColors(gc);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
