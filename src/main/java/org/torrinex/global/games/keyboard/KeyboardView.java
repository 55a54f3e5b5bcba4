package org.torrinex.global.games.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The in-game keyboard: a layout of rows of Buttons (custom_keyboard_layout_ru) whose
 * android:onClick handlers are GameActivity's keyboard methods; the Button's text is the letter.
 */
public class KeyboardView extends LinearLayout {

    public KeyboardView(Context context) {
        super(context);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
