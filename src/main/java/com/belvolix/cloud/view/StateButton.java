/*
 * Builds this button's look in code: every constructor chains down to the three-argument one,
 * which calls init() once. init() puts three rounded, single-colour GradientDrawables into a
 * StateListDrawable background and gives the text a two-state ColorStateList, so the framework
 * switches both as the enabled and pressed states change.
 */
package com.belvolix.cloud.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button whose rounded background and text colour show its state: normal, pressed and disabled,
 * each with a plain colour.
 */
public class StateButton extends AppCompatButton {

    /**
     * Parsed once when the class loads, so every button shares the same colour ints.
     */
    private static final int COLOR_NORMAL = Color.parseColor("#1976D2");
    private static final int COLOR_PRESSED = Color.parseColor("#0D47A1");
    private static final int COLOR_DISABLED = Color.parseColor("#BDBDBD");

    public StateButton(Context context) {
        // Passing null attrs and then the platform button style means all three constructors end
        // in init().
        this(context, null);
    }

    public StateButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The 4 dp corner radius in pixels: at density 2.0 it is 8 px, at 3.0 it is 12 px.
        float radius = 4 * getResources().getDisplayMetrics().density;
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable takes the first entry whose set matches, so the catch-all empty set
        // must come last; an entry added after it would never be chosen.
        background.addState(new int[]{-android.R.attr.state_enabled}, createShape(COLOR_DISABLED, radius));
        background.addState(new int[]{android.R.attr.state_pressed}, createShape(COLOR_PRESSED, radius));
        background.addState(new int[]{}, createShape(COLOR_NORMAL, radius));
        setBackground(background);
        // Grey text when disabled, white in every other state, again with the empty set last as
        // the catch-all.
        setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.parseColor("#757575"), Color.WHITE}));
    }

    /**
     * Each call returns a new drawable, so each state has its own colour and the same radius.
     */
    private static GradientDrawable createShape(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }
}
