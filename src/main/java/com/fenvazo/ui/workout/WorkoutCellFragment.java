package com.fenvazo.ui.workout;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * One value cell of the live workout screen: the field's label above its value. Tapping the cell
 * asks the host (CellListener) to pick another field; the host writes the value with setValueText.
 * It follows the day and night colours that the host broadcasts (InfoUpdateReceiver.ACTION_COLOR_MODE).
 */
public class WorkoutCellFragment extends Fragment implements InfoUpdateReceiver.UpdateListener {

    /** The host hears which cell was tapped. */
    public interface CellListener {
        void onSelectCellType(int cell);
    }

    private TextView labelView;
    private TextView valueView;
    private View rootView;
    private String valueText;
    private InfoUpdateReceiver colorReceiver;

    /**
     * @param cell     the cell's index in the host's cell list
     * @param style    0 for the large cell, 1 for a small one
     * @param cellType the field shown (WorkoutFormatter's types)
     * @param night    1 for night colours
     * @param text     the first value text; empty shows the field's placeholder
     */
    public static WorkoutCellFragment newInstance(int cell, int style, int cellType, int night, String text) {
        WorkoutCellFragment fragment = new WorkoutCellFragment();
        Bundle args = new Bundle();
        args.putInt("cell", cell);
        args.putInt("style", style);
        args.putInt("cellType", cellType);
        args.putInt("night", night);
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        Bundle args = getArguments();
        int type = args.getInt("cellType");
        WorkoutFormatter formatter = new WorkoutFormatter(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setText(formatter.getLabel(type));
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setTextSize(args.getInt("style") == 0 ? 48.0F : 28.0F);
        String text = args.getString("text");
        if (valueText == null) {
            valueText = text == null || text.isEmpty() ? formatter.getPlaceholder(type) : text;
        }
        valueView.setText(valueText);
        layout.addView(labelView);
        layout.addView(valueView);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof CellListener) {
                    ((CellListener) getParentFragment()).onSelectCellType(getArguments().getInt("cell"));
                }
            }
        });
        rootView = layout;
        applyColors(args.getInt("night") == 0);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        colorReceiver = new InfoUpdateReceiver(this);
        ContextCompat.registerReceiver(requireContext(), colorReceiver, new IntentFilter(InfoUpdateReceiver.ACTION_COLOR_MODE),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        requireContext().unregisterReceiver(colorReceiver);
        colorReceiver = null;
        super.onStop();
    }

    public void setValueText(String text) {
        valueText = text;
        if (valueView != null) {
            valueView.setText(text);
        }
    }

    @Override
    public void onInfoUpdated(int type, String value) {
        if (type == getArguments().getInt("cellType")) {
            setValueText(value);
        }
    }

    /** Style 1 is night, 0 day. */
    @Override
    public void onColorModeChanged(int styleId) {
        applyColors(styleId == 0);
    }

    private void applyColors(boolean day) {
        rootView.setBackgroundColor(day ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
        labelView.setTextColor(day ? Color.parseColor("#606060") : Color.parseColor("#C0C0C0"));
        valueView.setTextColor(day ? Color.parseColor("#000000") : Color.parseColor("#FFFFFF"));
    }
}
