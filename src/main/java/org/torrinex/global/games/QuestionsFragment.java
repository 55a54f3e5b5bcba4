/*
 * Lists a game's questions, unfinished ones first and then shorter answers first, each row showing
 * the clue text or image above a strip of letter cells filled from the current answers. The model
 * and list come either from the arguments in onCreateView or from setGameModel, and both paths end
 * in updateQuestions, which sorts mQuestions in place and builds a fresh adapter over it. Tapping
 * a row sets the host activity's result to RESULT_OK with that question's solution under
 * SELECTED_QUESTION_EXTRA and finishes the activity, after sending the "question_select" event.
 */
package org.torrinex.global.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.torrinex.global.games.field.GameField;
import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.managers.events.utils.EventsFragment;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.QuestionModel;
import org.torrinex.global.models.skanword.CellModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class QuestionsFragment extends EventsFragment {

    private GameModel mGameModel;

    private ListView mListView = null;
    private QuestionsListAdapter mAdapter = null;

    private List<QuestionModel> mQuestions = new ArrayList<>();

    private TextView mEmptyListLabel = null;
    private String mEmptyText = "";

    /**
     * updateQuestions touches mListView, so this only works after onCreateView has run;
     * Arrays.asList is backed by the given array, so sorting reorders that array too.
     */
    public void setGameModel(GameModel gameModel) {
        this.mGameModel = gameModel;
        this.mQuestions = Arrays.asList(mGameModel.getQuestions());
        updateQuestions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments mQuestions keeps its current value, the initial empty list or one set
        // earlier.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mGameModel = (GameModel)arguments.getSerializable("GAME_MODEL_EXTRA");
            // The stored value must be a List of QuestionModel; if the key is absent mQuestions
            // becomes null and the size check below fails.
            mQuestions = (List<QuestionModel>) arguments.getSerializable("QUESTIONS_EXTRA");
        }

        View view = inflater.inflate(R.layout.fragment_questions, container, false);

        mListView = (ListView)view.findViewById(R.id.questions_list);
        mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mEmptyListLabel = (TextView)view.findViewById(R.id.empty_questions_list_label);

        // Visibility is decided only here, so later setGameModel calls do not update the empty
        // label.
        if (mQuestions.size() > 0) {
            mEmptyListLabel.setVisibility(View.INVISIBLE);
        } else {
            mEmptyListLabel.setVisibility(View.VISIBLE);
        }
        // The text comes from setEmptyLabelText, which must be called before the view is created
        // to show.
        mEmptyListLabel.setText(mEmptyText);
        mListView.setOnItemClickListener((parent, v, position, id) -> {
            // The list position indexes mQuestions directly, which matches the rows because the
            // adapter wraps this same sorted list.
            openQuestion(mQuestions.get(position));
            sendEvent("question_select");
        });
        updateQuestions();

        sendEvent("open");

        return view;
    }

    private void updateQuestions() {

        // Sorting before the adapter is built keeps row positions and click indexes aligned.
        sortQuestions();
        mAdapter = new QuestionsListAdapter(getActivity(), R.layout.question_row_item, mQuestions);
        mListView.setAdapter(mAdapter);
    }

    private void openQuestion(QuestionModel model) {

        Intent i = new Intent(Intent.ACTION_EDIT);
        i.putExtra(QuestionsActivity.SELECTED_QUESTION_EXTRA, model.getSolution());
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    private void sortQuestions() {
        // Incomplete questions sort before complete ones, and within each group by ascending
        // length; e.g. two incomplete questions of length 5 and 3 give 5 - 3 = 2, so the shorter
        // comes first.
        Collections.sort(mQuestions, new Comparator<QuestionModel>() {
            @Override
            public int compare(QuestionModel q1, QuestionModel q2) {
                final GamesUtils gamesUtils = GamesUtils.getSharedInstance();
                final boolean q1c = gamesUtils.isQuestionComplete(mGameModel, q1);
                final boolean q2c = gamesUtils.isQuestionComplete(mGameModel, q2);
                return (q1c && !q2c) ? 1 : (!q1c && q2c) ? -1 : q1.getLength() - q2.getLength();
            }
        });
    }

    public class QuestionsListAdapter extends ArrayAdapter<QuestionModel> {

        public QuestionsListAdapter(Context context, int resource, List<QuestionModel> objects) {
            super(context, resource, objects);

            // Kept so createRowView can inflate the same row layout the adapter was built with.
            mResourceId = resource;
        }

        private final int mResourceId;

        private View createRowView(ViewGroup parent) {

            final LayoutInflater inflater = LayoutInflater.from(getContext());
            return inflater.inflate(mResourceId, parent, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows go through the same full rebuild, which resets visibility, background
            // and letter cells.
            if (convertView != null) {
                rebuildView(convertView, getItem(position));
            } else {
                convertView = createRowView(parent);
                rebuildView(convertView, getItem(position));
            }

            return convertView;
        }

        private void rebuildView(View rowView, QuestionModel questionModel) {
            TextView questionText = (TextView) rowView.findViewById(R.id.question_text);
            if(!questionModel.isTextQuestion()) {
                String path = Utils.getFilesDir(getActivity()).getAbsolutePath();
                // Get the bitmap
                Bitmap tempBitmap = Utils.getQuestionImageBitmap(path,questionModel);
                // Get the image view
                ImageView myImage = (ImageView) rowView.findViewById(R.id.question_image);
                // Set the bitmap
                myImage.setImageBitmap(tempBitmap);
                rowView.findViewById(R.id.question_image).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.question_text).setVisibility(View.GONE);
            } else {
                // Shows the text up to its last space; "Big striped cat 3" displays as "Big
                // striped cat".
                questionText.setText(questionModel.getQuestionText().substring(0, questionModel.getQuestionText().lastIndexOf(" ")));
                rowView.findViewById(R.id.question_image).setVisibility(View.GONE);
                rowView.findViewById(R.id.question_text).setVisibility(View.VISIBLE);
            }

            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.letters);
            // Drops the letter cells a recycled row still holds before new ones are added.
            layout.removeAllViewsInLayout();

            final boolean completed = GamesUtils.getSharedInstance().isQuestionComplete(mGameModel, questionModel);

            if (completed) {
                // Background is set in both branches so a recycled row never keeps another
                // question's colour.
                rowView.setBackgroundColor(0x2063F56D);
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }

            boolean verticalOrientation = questionModel.isVerticalOrientation();

            for (int i = 0; i < questionModel.getLength(); i++) {

                // Horizontal answers advance x, vertical ones y; a horizontal answer of length 4
                // starting at (2,5) covers (2,5), (3,5), (4,5), (5,5).
                final int xPos = questionModel.getAnswerStartX() + (verticalOrientation ? 0 : i);
                final int yPos = questionModel.getAnswerStartY() + (verticalOrientation ? i : 0);

                boolean isKeyword = false;

                // Marks the cell as a keyword cell when any keyword cell shares its coordinates.
                if (mGameModel.getKeyword() != null) {
                    for (CellModel cellModel: mGameModel.getKeyword().getCells()) {
                        if (cellModel.getX() == xPos && cellModel.getY() == yPos) {
                            isKeyword = true;
                            break;
                        }
                    }
                }

                String answer = GamesUtils.getSharedInstance().getAnswerForPosition(mGameModel, xPos, yPos);
                boolean opened = GamesUtils.getSharedInstance().isOpenedForPosition(mGameModel, new GameField.Position(xPos, yPos));
                String separator = getSeparator(questionModel, xPos, yPos);

                // Adding to the LinearLayout before reading the params is what gives the cell
                // LinearLayout.LayoutParams for the cast below.
                final View view = inflater.inflate(R.layout.question_letter, null);
                layout.addView(view);
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.height = (int) getActivity().getResources().getDimension(R.dimen.question_letter_cell_size);
                // A cell that carries a separator gets no right margin, others 8 px.
                params.rightMargin = (separator != null) ? 0 : 8;

                // Answers of 14 or more letters use the smaller cell dimensions and a 5 px margin
                // so the strip stays narrower.
                if (questionModel.getLength() >= 14) {
                    final int height = (int) getActivity().getResources().getDimension(R.dimen.question_letter_cell_height_small);
                    final int width = (int) getActivity().getResources().getDimension(R.dimen.question_letter_cell_size_small);

                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.underscore_image_view).getLayoutParams();
                    imageParams.width = width;
                    view.findViewById(R.id.underscore_image_view).setLayoutParams(imageParams);

                    RelativeLayout.LayoutParams cellParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.letter_text).getLayoutParams();
                    cellParams.width = width;
                    cellParams.height = height;
                    view.findViewById(R.id.letter_text).setLayoutParams(cellParams);

                    params.rightMargin = (separator != null) ? 0 : 5;
                }

                view.setLayoutParams(params);

                if (separator != null) {
                    final TextView separatorTextView = (TextView) view.findViewById(R.id.separator_text_view);
                    separatorTextView.setVisibility(View.VISIBLE);
                    // A comma separator is shown as a space; any other key is shown as it is.
                    separator = (separator.equals(",")) ? " " : separator;
                    separatorTextView.setText(separator);
                }

                // Four underscore styles: plain or keyword while unsolved, guessed or guessed
                // keyword once the question is complete or the cell is opened.
                if (!completed && !opened) {
                    if (isKeyword)
                        ((ImageView) view.findViewById(R.id.underscore_image_view)).setImageResource(R.drawable.keyword_letter_undescore);
                    else
                        ((ImageView) view.findViewById(R.id.underscore_image_view)).setImageResource(R.drawable.simple_letter_underscore);
                } else {
                    ((ImageView) view.findViewById(R.id.underscore_image_view)).setImageResource(isKeyword ? R.drawable.guessed_keyword_letter_undescore : R.drawable.guessed_letter_undescore);
                }

                // A single space means no letter, so the freshly inflated cell keeps its layout
                // text.
                if (!answer.equalsIgnoreCase(" ")) {
                    final TextView letterTextView = (TextView) view.findViewById(R.id.letter_text);
                    letterTextView.setText(answer.toUpperCase());
                }
            }
        }

        /**
         * Returns the key of the first separator entry whose offset lands on this cell, or null
         * when none does. Offsets count from 1 at the answer start along its direction; for a
         * horizontal answer starting at x = 3, offset 4 matches x = 6.
         */
        private String getSeparator(QuestionModel questionModel, int xPos, int yPos) {

            String result = null;

            if (questionModel.getSeparatorLocations() != null) {
                if (questionModel.getSeparatorLocations().size() >= 1) {

                    for (Map.Entry<String, Integer[]> entry : questionModel.getSeparatorLocations().entrySet()) {
                        String key = entry.getKey();
                        Integer[] values = entry.getValue();

                        for (Integer value : values) {

                            if (questionModel.isVerticalOrientation()) {
                                if (questionModel.getAnswerStartY() + value - 1 == yPos) {
                                    return key;
                                }
                            } else {
                                if (questionModel.getAnswerStartX() + value - 1 == xPos) {
                                    return key;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Only read in onCreateView, so it must be set before the view is created.
     */
    public void setEmptyLabelText(String emptyText) {
        mEmptyText = emptyText;
    }
}
