/*
 * Binds one game's ProgressModel to a recycled list row. fillValues sets the image-download state,
 * builds a fresh GamePreviewImage sized from the screen width and the grid's aspect ratio, and
 * fills the number, question and progress text. It then sets the last-played and premium icons,
 * the finished styling, a border colour by level and an optional keyword area. Every value the
 * previous binding may have left behind (alpha, background, child views) is set or cleared again,
 * because the same holder is reused for different games.
 */
package org.torrinex.global.widgets;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.managers.ImagesManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class GameListRowViewHolder extends GamesListAdapter.GameListAdapterVH {
  private View mItemView;
  /**
   * Null until fillValues is first called; getModel returns whatever was bound last.
   */
  private ProgressModel progressModel = null;

  GameListRowViewHolder(View itemView) {
    super(itemView);
    mItemView = itemView;
    mItemView.setFocusable(true);
    mItemView.setClickable(true);
  }

  public ProgressModel getModel() {
    return progressModel;
  }

  void fillValues(ProgressModel progressModel) {
    this.progressModel = progressModel;
    FrameLayout previewContainer = (FrameLayout) mItemView.findViewById(R.id.game_preview_container);
    GamePreviewImage image = new GamePreviewImage(mItemView.getContext());

    mItemView.findViewById(R.id.download_images_button).setVisibility(ImagesManager.getSharedInstance().gameImagesLoaded(mItemView.getContext(), progressModel.getImagesUrls()) ? View.GONE : View.VISIBLE);
    mItemView.findViewById(R.id.download_images_button).setVisibility(View.GONE);

    // Three states: images already loaded hide both the button and the spinner, a download in
    // progress shows the spinner, and otherwise the download button is shown.
    if (ImagesManager.getSharedInstance().gameImagesLoaded(mItemView.getContext(), progressModel.getImagesUrls())) {
      mItemView.findViewById(R.id.download_images_button).setVisibility(View.GONE);
      mItemView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    } else if (ImagesManager.getSharedInstance().isGameImagesDownloading(progressModel.getImagesUrls())) {
      mItemView.findViewById(R.id.download_images_button).setVisibility(View.GONE);
      mItemView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    } else {
      mItemView.findViewById(R.id.download_images_button).setVisibility(View.VISIBLE);
      mItemView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    DisplayMetrics displayMetrics = new DisplayMetrics();
    ((Activity) mItemView.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    float widthRatio = 0.28645834f;
    // For example, a 768 px wide screen gives (int)(768 × 0.28645834) = 220 px.
    int width = (int) (displayMetrics.widthPixels * widthRatio);

    // The height keeps the grid's proportions: a 220 px width with a 10 × 15 grid gives 220 × 15 /
    // 10 = 330 px. The integer division rounds down, and a grid width of 0 would throw.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width * progressModel.getHeight() / progressModel.getWidth());
    image.setLayoutParams(params);
    image.setProgressModel(progressModel);

    // Removes the preview from the previous binding so that only one image is shown.
    previewContainer.removeAllViews();
    previewContainer.addView(image);

    // A game counts as started once it has any answer; started games use font 2 for the title.
    boolean started = progressModel.hasAnswer();
    boolean finished = progressModel.isFinished();

    TextView name = (TextView) mItemView.findViewById(R.id.name_label);
    name.setText("№" + progressModel.getRealGameId());
    name.setTypeface(started ? Paints.getFont(2) : Paints.getFont(3));

    TextView questions = (TextView) mItemView.findViewById(R.id.questions_label);
    String question;
    // Not started: shows the question count followed by one of three plural forms chosen by
    // Utils.spellVariantForNumber.
    if (!started) {
      question = String.format(Locale.getDefault(), "%d %s",
          progressModel.getQuestionsCount(),
          mItemView.getResources().getString(
              Utils.spellVariantForNumber(progressModel.getQuestionsCount(),
                  R.string.question,
                  R.string.questions1,
                  R.string.questions2)));
    } else {
      // Started: shows solved over total, for example "Решено 12/40".
      question = String.format(Locale.getDefault(), "Решено %d/%d", progressModel.getSolvedQuestionsCount(), progressModel.getQuestionsCount());
    }

    questions.setText(question);
    questions.setTextColor(finished ? 0xff10510f : 0xff484848);
    // Font 3 is used for games that are not started or are finished, and font 2 for games in
    // progress.
    questions.setTypeface(!started || finished ? Paints.getFont(3) : Paints.getFont(2));

    // Resets alpha because a finished game bound earlier to this holder set it to 0.7.
    mItemView.setAlpha(1f);
    mItemView.findViewById(R.id.last_played_icon).setVisibility(GamesUtils.getSharedInstance().isLastPlayedGame(mItemView.getContext(), progressModel)
        ? View.VISIBLE : View.GONE);
    mItemView.findViewById(R.id.premium_icon).setVisibility(UserManager.getSharedInstance().isGamePremium("" + progressModel.getRealGameId())
        ? View.VISIBLE : View.GONE);

    if (finished) {
      mItemView.findViewById(R.id.row_background).setBackgroundResource(R.drawable.game_list_row_complete_bg);
      mItemView.setAlpha(0.7f);
    } else {
      mItemView.findViewById(R.id.row_background).setBackgroundResource(R.drawable.game_list_row_bg);
    }

    View previewBorder = mItemView.findViewById(R.id.preview_border);

    // Border color by difficulty level
    switch (progressModel.getLevel()) {
      case 1:
        previewBorder.setBackgroundColor(0xff1fc014);
        break;
      case 2:
        previewBorder.setBackgroundColor(0xfff8a333);
        break;
      case 3:
        previewBorder.setBackgroundColor(0xffdb560b);
        break;
    }
    ((LinearLayout) mItemView.findViewById(R.id.keyword_area)).removeAllViews();

    if (progressModel.getKeyword() != null) {
      mItemView.findViewById(R.id.keyword_area).setVisibility(View.VISIBLE);
      KeywordArea keywordArea = new KeywordArea(mItemView.getContext());

      // The keyword strip is 45% of the screen width, and its height is 14% of that: 1080 px gives
      // 486 × 68 px.
      int w = (int) (displayMetrics.widthPixels * 0.45);

      LinearLayout.LayoutParams keywordLayoutParams = new LinearLayout.LayoutParams(w, (int) (w * 0.14f));
      keywordArea.setLayoutParams(keywordLayoutParams);

      keywordArea.setKeyword(progressModel.getKeyword());

      ((LinearLayout) mItemView.findViewById(R.id.keyword_area)).addView(keywordArea);
    } else {
      mItemView.findViewById(R.id.keyword_area).setVisibility(View.GONE);
    }
  }
}
