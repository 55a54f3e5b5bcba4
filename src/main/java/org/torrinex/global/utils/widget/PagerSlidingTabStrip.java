package org.torrinex.global.utils.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of com.astuetz:pagerslidingtabstrip under the project's package.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
