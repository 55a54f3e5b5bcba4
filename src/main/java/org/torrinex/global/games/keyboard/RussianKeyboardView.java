/*
 * A KeyboardView subclass that adds no behavior of its own; each of its three constructors passes
 * its arguments unchanged to the matching superclass constructor.
 */
package org.torrinex.global.games.keyboard;

import android.content.Context;
import android.util.AttributeSet;

public class RussianKeyboardView extends KeyboardView {

    public RussianKeyboardView(Context context) {
        super(context);
    }

    public RussianKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RussianKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
