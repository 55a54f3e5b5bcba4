/*
 * Reads a serialized GameModel from the launching intent, titles the screen, and can build a
 * keyword strip whose cells hand a grid position back to the caller. Tapping a keyword cell sets
 * RESULT_OK with the cell's coordinates under SELECTED_POSITION_EXTRA and finishes, so the caller
 * receives a position rather than a question. initKeyword needs onCreate to have loaded gameModel
 * and a content view holding a LinearLayout with id keyword_area.
 */
package org.torrinex.global.games;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import org.torrinex.global.activities.CustomActivity;
import org.torrinex.global.games.field.GameField;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.skanword.CellModel;
import org.torrinex.global.widgets.KeywordArea;
import org.torrinex.skanwords.R;

public class QuestionsActivity extends CustomActivity {

    protected GameModel gameModel;

    public static final String SELECTED_QUESTION_EXTRA = "SELECTED_QUESTION_EXTRA";
    public static final String SELECTED_POSITION_EXTRA = "SELECTED_POSITION_EXTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initKeyword dereferences this model, so the launching intent must carry a GameModel
        // under this key.
        gameModel = (GameModel) getIntent().getSerializableExtra("GAME_MODEL_EXTRA");
        setTitle(getString(R.string.questions));
    }

    protected void initKeyword() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ((LinearLayout)findViewById(R.id.keyword_area)).removeAllViews();
        if (gameModel.getKeyword() != null) {
            findViewById(R.id.keyword_area).setVisibility(View.VISIBLE);
            KeywordArea keywordArea = new KeywordArea(this);
            // The strip is 80% of screen width and 14% of that as height; a 1080 px wide screen
            // gives 864 by 120 px.
            int width = (int) (metrics.widthPixels * 0.8);
            int height = (int) (width * 0.14f);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(width, height);
            keywordArea.setLayoutParams(viewParams);
            keywordArea.setKeyword(gameModel);
            ((LinearLayout)findViewById(R.id.keyword_area)).addView(keywordArea);
            keywordArea.setOnKeywordClickListener(new KeywordArea.KeywordCellListener() {
                @Override
                public void keywordCellClicked(CellModel model) {
                    Log.d("Keyword cell", "cellmodel" + model.toString());
                    // The clicked cell's x and y become the Position returned to the caller.
                    openQuestion(new GameField.Position(model.getX(), model.getY()));
                }
            });
        } else {
            findViewById(R.id.keyword_area).setVisibility(View.GONE);
        }
    }

    private void openQuestion(GameField.Position position) {
        // The action is only a carrier; the caller reads the position extra from the result
        // intent.
        Intent i = new Intent(Intent.ACTION_EDIT);
        i.putExtra(SELECTED_POSITION_EXTRA, position);
        setResult(RESULT_OK, i);
        finish();
    }
}
