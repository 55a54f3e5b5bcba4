/*
 * Lists the game's questions on two swipeable tabs. onCreate builds a pager adapter around the
 * inherited gameModel and attaches it to the pager and to the tab strip. The adapter creates a
 * fresh QuestionsFragment for each page. Each fragment gets the whole model plus the questions
 * filtered for its page: page 0 takes the non-vertical questions and page 1 the vertical ones.
 */
package org.torrinex.global.games.crossword;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import org.torrinex.global.games.QuestionsActivity;
import org.torrinex.global.games.QuestionsFragment;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.QuestionModel;
import org.torrinex.global.utils.widget.PagerSlidingTabStrip;
import org.torrinex.skanwords.R;

public class CrosswordQuestionsActivity extends QuestionsActivity {

    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    ViewPager mViewPager;
    private PagerSlidingTabStrip tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_questions_crossword);

	// gameModel is inherited and is read here, after super.onCreate, so the base class must
	// already have set it.
	mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), gameModel, this);

	tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs_questions);
	mViewPager = (ViewPager) findViewById(R.id.pager_questions);
	mViewPager.setAdapter(mAppSectionsPagerAdapter);
	tabs.setViewPager(mViewPager);

	mAppSectionsPagerAdapter.notifyDataSetChanged();
    }

    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

	private GameModel gameModel;

	private final Activity mActivity;

	public AppSectionsPagerAdapter(FragmentManager fm, GameModel gameModel, Activity activity) {
	    super(fm);
	    this.gameModel = gameModel;
	    mActivity = activity;
	}

	@Override
	public Fragment getItem(int i) {
	    // Every call builds a new fragment, and the question list travels in its arguments, so
	    // each page shows the model as it stood when the page was built.
	    QuestionsFragment fragment = new QuestionsFragment();
	    Bundle bundle = new Bundle();
	    bundle.putSerializable("GAME_MODEL_EXTRA", gameModel);
	    bundle.putSerializable("QUESTIONS_EXTRA", getQuestionsForFragment(i));
	    fragment.setArguments(bundle);
	    return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
	    // Returning POSITION_NONE makes the pager drop and rebuild every page on
	    // notifyDataSetChanged, so the filtered lists are taken from the model again.
	    return POSITION_NONE;
	}

	@Override
	public int getCount() {
	    return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
	    switch (position) {
	    case 0:
		return mActivity.getString(R.string.across);
	    case 1:
		return mActivity.getString(R.string.down);
	    default:
		// Never reached while getCount returns 2.
		return "Section " + (position + 1);
	    }
	}

	/**
	 * Keeps the model's array order. Index 0 keeps non-vertical questions, index 1 keeps vertical
	 * ones, and any other index yields an empty list.
	 */
	private ArrayList<QuestionModel> getQuestionsForFragment(int index) {

	    ArrayList<QuestionModel> availableQuestions = new ArrayList<QuestionModel>();

	    for (int i = 0; i < gameModel.getQuestions().length; i++) {
		QuestionModel question = gameModel.getQuestions()[i];
		if ((index == 0 && !question.isVerticalOrientation()) ||
		    (index == 1 && question.isVerticalOrientation())) {
		    availableQuestions.add(question);
		}
	    }
	    return availableQuestions;
	}
    }
}
