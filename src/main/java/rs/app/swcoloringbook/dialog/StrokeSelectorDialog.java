/*
 * Builds an alert dialog around a seek bar whose range and starting point come from the arguments
 * set by newInstance, and on OK reports the bar's progress to whatever listener was set from
 * outside.
 */
package rs.app.swcoloringbook.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lets one choose a stroke width from 0 to max, starting on the current one. OK hands the width
 * to the listener; Cancel changes nothing.
 */
public class StrokeSelectorDialog extends DialogFragment {
    private static final String ARG_CURRENT = "current";
    private static final String ARG_MAX = "max";

    private OnStrokeSelectedListener mListener;

    /**
     * Both values go into the arguments, which onCreateDialog reads back each time the dialog is
     * built.
     */
    public static StrokeSelectorDialog newInstance(int current, int max) {
        StrokeSelectorDialog dialog = new StrokeSelectorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT, current);
        args.putInt(ARG_MAX, max);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnStrokeSelectedListener(OnStrokeSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SeekBar seekBar = new SeekBar(getActivity());
        // The maximum is set before the progress so the progress is clamped against it rather than
        // the bar's default range: with max 50 and current 30 the bar opens at 30, and a current
        // of 70 would open at 50.
        seekBar.setMax(getArguments().getInt(ARG_MAX));
        seekBar.setProgress(getArguments().getInt(ARG_CURRENT));
        return new AlertDialog.Builder(getActivity())
                .setTitle("Stroke width")
                .setView(seekBar)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onStrokeSelected(seekBar.getProgress());
                    }
                })
                .setNegativeButton("cancel", null)
                .create();
    }

    public interface OnStrokeSelectedListener {
        void onStrokeSelected(int stroke);
    }
}
