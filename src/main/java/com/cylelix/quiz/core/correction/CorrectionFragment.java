/*
 * Shows the correction of a finished quiz as a list, one row per answer, built from the
 * QuizManager handed over in the fragment arguments. The manager is read from the arguments in
 * onCreate and replaced in onCreateView by the copy saved in onSaveInstanceState when there is
 * one. The adapter reads the answered questions and the user answers of that manager by position.
 * Tapping a row opens the question's comment link in a view intent, and the button posts a
 * back-to-home NavigationEvent on the default EventBus.
 */
package com.cylelix.quiz.core.correction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.GATrackerCodes;
import com.cylelix.quiz.core.utils.IntentChecker;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

/**
 * Correction of a quiz: each answered question with its image, the user's answer, the right
 * answer and the question's comment. A row whose question has a comment link opens it. The button
 * goes back home.
 */
public class CorrectionFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Same key for the arguments bundle and the saved-state bundle, so both paths read the manager
     * back the same way.
     */
    private final static String QUIZ_MANAGER_KEY = "QuizManager";

    /**
     * Source of every row; the adapter keeps the same reference and reads its lists each time it
     * is asked.
     */
    private QuizManager quizManager;

    /**
     * The manager goes through the arguments as a Parcelable, so a fragment rebuilt by the
     * framework gets it back from its arguments too.
     */
    public static CorrectionFragment newInstance(QuizManager quizManager)
    {
        CorrectionFragment fragment = new CorrectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments rebuilt by the framework are created through this empty public constructor, so all
     * state must come from the arguments or the saved state.
     */
    public CorrectionFragment() {}

    /* LifeCycle */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Parcelling keeps only the outcome: the answered questions, user answers, won badges and
        // session, written as database ids.
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if(args != null)
        {
            // Each read of the parcel builds a new QuizManager whose questions and answers are
            // loaded from the database by id.
            quizManager = args.getParcelable(QUIZ_MANAGER_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_correction, container, false);

        // A saved state, when present, takes over from the arguments read in onCreate; both hold
        // the same outcome.
        if(savedInstanceState != null)
        {
            quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
        }

        GATracker.sharedInstance().trackView(GATrackerCodes.GA_CORRECTION_TAG);

        TextView titleTextView = (TextView) view.findViewById(R.id.fragment_correction_title_textview);
        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_HEAVY");
        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("CorrectionFragment.title"));

        ListView listView = (ListView) view.findViewById(R.id.fragment_correction_listview);
        // The activity is the context the adapter uses to inflate rows and to load the question
        // images.
        listView.setAdapter(new CorrectionAdapter(getActivity(), quizManager));
        listView.setOnItemClickListener(this);

        Button backToHomeButton = (Button) view.findViewById(R.id.fragment_correction_backtohome_button);
        backToHomeButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));
        backToHomeButton.setText(LocalizationManager.sharedInstance().localizedString("CorrectionFragment.backToHome.caption"));
        backToHomeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                EventBus.getDefault().post(NavigationEvent.backToHomeNavigationEvent());
            }
        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // getItemAtPosition returns the adapter's getItem, i.e. the Question of that row; a row
        // whose link is null or empty does nothing on tap.
        String commentLink = ((Question) parent.getItemAtPosition(position)).getCommentLink();
        if (commentLink != null && commentLink.length() > 0)
        {
            IntentChecker.startIntentIfAvailable(this, new Intent(Intent.ACTION_VIEW, Uri.parse(commentLink)));
        }
    }

    /**
     * One row per answered question, in answer order; a question answered twice has two rows.
     */
    private static class CorrectionAdapter extends BaseAdapter
    {
        private Context context;
        private QuizManager quizManager;

        CorrectionAdapter(Context context, QuizManager quizManager)
        {
            this.context = context;
            this.quizManager = quizManager;
        }

        /**
         * The count is read from the manager's list on each call.
         */
        @Override
        public int getCount()
        {
            return quizManager.getAnsweredQuestions().size();
        }

        @Override
        public Object getItem(int position)
        {
            return quizManager.getAnsweredQuestions().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is the question's database id, so two rows of one question answered twice
            // share the same id.
            return quizManager.getAnsweredQuestions().get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View cell = convertView;
            // Typefaces are set only when a row is inflated; a recycled convertView already
            // carries them.
            if (cell == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.cell_fragment_correction, parent, false);

                TypefaceManager.sharedInstance().configureViewTypeface(cell, R.id.cell_fragment_correction_question_textview, "FUTURA_BOLD");
                TypefaceManager.sharedInstance().configureViewTypeface(cell, R.id.cell_fragment_correction_useranswer_textview, "FUTURA_STD");
                TypefaceManager.sharedInstance().configureViewTypeface(cell, R.id.cell_fragment_correction_rightanswer_textview, "FUTURA_STD");
                TypefaceManager.sharedInstance().configureViewTypeface(cell, R.id.cell_fragment_correction_comment_textview, "FUTURA_STD");
            }

            Question question = quizManager.getAnsweredQuestions().get(position);
            // Both lists are appended together in answerQuestion, so index i pairs a question with
            // the answer given to it. E.g. a question missed then answered right gives rows 0 and
            // 1 with the same question and two different answers.
            Answer userAnswer = quizManager.getUserAnswers().get(position);
            // This one result chooses the picto and whether the right-answer line is shown.
            boolean answeredRight = question.isCorrectAnswer(userAnswer);

            TextView questionTextView = (TextView) cell.findViewById(R.id.cell_fragment_correction_question_textview);
            questionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.cell.text"));
            questionTextView.setText(question.getQuestion());

            ((ImageView) cell.findViewById(R.id.cell_fragment_correction_question_imageview)).setImageDrawable(question.questionImage(context));

            ((ImageView) cell.findViewById(R.id.cell_fragment_correction_result_imageview)).setImageResource(answeredRight ? R.drawable.correction_picto_right : R.drawable.correction_picto_wrong);

            TextView userAnswerTextView = (TextView) cell.findViewById(R.id.cell_fragment_correction_useranswer_textview);
            // The picto tells right from wrong; the wrong-answer colour is meant for the quiz rows.
            userAnswerTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.cell.text"));
            // The caption is the localized prefix, a space, then the chosen answer's caption.
            userAnswerTextView.setText(LocalizationManager.sharedInstance().localizedString("CorrectionFragment.yourAnswer.caption") + " " + userAnswer.getCaption());

            // The right answer is only repeated when the user missed it.
            TextView rightAnswerTextView = (TextView) cell.findViewById(R.id.cell_fragment_correction_rightanswer_textview);
            // Both branches set the visibility because rows are recycled: a row reused from a
            // wrong answer would otherwise keep showing a stale right answer.
            rightAnswerTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rightAnswer.text"));
            if (answeredRight)
            {
                rightAnswerTextView.setVisibility(View.GONE);
            }
            else
            {
                rightAnswerTextView.setVisibility(View.VISIBLE);
                // Only reached for a wrong answer, so the text always names an answer the user did
                // not pick.
                rightAnswerTextView.setText(LocalizationManager.sharedInstance().localizedString("CorrectionFragment.rightAnswer.caption") + " " + question.getRightAnswer().getCaption());
            }

            TextView commentTextView = (TextView) cell.findViewById(R.id.cell_fragment_correction_comment_textview);
            commentTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.comment.text"));
            // A comment that is null or empty hides the line; the VISIBLE branch undoes a GONE
            // left by a recycled row.
            if (question.getComment() == null || question.getComment().length() == 0)
            {
                commentTextView.setVisibility(View.GONE);
            }
            else
            {
                commentTextView.setVisibility(View.VISIBLE);
                commentTextView.setText(question.getComment());
            }

            return cell;
        }
    }
}
