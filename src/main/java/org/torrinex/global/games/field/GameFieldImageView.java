/*
 * Shows a GameField as a zoomable, pannable image and maps taps back to grid cells. setGameField
 * must run first: it stores the field and fixes the scale limits from screen size, bar heights and
 * the largest allowed texture. The field is rendered as a bitmap at mRenderScale, which never
 * exceeds maxRenderScale; zoom past that, up to displayScale, is kept in the TouchImageView matrix
 * as overScale. Zoom buttons, pinch ends and fitToScreen all go through setRenderScale, which
 * re-renders and resets the matrix. Clicks are turned into Positions for the ClickListener.
 */
package org.torrinex.global.games.field;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.torrinex.global.games.field.GameField.Position;
import org.torrinex.global.games.field.utils.TouchImageView;

public class GameFieldImageView extends TouchImageView {

    private GameField mGameField;
    private ClickListener clickListener;
    private int mFieldWidth = 1;
    private int mFieldHeight = 1;
    /**
     * Scale of the rendered bitmap; one cell covers BOX_SIZE times this many bitmap pixels.
     */
    private float mRenderScale = 1.0f;
    private float zoomScale;
    private float minRenderScale = 1.0f;
    private float maxRenderScale = 1.0f;
    private float displayScale = 1.0f;
    /**
     * Extra matrix zoom when the requested scale exceeds maxRenderScale; 0 means none.
     */
    private float overScale = 0.0f;
    /**
     * Translation from the last setRenderScale, reused by refresh.
     */
    private float tx;
    private float ty;
    private boolean isNowRefresh;
    private boolean created = false;

    public GameFieldImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Only the first call takes effect. Example: 15 rows on a 1920-pixel screen with 200 pixels of
     * bars gives a height fit of 1720 / 450 ≈ 3.82; a 4096 texture with 15 cells gives 4096 / 450
     * ≈ 9.1, capped to 4, so displayScale is 4.8.
     */
    public void setGameField(final GameField gameField, final DisplayMetrics displayMetrics, Integer maxTextureSize) {
        if (mGameField != null) {
            return;
        }
        mGameField = gameField;
        mFieldWidth = gameField.getWidth();
        mFieldHeight = gameField.getHeight();


        TypedValue tv = new TypedValue();
        float actionBarHeight = 0f;
        // The status bar height is counted only when the theme defines an action bar size.
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) + statusBarHeight;
        }

        minRenderScale = Math.max(
                Math.max(0.5f, (displayMetrics.heightPixels - actionBarHeight) / (mFieldHeight * GameFieldCell.BOX_SIZE)),
                Math.max(0.5f, displayMetrics.widthPixels / (float) (mFieldWidth * GameFieldCell.BOX_SIZE))
        );
        maxRenderScale = Math.min(maxTextureSize / (float) (Math.max(mFieldWidth, mFieldHeight) * GameFieldCell.BOX_SIZE), 4.0f);
        displayScale = maxRenderScale * 1.2f;

        // mRenderScale starts at 1 and is clamped into [minRenderScale, displayScale].
        mRenderScale = Math.min(Math.max(minRenderScale, mRenderScale), displayScale);
    }

    /**
     * Aims for six cells across the view. A cell over 128 pixels falls back to 4.266667, or
     * minRenderScale if larger. A cell under 60 pixels uses 2, capped at displayScale. Anything
     * else is clamped to the limits. Example: width 1080 gives 1080 / 6 / 30 = 6, a 180-pixel
     * cell, so 4.266667 is used. Returns 0 when the scale is already there.
     */
    public float zoomIn() {
        final float width = getWidth();
        float tempZoomScale;
        zoomScale = mRenderScale;
        tempZoomScale = width / 6f / GameFieldCell.BOX_SIZE;
        if ((tempZoomScale * GameFieldCell.BOX_SIZE) > 128.0f) {
            tempZoomScale = Math.max(4.266667f, minRenderScale);
        } else {
            if ((tempZoomScale * GameFieldCell.BOX_SIZE) < 60.f) {
                tempZoomScale = Math.min(2.0f, displayScale);
            } else {
                tempZoomScale = Math.min(Math.max(minRenderScale, tempZoomScale), displayScale);
            }
        }
        return tempZoomScale == zoomScale ? 0.0f : setRenderScale(zoomScale = tempZoomScale);
    }

    public float zoomOut() {

        // Each step divides by 1.5, and setRenderScale clamps the result.
        return setRenderScale(mRenderScale / 1.5f);
    }

    /**
     * The smaller fit keeps the whole field in view, though setRenderScale still clamps it to
     * minRenderScale; the return value is always 0.
     */
    public float fitToScreen() {
        final float horzScale = getWidth() / (float) (mFieldWidth * GameFieldCell.BOX_SIZE);
        final float vertScale = getHeight() / (float) (mFieldHeight * GameFieldCell.BOX_SIZE);
        setRenderScale(Math.min(horzScale, vertScale));
        onScale(1f, -1, -1);
        return 0.0f;
    }

    /**
     * The pivot is the centre of the highlighted cell (the top-left cell if none) in old render
     * pixels.
     */
    public float setRenderScale(float newScale) {
        final float oldBoxSize = GameFieldCell.BOX_SIZE * mRenderScale;
        Position highlight = mGameField.getHighlightPosition();
        if (highlight == null) {
            highlight = new Position(0, 0);
        }
        float pivotX = (highlight.across + 0.5f) * oldBoxSize;
        float pivotY = (highlight.down + 0.5f) * oldBoxSize;
        return setRenderScale(newScale, pivotX, pivotY);
    }

    /**
     * Clamps the scale, then splits it into a bitmap part up to maxRenderScale and a matrix part,
     * overScale. Example: maxRenderScale 4 and a request of 4.6 give render 4 and overScale 1.15.
     * After the first call, an unchanged render scale returns without re-rendering. tx and ty keep
     * the pivot's bitmap point under the same screen point.
     */
    private float setRenderScale(float newScale, float pivotX, float pivotY) {
        float calcScale = Math.min(Math.max(newScale, minRenderScale), displayScale);
        final PointF bmPivot = pixelToBitmapPos(pivotX, pivotY);
        final float relScale = calcScale / mRenderScale;
        float renderScale = calcScale;
        if (calcScale > maxRenderScale) {
            renderScale = maxRenderScale;
            overScale = calcScale / maxRenderScale;
            calcScale = maxRenderScale;
        } else {
            overScale = 0f;
        }
        calcScale = renderScale;
        if ((Math.abs(calcScale - mRenderScale) < 0.0001f) && (created)) {
            return mRenderScale;
        } else {
            tx = pivotX - bmPivot.x * relScale;
            ty = pivotY - bmPivot.y * relScale;
            mRenderScale = calcScale;

            render(false);
            created = true;
            float minScale = minRenderScale / mRenderScale;
            float maxScale = displayScale / mRenderScale;

            // When the limits meet, min and max matrix scale are both pinned just above the
            // minimum, so pinching cannot change the zoom.
            if (minRenderScale < displayScale) {

                setMinScale(minScale);
                setMaxScale(maxScale);
                if (overScale > 0) {
                    setScaleAndTranslate(overScale, tx, ty);
                } else
                    setScaleAndTranslate(1f, tx, ty);
            } else {
                minScale = ((minRenderScale / mRenderScale) + 0.005f);
                setMinScale(minScale);
                setMaxScale(minScale);

                setScaleAndTranslate(minRenderScale / displayScale + 0.005f, tx, ty);
            }
            return mRenderScale;
        }
    }

    public void refresh() {
        // The flag stops a nested call from rendering again while a refresh is running.
        if (!isNowRefresh) {
            isNowRefresh = true;
            render(false);
            // The zoom past the render limit stays in the matrix, as setRenderScale left it.
            if (minRenderScale < displayScale) {
                setScaleAndTranslate(overScale > 0 ? overScale : 1f, tx, ty);
            } else
                setScaleAndTranslate(minRenderScale / displayScale + 0.005f, tx, ty);
            isNowRefresh = false;
        }
    }

    public float getRenderScale() {
        return mRenderScale;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void ensureVisible(final Position position) {
        if (position == null) {
            return;
        }

        // Cell size on screen includes overScale, because the matrix zoom enlarges cells beyond
        // the bitmap scale.
        final float boxSize = ((overScale > 0) ? (overScale * mRenderScale) : mRenderScale) * GameFieldCell.BOX_SIZE;
        final float x = (float) ((position.across + 0.5) * boxSize);
        final float y = (float) ((position.down + 0.5) * boxSize);

        float[] values = new float[9];
        matrix.getValues(values);

        float globalX = values[Matrix.MTRANS_X];
        float globalY = values[Matrix.MTRANS_Y];
        // Shift from the current translation to the one that puts the cell's centre in the middle
        // of the view.
        float dx = (-x + getWidth() / 2) - (globalX);

        float dy = (-y + getHeight() / 2) - (globalY);
        translate(dx, dy);
    }

    @Override
    protected void onClick(PointF pos) {
        onClickEvent(ClickEvent.CLICK, pos);
    }


    @Override
    protected void onDoubleClick(PointF pos) {
        onClickEvent(ClickEvent.DOUBLE_CLICK, pos);
    }

    @Override
    protected void onLongClick(PointF pos) {
        onClickEvent(ClickEvent.LONG_CLICK, pos);
    }

    /**
     * pos is divided by the rendered cell size, so it is read in bitmap pixels, and a point
     * outside the grid is reported as null. Example: at scale 2, pos (130, 45) gives column 2, row
     * 0.
     */
    private void onClickEvent(final ClickEvent clickEvent, PointF pos) {
        if (clickListener == null) {
            return;
        }
        float boxSize = (GameFieldCell.BOX_SIZE) * mRenderScale;
        final int x = (int) Math.floor(pos.x / boxSize);
        final int y = (int) Math.floor(pos.y / boxSize);
        Position crosswordPos = null;
        if (x < 0 || x >= mFieldWidth || y < 0 || y >= mFieldHeight) {
            crosswordPos = null;
        } else
            crosswordPos = new Position(x, y);
        switch (clickEvent) {
            case CLICK:
                clickListener.onClick(crosswordPos);
                break;
            case DOUBLE_CLICK:
                clickListener.onDoubleClick(crosswordPos);
                break;
            case LONG_CLICK:
                clickListener.onLongClick(crosswordPos);
                break;
        }
    }

    @Override
    protected void onScaleEnd(float scale) {
        // A finished pinch turns the matrix zoom into a new render scale, which re-renders the
        // bitmap.
        setRenderScale(mRenderScale * scale);
    }

    public void render(boolean isRenderAll) {
        // setImageBitmap is passed as the callback that receives the drawn bitmap.
        mGameField.drawSkanword(mRenderScale, isRenderAll, this::setImageBitmap);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }


    private enum ClickEvent {
        CLICK, DOUBLE_CLICK, LONG_CLICK
    }

    public interface ClickListener {
        void onClick(final Position pos);

        void onDoubleClick(final Position pos);

        void onLongClick(final Position pos);
    }
}
