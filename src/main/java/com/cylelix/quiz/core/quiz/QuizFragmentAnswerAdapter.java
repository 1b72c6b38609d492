/*
 * Supplies one list cell per answer of a question, in the order returned by sortedAnswers, and
 * styles each cell by answer state. Until setUserAnswer receives a choice every cell has the plain
 * look; after that the chosen answer shows a correct or wrong pictogram, and any other correct
 * answer is highlighted without one. getView keeps the last view it returned for each position in
 * a map, which getViewForItemAtPosition hands to callers. setChallengeOver turns off every row
 * through the ListAdapter enabled checks. Neither setter refreshes the list, so callers must have
 * it redrawn.
 */
package com.cylelix.quiz.core.quiz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuizFragmentAnswerAdapter extends BaseAdapter
{
    private Context context;
    private Question question;
    private List<Answer> answers;
    /**
     * Last view handed out for each position; a view keeps one entry at a time, since recycling
     * moves it to its new position.
     */
    private Map<Integer, View> cacheCells;
    /**
     * Null while unanswered; compared by reference with entries of answers, so only an object
     * taken from sortedAnswers can match a cell.
     */
    private Answer userAnswer;
    private boolean challengeOver; //if true, items are disabled

    public QuizFragmentAnswerAdapter(Context context, Question question)
    {
        this.context = context;
        this.question = question;
        this.userAnswer = null;
        challengeOver = false;
        cacheCells = new HashMap<>();
        // Positions and item ids throughout the adapter index this sorted list.
        answers = question.sortedAnswers();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View cell = convertView;
        if( cell == null)
        {
            // With no view to recycle, a view already kept for this position is reused before a
            // new one is inflated.
            if( cacheCells.get(position) == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.cell_fragment_quiz, null);

                TypefaceManager.sharedInstance().configureViewTypeface(cell,R.id.cell_fragment_quiz_answer_textview, "FUTURA_STD");
            }
            else
            {
                cell = cacheCells.get(position);
            }
        }
        else
        {
            // The recycled view may still be mapped to its former position; dropping that entry
            // keeps getViewForItemAtPosition from returning a view that now shows another answer.
            // For example, a view first shown at position 0 and recycled for position 5 ends up
            // mapped only to 5.
            cacheCells.values().remove(convertView);
        }
        cacheCells.put(position,cell);

        TextView textview = (TextView)cell.findViewById(R.id.cell_fragment_quiz_answer_textview);

        Answer answer = answers.get(position);
        ImageView imageView = (ImageView)cell.findViewById(R.id.cell_fragment_quiz_answer_result_image);

        // Every cell is restyled on each call because recycled views keep the colors and image of
        // the answer they showed before.
        if( userAnswer == null)
        {
            imageView.setVisibility(View.INVISIBLE);
            configureNormalCell(cell);
        }
        else
        {
            // The picked cell gets a pictogram with the right-answer or plain look; other cells
            // only reveal the correct answer.
            if( answer == userAnswer)
            {
                if( question.isCorrectAnswer(answer) )
                {
                    configureRightAnsweredView(cell);
                }
                else
                {
                    configureWrongAnsweredView(cell);
                }
            }
            else
            {
                if( question.isCorrectAnswer(answer) )
                {
                    configureCorrectAnswerView(cell);
                }
                else
                {
                    configureNormalCell(cell);
                }
            }
        }

        textview.setText(answer.getCaption());

        return cell;
    }

    /**
     * Plain look shared by unanswered and non-correct cells: wrong-answer background and text
     * color, with the result image hidden.
     */
    private void configureNormalCell(final View convertView)
    {
        View cell = convertView;
        cell.findViewById(R.id.cell_fragment_quiz_content_view).setBackgroundResource(R.drawable.cell_background_wrong_answer);
        ((TextView)cell.findViewById(R.id.cell_fragment_quiz_answer_textview)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.wrongAnswer.text"));
        cell.findViewById(R.id.cell_fragment_quiz_answer_result_image).setVisibility(View.INVISIBLE);
    }

    /**
     * Right-answer look without the result image, which a recycled view may still show;
     * configureRightAnsweredView shows it afterwards.
     */
    public void configureCorrectAnswerView(final View convertView)
    {
        convertView.findViewById(R.id.cell_fragment_quiz_content_view).setBackgroundResource(R.drawable.cell_background_right_answer);
        ((TextView)convertView.findViewById(R.id.cell_fragment_quiz_answer_textview)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rightAnswer.text"));
        convertView.findViewById(R.id.cell_fragment_quiz_answer_result_image).setVisibility(View.INVISIBLE);
    }

    /**
     * Used for the picked answer when it is correct: the correct-answer look plus the visible
     * correct pictogram.
     */
    public void configureRightAnsweredView(final View convertView)
    {
        configureCorrectAnswerView(convertView);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.cell_fragment_quiz_answer_result_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.picto_correct_answer));
    }

    /**
     * Used for the picked answer when it is wrong: the plain look plus the visible wrong
     * pictogram.
     */
    public void configureWrongAnsweredView(final View convertView)
    {
        View cell = convertView;
        configureNormalCell(cell);
        ImageView imageView = (ImageView)cell.findViewById(R.id.cell_fragment_quiz_answer_result_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.picto_wrong_answer));
    }

    //region ListAdapter
    public boolean areAllItemsEnabled()
    {
        // Both checks return the same value, so once the challenge is over no row can be clicked.
        return !challengeOver;
    }
    public boolean isEnabled(int position)
    {
        return !challengeOver;
    }
    //endregion

    public View getViewForItemAtPosition(int position)
    {
        // Null for a position that getView has not served yet.
        return cacheCells.get(position);
    }

    @Override
    public int getCount()
    {
        return answers.size();
    }

    @Override
    public Object getItem(int i)
    {
        return answers.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Uses the answer's own id rather than its position.
        return answers.get(i).getId();
    }

    public void setUserAnswer(Answer userAnswer)
    {
        this.userAnswer = userAnswer;
    }

    public void setChallengeOver(boolean challengeOver)
    {
        this.challengeOver = challengeOver;
    }

    public boolean isChallengeOver()
    {
        return challengeOver;
    }
}
