package org.torrinex.global.utils.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The text view of me.grantland:autofittextview under the project's package.
 */
public class AutofitTextView extends me.grantland.widget.AutofitTextView {
    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
