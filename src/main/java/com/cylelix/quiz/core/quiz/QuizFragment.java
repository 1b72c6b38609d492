/*
 * Runs one timed quiz on screen and hands its outcome to the result screens. onActivityCreated
 * builds the manager through the buildQuizManager hook, sizes the progress bar, shows the full
 * duration and starts the countdown. The countdown then calls startQuiz, and showNextQuestion
 * installs one answer adapter per question. onItemClick locks that adapter, lets the manager grade
 * the answer, and schedules either the next question or endQuiz. The manager's listener callbacks
 * drive the timer and the time-up end. The quizFinished flag and the single handler are shared by
 * all these paths: clearing the handler's queue cancels every pending step.
 */
package com.cylelix.quiz.core.quiz;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerListener;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.result.LevelUpFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.result.WonBadgeFragment;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.GATrackerCodes;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Quiz screen: a countdown, then timed questions (flag image and answers) until the rocket reaches
 * the top, the time is over or no question is left; then the result screens. The rules are the
 * QuizManager's. Subclasses supply their own manager, progress bar and result screen through the
 * build and display hooks.
 */
public class QuizFragment extends Fragment implements QuizManagerListener, AdapterView.OnItemClickListener
{
    //region Constants
    private static final String QUESTION_CATEGORY_ID_KEY = "_id";
    /**
     * Time each countdown caption stays, in milliseconds.
     */
    private static final int COUNTDOWN_GAP = 1000;
    /**
     * The loop in startCountDown counts from this value down to 1. With 3 there are four captions,
     * or five with VS, and each stays COUNTDOWN_GAP. The quiz therefore starts 4000 ms (or 5000
     * ms) after the countdown begins.
     */
    private static final int COUNTDOWN_START = 3;
    /**
     * Time the corrected answers stay on screen before the next question or the end, in
     * milliseconds.
     */
    private static final int ANSWER_DISPLAY_DURATION = 1200;
    //endregion

    //region Attributes
    protected View opponentView;

    /**
     * Built once in onActivityCreated. It stays null before that, and also when the hook returns
     * null.
     */
    private QuizManager quizManager;
    /**
     * Created in onCreateView and hosted by the child fragment manager. It receives the steps
     * count, the target image and the cursor moves.
     */
    private QuizProgressFragment progressFragment;
    /**
     * Replaced for each question and null until the first one. Its challengeOver flag is the lock
     * that stops further answers to the same question.
     */
    private QuizFragmentAnswerAdapter answerAdapter;
    /**
     * Kept so that the clicked answer can be graded against the question it was given for.
     */
    private Question currentQuestion;

    private View countdownLayout;
    private TextView countdownTextView;
    private TextView timerTextView;
    private TextView questionTextView;
    private ImageView questionImageView;
    private ListView answersListView;

    /**
     * This one handler carries the countdown and every delayed step, so
     * removeCallbacksAndMessages(null) cancels them all at once.
     */
    private Handler handler = new Handler();
    /**
     * When true, the category image stays as the rocket's target for the whole quiz. Otherwise
     * each question's tag image replaces it.
     */
    private boolean categoryAsRocketTarget;
    /**
     * Set once no answer can be given any more: top reached, time over or questions run out.
     */
    private boolean quizFinished;
    //endregion

    public static QuizFragment newInstance(QuestionCategory category)
    {
        // Only the category id travels in the arguments; buildQuizManager rebuilds the category
        // from it.
        QuizFragment fragment = new QuizFragment();
        Bundle args = new Bundle();
        args.putLong(QUESTION_CATEGORY_ID_KEY, category.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public QuizFragment()
    {
    }

    //region Hooks
    /**
     * Solo quiz on the category of the arguments. Its configuration, when there is one, sets the
     * questions count and the duration (seconds); otherwise questionsCount, and the duel duration
     * rule: defaultChallengeDuration less 2 seconds per learner level, at least
     * minChallengeDuration.
     */
    protected QuizManager buildQuizManager()
    {
        // Rebuilds the category from the id stored by newInstance.
        QuestionCategory category = QuestionCategory.helper().buildObject(getArguments().getLong(QUESTION_CATEGORY_ID_KEY));

        // Configuration values come back as objects. A missing key would fail on unboxing, and a
        // non-Integer value would fail the cast.
        int questionsCount = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey(ConfigurationManager.CONFIGURATION_QUESTIONS_COUNT_KEY);
        // The configuration gives seconds; they are converted to milliseconds here.
        long defaultChallengeDuration = 1000 * (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey(ConfigurationManager.CONFIGURATION_DEFAULT_CHALLENGE_DURATION_KEY);
        long minChallengeDuration = 1000 * (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey(ConfigurationManager.CONFIGURATION_MIN_CHALLENGE_DURATION_KEY);
        long level = User.currentUser().getLearner().getLevel();
        // For example, with a default of 60 s, a minimum of 20 s and level 5: max(1000 + 60000 -
        // 10000, 20000) = 51000 ms. At level 0 the duration is the default plus one second.
        long duration = Math.max(1000 + defaultChallengeDuration - level * 2000, minChallengeDuration);

        QuizConfiguration configuration = category.getQuizConfiguration();
        if (configuration != null)
        {
            // A zero or negative count in the category's configuration keeps the global count.
            if (configuration.getQuizQuestionsCount() > 0)
            {
                questionsCount = configuration.getQuizQuestionsCount();
            }
            if (configuration.getQuizDuration() > 0)
            {
                // Computed as a long from the configured seconds; this replaces the level-based
                // duration entirely.
                duration = 1000L * configuration.getQuizDuration();
            }
        }

        // The fragment registers itself as the listener, so the manager's timer callbacks land in
        // quizManagerDidUpdateRemainingTime and quizManagerTimeIsUp.
        return new QuizManager(category, questionsCount, duration, this);
    }

    /**
     * Called during onCreateView; the result is shown beside the questions.
     */
    protected QuizProgressFragment buildProgressFragment()
    {
        return QuizProgressFragment.newInstance();
    }

    /**
     * Shows one countdown caption. vs marks the "VS" caption that opens a duel's countdown.
     */
    protected void prepareCountDownLabelWithCaption(String caption, boolean vs)
    {
        // The base implementation ignores vs; subclasses can use it to style the VS caption.
        countdownTextView.setText(caption);
    }

    /**
     * Called once the quiz has ended and the manager has saved its outcome: one screen per won
     * badge, then the level-up screen if the level changed, then the score.
     */
    protected void displayResult()
    {
        NavigationEvent event;
        // Badge screens start from index 0. Only when no badge was won does the level-up check
        // run, and only when neither applies is the score pushed directly.
        if (quizManager.getWonBadges().size() > 0)
        {
            event = NavigationEvent.pushNavigationEvent(WonBadgeFragment.newInstance(quizManager, 0));
        }
        else if (quizManager.getUserDidChangeLevel())
        {
            event = NavigationEvent.pushNavigationEvent(LevelUpFragment.newInstance(quizManager));
        }
        else
        {
            // Only the score screen is pushed with a back-stack code.
            event = NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), QuizResultFragment.BACKSTACK_CODE);
        }
        EventBus.getDefault().post(event);
    }

    protected QuizManager getQuizManager()
    {
        return quizManager;
    }
    //endregion

    //region LifeCycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Keeps references to every view that the countdown, the questions and the timer write to
        // later.
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);

        countdownLayout = view.findViewById(R.id.fragment_quiz_countdown_layout);
        countdownTextView = (TextView) view.findViewById(R.id.fragment_quiz_countdown_textview);
        timerTextView = (TextView) view.findViewById(R.id.fragment_quiz_timer_textview);
        TextView timerCaptionTextView = (TextView) view.findViewById(R.id.fragment_quiz_timer_caption_textview);
        questionTextView = (TextView) view.findViewById(R.id.fragment_quiz_question_textview);
        questionImageView = (ImageView) view.findViewById(R.id.fragment_quiz_question_imageview);
        answersListView = (ListView) view.findViewById(R.id.fragment_quiz_answers_listview);
        // The fragment is the click listener for every answer row.
        answersListView.setOnItemClickListener(this);

        TypefaceManager.sharedInstance().configureViewTypeface(countdownTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(timerTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(timerCaptionTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(questionTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_quiz_opponentview_title_textview, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_quiz_opponentview_name_textview, "FUTURA_BOLD");

        countdownTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey(ConfigurationManager.CONFIGURATION_COUNTDOWN_TEXT_COLOR_KEY));
        timerTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey(ConfigurationManager.CONFIGURATION_QUIZ_TIMER_TEXT_COLOR_KEY));
        timerCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey(ConfigurationManager.CONFIGURATION_QUIZ_TIMER_CAPTION_TEXT_COLOR_KEY));
        questionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey(ConfigurationManager.CONFIGURATION_QUIZ_QUESTION_TEXT_COLOR_KEY));

        // The caption next to the timer is localized once, when the view is created.
        timerCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizViewController.timer.caption"));

        // Hidden by the layout: duel subclasses show the card themselves once they have filled it.
        opponentView = view.findViewById(R.id.fragment_quiz_opponentview);

        progressFragment = buildProgressFragment();
        // Puts the hook's progress fragment into its container. onActivityCreated then configures
        // it through the progressFragment field.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_quiz_progress_container, progressFragment).commit();

        return view;
    }

    /**
     * The manager is built here, after the whole onCreateView chain, since the duel subclasses
     * only have their data once their own onCreateView has run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A manager from an earlier pass is kept, so a second call neither rebuilds it nor
        // restarts the countdown.
        if (quizManager != null)
        {
            return;
        }

        quizManager = buildQuizManager();
        // A hook returning null leaves the screen through a pop event, and no countdown starts.
        if (quizManager == null)
        {
            EventBus.getDefault().post(NavigationEvent.popNavigationEvent());
            return;
        }

        GATracker.sharedInstance().trackView(GATrackerCodes.GA_QUIZ_TAG);

        // The progress bar gets one step per question.
        progressFragment.setStepsCount(quizManager.getQuestionsCount());
        categoryAsRocketTarget = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey(ConfigurationManager.CONFIGURATION_QUESTION_CATEGORY_AS_ROCKET_TARGET_KEY);
        if (categoryAsRocketTarget)
        {
            // Category images are looked up in the assets under the categories folder.
            String categoryImage = QuestionCategory.CATEGORIES_FOLDER + File.separator + quizManager.getQuestionCategory().getImage();
            progressFragment.updateTargetImage(AssetsManager.sharedInstance().drawableForFile(categoryImage));
        }
        // The full duration is shown before the countdown: 51000 ms reads as 51.
        displayRemainingTime(quizManager.getDuration());

        startCountDown();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        if (quizManager != null)
        {
            quizManager.stopClock();
        }
    }
    //endregion

    //region Countdown
    /**
     * 3, 2, 1, then the start caption, one per COUNTDOWN_GAP. A duel (its card is shown) opens
     * with the VS caption.
     */
    private void startCountDown()
    {
        final List<String> captions = new ArrayList<>();
        final List<Boolean> vsCaptions = new ArrayList<>();
        // The VS caption depends on the opponent card already being visible, so a duel subclass
        // must show it before onActivityCreated runs.
        if (opponentView.getVisibility() == View.VISIBLE)
        {
            captions.add(LocalizationManager.sharedInstance().localizedString("QuizViewController.countdown.vs"));
            vsCaptions.add(true);
        }
        for (int i = COUNTDOWN_START; i > 0; i--)
        {
            captions.add(String.valueOf(i));
            vsCaptions.add(false);
        }
        captions.add(LocalizationManager.sharedInstance().localizedString("QuizViewController.countdown.go"));
        vsCaptions.add(false);

        // The first caption is shown on the next pass of the message loop, and each run reposts
        // the same runnable.
        handler.post(new Runnable()
        {
            // This index is state kept inside the runnable; it advances once per caption.
            private int index = 0;

            @Override
            public void run()
            {
                if (index < captions.size())
                {
                    prepareCountDownLabelWithCaption(captions.get(index), vsCaptions.get(index));
                    index++;
                    handler.postDelayed(this, COUNTDOWN_GAP);
                }
                else
                {
                    // Reached one gap after the last caption, so the start caption stays on screen
                    // as long as the numbers.
                    countdownLayout.setVisibility(View.GONE);
                    startQuiz();
                }
            }
        });
    }
    //endregion

    //region Quiz
    private void startQuiz()
    {
        // The manager's clock starts before the first question is drawn.
        quizManager.startQuiz();
        showNextQuestion();
    }

    private void showNextQuestion()
    {
        // A next-question step that was already scheduled when the quiz ended does nothing.
        if (quizFinished)
        {
            return;
        }

        // A null question means the manager has none left.
        currentQuestion = quizManager.nextQuestion();
        if (currentQuestion == null)
        {
            // No question left
            quizFinished = true;
            endQuiz();
            return;
        }

        questionTextView.setText(currentQuestion.getQuestion());
        // The question image needs the activity as its context.
        questionImageView.setImageDrawable(currentQuestion.questionImage(getActivity()));
        if (!categoryAsRocketTarget)
        {
            // Used only when the category is not the fixed target.
            progressFragment.updateTargetImage(currentQuestion.questionTagImage());
        }

        // A fresh adapter has no user answer and is not locked, so the new question can be
        // answered.
        answerAdapter = new QuizFragmentAnswerAdapter(getActivity(), currentQuestion);
        answersListView.setAdapter(answerAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Clicks are ignored in three cases: after the end, during the countdown (no adapter yet),
        // and after this question has already been answered.
        if (quizFinished || answerAdapter == null || answerAdapter.isChallengeOver())
        {
            return;
        }

        // The adapter compares by reference, so it gets its own instance back.
        Answer answer = (Answer) answerAdapter.getItem(position);
        // The adapter is locked and redrawn before grading, so taps during the display delay are
        // ignored and the corrected answers show at once.
        answerAdapter.setUserAnswer(answer);
        answerAdapter.setChallengeOver(true);
        answerAdapter.notifyDataSetChanged();

        // The manager grades the answer and returns true for a right one; the cursor moves to
        // match.
        if (quizManager.answerQuestion(currentQuestion, answer))
        {
            SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.RightAnswerSoundEffet);
            progressFragment.moveCursorUp();
        }
        else
        {
            SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.WrongAnswerSoundEffet);
            progressFragment.moveCursorDown();
        }

        // Completed means the rocket reached the top, which ends the quiz even with time and
        // questions left.
        if (quizManager.isQuizCompleted())
        {
            // Top reached: the manager has stopped the clock.
            quizFinished = true;
            SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.RocketSoundEffet);
            // The rocket sound plays now, and the end waits ANSWER_DISPLAY_DURATION so the
            // corrected answers stay visible.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    endQuiz();
                }
            }, ANSWER_DISPLAY_DURATION);
        }
        else
        {
            // showNextQuestion checks quizFinished again when it runs.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showNextQuestion();
                }
            }, ANSWER_DISPLAY_DURATION);
        }
    }

    private void endQuiz()
    {
        // endQuiz can be reached from the top, from running out of questions and from time up. It
        // does nothing once the manager reports the quiz ended.
        if (quizManager.isQuizEnded())
        {
            return;
        }
        // Clears any pending step so that no question is drawn behind the result screens.
        handler.removeCallbacksAndMessages(null);

        // Reaching the top plays ChallengeCompleted. Time up or running out of questions plays
        // GameOver.
        SoundManager.sharedInstance().playSound(quizManager.isQuizCompleted() ? SoundManager.SoundEffect.ChallengeCompleted : SoundManager.SoundEffect.GameOver);
        // The manager ends the quiz first, because displayResult reads its won badges and its
        // level change.
        quizManager.endQuiz();
        displayResult();
    }

    private void displayRemainingTime(long remainingTime)
    {
        // Whole seconds, rounded up, so 0 shows only once the time is over.
        long seconds = (remainingTime + 999) / 1000;
        // For example, 50001 ms shows 51, 1000 ms shows 1 and 1 ms shows 1.
        timerTextView.setText(seconds + " " + LocalizationManager.sharedInstance().localizedString("globals.second.short"));
    }
    //endregion

    //region QuizManagerListener
    @Override
    public void quizManagerDidUpdateRemainingTime(QuizManager manager, long remainingTime)
    {
        // The manager reports the remaining time in milliseconds.
        displayRemainingTime(remainingTime);
    }

    @Override
    public void quizManagerTimeIsUp(QuizManager manager)
    {
        // The timer shows 0 even when the quiz had already finished another way.
        displayRemainingTime(0);
        // If the top was already reached, that path's endQuiz is still pending and no second end
        // is scheduled.
        if (quizFinished)
        {
            return;
        }
        quizFinished = true;
        // Cancels a pending next question, so no new question appears after the time is up.
        handler.removeCallbacksAndMessages(null);

        if (answerAdapter != null)
        {
            // Locks the current question so no answer is taken once the time is up.
            answerAdapter.setChallengeOver(true);
            answerAdapter.notifyDataSetChanged();
        }

        // The end waits ANSWER_DISPLAY_DURATION so that the locked answers stay visible for a
        // moment.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                endQuiz();
            }
        }, ANSWER_DISPLAY_DURATION);
    }
    //endregion
}
