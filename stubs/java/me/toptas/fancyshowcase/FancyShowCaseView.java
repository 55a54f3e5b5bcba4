/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase, not served): a tutorial overlay.
 * show() adds it over the activity's decor view: a semi-transparent layer with a hole around the
 * focused view or rectangle, and the title. A tap on it dismisses it; with
 * enableTouchOnFocusedView(true) a touch inside the hole goes to the view beneath instead.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Builder gathers the settings and build() copies them into the view. show() attaches the view to
 * the decor view. onDraw cuts the hole that hole() reports on each draw. A tap through
 * onTouchEvent, or a call to hideCurrent, ends in removeView, which runs onDismiss so that a queue
 * can go on to its next overlay.
 */
public class FancyShowCaseView extends FrameLayout {
    private static final String TAG = "FancyShowCaseView";

    private final Activity activity;
    private final View focusView;
    private final RectF focusRect;
    private final FocusShape focusShape;
    private final int roundRectRadius;
    private final Animation enterAnimation;
    private final boolean enableTouchOnFocusedView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Run once the overlay is removed; set by FancyShowCaseQueue. */
    Runnable onDismiss;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        focusRect = builder.focusRect;
        focusShape = builder.focusShape;
        roundRectRadius = builder.roundRectRadius;
        enterAnimation = builder.enterAnimation;
        enableTouchOnFocusedView = builder.enableTouchOnFocusedView;

        setTag(TAG);
        setWillNotDraw(false);
        paint.setColor(0xB4000000);

        TextView titleView = new TextView(activity);
        titleView.setText(builder.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        titleView.setPadding(padding, padding, padding, padding);
        if (builder.titleSize > 0) {
            titleView.setTextSize(builder.titleSizeUnit, builder.titleSize);
        }
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, builder.titleGravity));
    }

    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (enterAnimation != null) {
            startAnimation(enterAnimation);
        }
    }

    /**
     * Removes the overlay, once; then the queue, if any, shows its next one.
     */
    public void removeView() {
        if (getParent() == null) {
            return;
        }

        ((ViewGroup) getParent()).removeView(this);
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    public static boolean isVisible(Activity activity) {
        return current(activity) != null;
    }

    public static void hideCurrent(Activity activity) {
        FancyShowCaseView view = current(activity);
        if (view != null) {
            view.removeView();
        }
    }

    private static FancyShowCaseView current(Activity activity) {
        return (FancyShowCaseView) activity.getWindow().getDecorView().findViewWithTag(TAG);
    }

    /**
     * The focused area in this view's coordinates, or null without a focus.
     */
    private RectF hole() {
        int[] origin = new int[2];
        getLocationOnScreen(origin);

        RectF hole;
        if (focusView != null) {
            int[] location = new int[2];
            focusView.getLocationOnScreen(location);
            hole = new RectF(location[0], location[1], location[0] + focusView.getWidth(), location[1] + focusView.getHeight());
        } else if (focusRect != null) {
            hole = new RectF(focusRect);
        } else {
            return null;
        }

        hole.offset(-origin[0], -origin[1]);
        return hole;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);

        RectF hole = hole();
        if (hole != null) {
            if (focusShape == FocusShape.ROUNDED_RECTANGLE) {
                path.addRoundRect(hole, roundRectRadius, roundRectRadius, Path.Direction.CW);
            } else {
                float radius = (float) Math.hypot(hole.width(), hole.height()) / 2;
                path.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
            }
        }

        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF hole = hole();
        if (enableTouchOnFocusedView && hole != null && hole.contains(event.getX(), event.getY())) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            removeView();
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private int titleGravity = Gravity.CENTER;
        private int titleSize;
        private int titleSizeUnit;
        private View focusView;
        private RectF focusRect;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private int roundRectRadius;
        private Animation enterAnimation;
        private boolean enableTouchOnFocusedView;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleGravity(int titleGravity) {
            this.titleGravity = titleGravity;
            return this;
        }

        /**
         * unit is a TypedValue.COMPLEX_UNIT_* value.
         */
        public Builder titleSize(int titleSize, int unit) {
            this.titleSize = titleSize;
            this.titleSizeUnit = unit;
            return this;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        /**
         * A width by height rectangle centred on (x, y), in screen pixels.
         */
        public Builder focusRectAtPosition(int x, int y, int width, int height) {
            this.focusRect = new RectF(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
            return this;
        }

        public Builder focusShape(FocusShape focusShape) {
            this.focusShape = focusShape;
            return this;
        }

        public Builder roundRectRadius(int roundRectRadius) {
            this.roundRectRadius = roundRectRadius;
            return this;
        }

        public Builder enterAnimation(Animation enterAnimation) {
            this.enterAnimation = enterAnimation;
            return this;
        }

        /**
         * The stand-in removes the overlay at once and plays no exit animation.
         */
        public Builder exitAnimation(Animation exitAnimation) {
            return this;
        }

        public Builder enableTouchOnFocusedView(boolean enableTouchOnFocusedView) {
            this.enableTouchOnFocusedView = enableTouchOnFocusedView;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
