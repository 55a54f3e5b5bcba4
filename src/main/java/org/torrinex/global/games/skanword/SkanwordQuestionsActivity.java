/*
 * An activity that shows the skanword questions screen: after the base setup it inflates its own
 * layout and hands the inherited game model to the questions fragment before initialising the
 * keyword.
 */
package org.torrinex.global.games.skanword;

import android.os.Bundle;

import org.torrinex.global.games.QuestionsActivity;
import org.torrinex.global.games.QuestionsFragment;
import org.torrinex.skanwords.R;

public class SkanwordQuestionsActivity extends QuestionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_skanword);
        // The fragment comes from the layout set just above, so setContentView must run first or
        // the lookup finds nothing.
        QuestionsFragment fragment = (QuestionsFragment) getSupportFragmentManager().findFragmentById(R.id.questions_fragment);
        fragment.setGameModel(gameModel);
        initKeyword();
    }

}
