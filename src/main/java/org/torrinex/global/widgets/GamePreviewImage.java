/*
 * Draws a small thumbnail of a game grid, with empty cells in one colour and opened cells in
 * another, on top of a background rectangle. onDraw fits square cells to the view, centres the
 * grid and, on the first draw, adds one square per non-blank mask cell to clearPath or
 * completePath depending on whether GamesUtils reports it opened. The paths are kept in fields and
 * reused on later draws. setProgressModel stores the model and requests a redraw; nothing is drawn
 * until a model is set.
 */
package org.torrinex.global.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.utils.Paints;

public class GamePreviewImage extends View {
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Coordinate keys of cells already added during the current path build; a position seen twice is
   * not added again.
   */
  Set<String> cellsIndexes = new HashSet<>();
  /**
   * clearPath holds cells not yet opened and completePath holds opened ones; both keep their
   * shapes between draws.
   */
  Path clearPath = new Path();
  Path completePath = new Path();
  String index;

  private ProgressModel progressModel = null;

  public GamePreviewImage(Context context) {
    super(context);
  }

  public GamePreviewImage(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public GamePreviewImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public GamePreviewImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setProgressModel(ProgressModel progressModel) {
    this.progressModel = progressModel;
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (progressModel != null) {
      paint.setAntiAlias(true);
      Paint textBox = Paints.getNumberPaint(1f);

      float border = 0.5f;
      Rect fieldRect = canvas.getClipBounds();
      // Cells are square and sized by the tighter dimension: a 100 × 150 view with a 10 × 15 grid
      // gives boxW = 99.5 / 10 − 1 = 8.95 and boxH = 149.5 / 15 − 1 ≈ 8.97, so cellSize = 8.95.
      float boxW = ((float) getWidth() - border) / progressModel.getWidth() - border * 2;
      float boxH = ((float) getHeight() - border) / progressModel.getHeight() - border * 2;
      float cellSize = Math.min(boxW, boxH);

      // The total drawn size is the grid plus a half-border per cell on each side, for example
      // 0.75 + 10 × 9.95 = 100.25 px wide in the case above.
      float width = border * 1.5f + progressModel.getWidth() * (border * 2 + cellSize);
      float height = border * 1.5f + progressModel.getHeight() * (border * 2 + cellSize);

      // Centres the grid inside the view.
      fieldRect.left += (getWidth() - width) / 2;
      fieldRect.top += (getHeight() - height) / 2;
      fieldRect.right = (int) (fieldRect.left + width);
      fieldRect.bottom = (int) (fieldRect.top + height);

      Path path = null;

      cellsIndexes.clear();
      // Fills the whole grid area with the number paint first; the cell paths are drawn on top of
      // it.
      canvas.drawRect(fieldRect, textBox);

      // Cell paths are built once and reused on later draws
      if (clearPath.isEmpty()) {
        for (int i = 0; i < progressModel.getWidth(); i++) {
          for (int j = 0; j < progressModel.getHeight(); j++) {
            boolean done = false;

            // The mask is read row by row at index j × width + i; a space marks a position with no
            // cell, and nothing is drawn there.
            if (progressModel.getOriginalMask().charAt((j * progressModel.getWidth() + i)) == ' ') {
              continue;
            }

            done = GamesUtils.getSharedInstance().isOpenedForPosition(progressModel, i, j);

            float x = fieldRect.left + border * 1.5f + i * (border * 2 + cellSize);
            float y = fieldRect.top + border * 1.5f + j * (border * 2 + cellSize);

            // The key joins the float coordinates as text; it is unique for each position within a
            // single layout.
            index = x + "" + y;

            if (cellsIndexes.contains(index)) {
              continue;
            }

            // Opened cells go into completePath and unopened ones into clearPath, so each set can
            // be filled with its own colour.
            path = done ? completePath : clearPath;

            path.moveTo(x, y);
            path.lineTo(x, y + cellSize);
            path.lineTo(x + cellSize, y + cellSize);
            path.lineTo(x + cellSize, y);
            path.lineTo(x, y);

            cellsIndexes.add(index);
          }
        }
      }

      // Unopened cells are filled first and opened cells after them, each in its own colour.
      paint.setColor(0xffffffff);
      canvas.drawPath(clearPath, paint);

      paint.setColor(0xff90eb86);
      canvas.drawPath(completePath, paint);
    }
  }
}
