package com.cylelix.quiz.core.data.quizManager;

import android.database.CursorIndexOutOfBoundsException;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.cylelix.quiz.core.data.badgeCondition.BadgeCondition;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.ArchivableObject;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.BadgeType;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerListener;
import com.cylelix.quiz.core.data.quizManager.types.QuizCompletionType;
import com.cylelix.quiz.core.data.quizManager.types.QuizDrawMethod;
import com.cylelix.quiz.core.utils.ArchivableList;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.GATrackerCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Rules of one quiz on a category: draws the questions, keeps the answers and the rocket step
 * (one up per right answer, one down per wrong one, between 0 and questionsCount), runs the quiz
 * clock, and once the quiz ends saves the statistics, badges, learner points and level, and a
 * Session. Durations are in milliseconds.
 */
public class QuizManager implements Parcelable
{
    //region Constants
    private static final long CLOCK_TICK = 100;
    private static final String QUESTION_ID_KEY = "id";
    //endregion

    //region Attributes
    protected QuestionCategory questionCategory;
    protected int questionsCount;
    protected long duration;
    private QuizManagerListener listener;

    private QuizDrawMethod drawMethod;
    private QuizCompletionType completionType;

    private List<Question> drawnQuestions = new ArrayList<>();
    private List<Question> answeredQuestions = new ArrayList<>();
    private List<Answer> userAnswers = new ArrayList<>();
    private List<Question> rightAnsweredQuestions = new ArrayList<>();
    private List<Map<String, Object>> steps = new ArrayList<>();
    private List<Badge> wonBadges = new ArrayList<>();
    private Question currentQuestion;

    private int currentStep;
    private int answersSeries;
    private int maxAnswersSeries;
    private int answersPoints;
    private int computedUserScore;
    private boolean userDidChangeLevel;

    private long startTime;
    private long totalQuizDuration;
    private boolean running;
    private boolean ended;
    private int created;

    private Session sessionData;

    private Handler handler;
    private Runnable clockRunnable;
    //endregion

    public QuizManager(QuestionCategory questionCategory, int questionsCount, long duration, QuizManagerListener listener)
    {
        this.questionCategory = questionCategory;
        this.questionsCount = questionsCount;
        this.duration = duration;
        this.listener = listener;

        // A category without configuration uses the defaults: random draw, standard end.
        QuizConfiguration configuration = questionCategory.getQuizConfiguration();
        this.drawMethod = QuizDrawMethod.drawMethodForValue(configuration != null ? configuration.getDrawMethod() : null);
        this.completionType = QuizCompletionType.completionTypeForValue(configuration != null ? configuration.getQuizEndCondition() : null);

        // The series goes on from the previous quizzes until a wrong answer.
        this.answersSeries = User.currentUser().getLearner().getCurrentRightAnswersSeries();
        this.maxAnswersSeries = this.answersSeries;
    }

    //region Clock
    public void startQuiz()
    {
        startTime = SystemClock.elapsedRealtime();
        created = (int) (System.currentTimeMillis() / 1000);
        running = true;
        handler = new Handler(Looper.getMainLooper());
        clockRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                clockTick();
            }
        };
        handler.post(clockRunnable);
    }

    private void clockTick()
    {
        if (!running)
        {
            return;
        }

        long elapsedTime = getElapsedTime();
        quizClockDidTick(Math.min(elapsedTime, duration));

        if (elapsedTime >= duration)
        {
            stopClock();
            if (listener != null)
            {
                listener.quizManagerTimeIsUp(this);
            }
        }
        else
        {
            if (listener != null)
            {
                listener.quizManagerDidUpdateRemainingTime(this, duration - elapsedTime);
            }
            handler.postDelayed(clockRunnable, CLOCK_TICK);
        }
    }

    /**
     * Called on each tick with the time elapsed since the start, in milliseconds.
     */
    protected void quizClockDidTick(long elapsedTime)
    {
    }

    /**
     * Stops the clock and keeps the elapsed time, capped at the quiz duration, as the quiz
     * duration. Later calls do nothing.
     */
    public void stopClock()
    {
        if (running)
        {
            running = false;
            totalQuizDuration = Math.min(getElapsedTime(), duration);
            if (handler != null)
            {
                handler.removeCallbacks(clockRunnable);
            }
        }
    }

    private long getElapsedTime()
    {
        return SystemClock.elapsedRealtime() - startTime;
    }
    //endregion

    //region Questions
    /**
     * Draws the next question and counts it as presented, or returns null when no question is
     * left (sorted draw at the end of the category, or every question presented once when the
     * category ends the quiz that way).
     */
    public Question nextQuestion()
    {
        Question question = drawQuestion();
        if (question != null)
        {
            // A question drawn again in the same quiz keeps one instance, so its counters add up.
            for (Question drawnQuestion : drawnQuestions)
            {
                if (drawnQuestion.getId() == question.getId())
                {
                    question = drawnQuestion;
                    break;
                }
            }
            question.incrementPresentedCount();
            drawnQuestions.add(question);
        }
        currentQuestion = question;
        return question;
    }

    protected Question drawQuestion()
    {
        // nextQuestion keeps one instance per question, so the set counts distinct questions.
        if (completionType == QuizCompletionType.AllQuestionsPresented && new HashSet<>(drawnQuestions).size() >= questionCategory.getQuestionsCount())
        {
            return null;
        }

        Question question;
        if (drawMethod == QuizDrawMethod.Sorted)
        {
            try
            {
                question = questionCategory.questionAfter(currentQuestion);
            }
            catch (CursorIndexOutOfBoundsException e)
            {
                // questionAfter reads an empty cursor after the last question.
                question = null;
            }
        }
        else
        {
            question = questionCategory.randomQuestion(drawnQuestions);
        }
        return question;
    }

    /**
     * Records the user's answer and moves the rocket step. Points: rightAnswerPoints for a question
     * never answered right before, rightAnswerAlreadyAnsweredPoints otherwise, nothing for a wrong
     * answer. The clock stops when the answer reaches the top.
     *
     * @return whether the answer is right
     */
    public boolean answerQuestion(Question question, Answer answer)
    {
        boolean rightAnswer = question.isCorrectAnswer(answer);
        long timestamp = running ? getElapsedTime() : totalQuizDuration;

        answeredQuestions.add(question);
        userAnswers.add(answer);

        if (rightAnswer)
        {
            String pointsKey = question.getRightAnswered() ? ConfigurationManager.CONFIGURATION_RIGHT_ANSWER_ALREADY_ANSWERED_POINTS_KEY : ConfigurationManager.CONFIGURATION_RIGHT_ANSWER_POINTS_KEY;
            answersPoints += (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey(pointsKey);

            question.setRightAnswered(true);
            rightAnsweredQuestions.add(question);

            answersSeries++;
            maxAnswersSeries = Math.max(maxAnswersSeries, answersSeries);

            if (currentStep < questionsCount)
            {
                currentStep++;
            }
        }
        else
        {
            answersSeries = 0;
            if (currentStep > 0)
            {
                currentStep--;
            }
        }

        Map<String, Object> step = new HashMap<>();
        step.put(Session.CHALLENGE_TIMESTAMP_KEY, timestamp);
        step.put(Session.CHALLENGE_RIGHT_ANSWERED_KEY, rightAnswer);
        steps.add(step);

        if (isQuizCompleted())
        {
            stopClock();
        }

        return rightAnswer;
    }

    /**
     * True once the rocket has reached the top, i.e. step questionsCount.
     */
    public boolean isQuizCompleted()
    {
        return currentStep >= questionsCount;
    }
    //endregion

    //region End of quiz
    /**
     * Stops the clock and saves everything the quiz changed. Runs once; later calls do nothing.
     * The order matters: questions are saved before the category statistics, which count them,
     * and the learner's quiz count and series before the badges, which read them.
     */
    public void endQuiz()
    {
        if (ended)
        {
            return;
        }
        ended = true;
        stopClock();

        Question.helper().saveObjects(new ArrayList<>(new HashSet<>(drawnQuestions)));

        Learner learner = User.currentUser().getLearner();
        learner.updateAnswersStatistics(answersSeries, maxAnswersSeries);
        Learner.helper().saveObject(learner);

        int badgesBonus = unlockBadges();

        computedUserScore = answersPoints + badgesBonus + bonusPoints();

        updateQuestionCategoryStatistics();

        learner.updateTotalScore(computedUserScore);
        updateLevel(learner, computedUserScore);
        Learner.helper().saveObject(learner);

        sessionData = new Session(sessionAttributes(learner));
        Session.helper().saveObject(sessionData);

        GATracker.sharedInstance().trackDataEvent(GATrackerCodes.GA_QUIZ_COMPLETED_EVENT, questionCategory.getTag());
    }

    /**
     * Points added to the score besides the answers and the badges. None in a solo quiz.
     */
    protected int bonusPoints()
    {
        return 0;
    }

    /**
     * Aggregate badges are checked last and read again, so that they see the badges this quiz has
     * just unlocked.
     *
     * @return the sum of the won badges' bonus points
     */
    private int unlockBadges()
    {
        int bonus = 0;
        for (Badge badge : Badge.helper().buildObjects(Badge.notWonBadgesCondition()))
        {
            if (badge.badgeType() != BadgeType.BadgeTypeAggregate)
            {
                bonus += unlockBadgeIfConditionMet(badge);
            }
        }
        for (Badge badge : Badge.helper().buildObjects(Badge.notWonBadgesCondition() + " AND type = " + BadgeType.BadgeTypeAggregate.getValue()))
        {
            bonus += unlockBadgeIfConditionMet(badge);
        }
        return bonus;
    }

    private int unlockBadgeIfConditionMet(Badge badge)
    {
        ArchivableObject condition = badge.getCondition();
        if (condition instanceof BadgeCondition && ((BadgeCondition) condition).conditionMet(this))
        {
            badge.setUnlocked(true);
            Badge.helper().saveObject(badge);
            wonBadges.add(badge);
            GATracker.sharedInstance().trackDataEvent(GATrackerCodes.GA_BADGE_UNLOCKED_DATA_EVENT, badge.getUid());
            return badge.getScoreBonus();
        }
        return 0;
    }

    private void updateQuestionCategoryStatistics()
    {
        questionCategory.updateStatisticsWithScore(computedUserScore);

        // The theme grid shows answeredQuestions, which updateStatisticsWithScore leaves as it was:
        // it follows here from the progress just computed (the share of questions answered right).
        int answered = (int) Math.round(questionCategory.getProgress() * questionCategory.getQuestionsCount());
        questionCategory.setAnsweredQuestions(answered);
        if (!questionCategory.getCompleted() && questionCategory.getQuestionsCount() > 0 && answered >= questionCategory.getQuestionsCount())
        {
            questionCategory.setCompleted(true);
            GATracker.sharedInstance().trackDataEvent(GATrackerCodes.GA_THEME_COMPLETED_EVENT, questionCategory.getTag());
        }
        QuestionCategory.helper().saveObject(questionCategory);

        if (questionCategory.getCompleted() && QuestionCategory.helper().buildObjects(QuestionCategory.nonCompletedCategoriesCondition()).isEmpty())
        {
            GATracker.sharedInstance().trackDataEvent(GATrackerCodes.GA_ALL_THEMES_COMPLETED_EVENT, questionCategory.getTag());
        }
    }

    /**
     * The points go into the current level; while they exceed the level's cost (strictly, as
     * Learner.levelFromTotalScore counts), the cost is taken off and the level goes up.
     */
    private void updateLevel(Learner learner, int points)
    {
        int currentScore = learner.getCurrentScore() + points;
        while (currentScore > learner.pointsToCompleteCurrentLevel())
        {
            currentScore -= learner.pointsToCompleteCurrentLevel();
            learner.incrementLevel();
            userDidChangeLevel = true;
        }
        learner.setCurrentScore(currentScore);

        if (userDidChangeLevel)
        {
            GATracker.sharedInstance().trackDataEvent(GATrackerCodes.GA_LEVEL_UP_DATA_EVENT, String.valueOf(learner.getLevel()));
        }
    }

    /**
     * Attributes of the quiz's Session: score is the number of right answers, points what the quiz
     * earned, progress the rocket height reached (0 to 1), time the duration in seconds.
     */
    protected Map<String, Object> sessionAttributes(Learner learner)
    {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(Session.ACTIVITY_ID_KEY, questionCategory.getTag());
        attributes.put(Session.LEARNER_ID_KEY, learner.getUid());
        attributes.put(Session.SCORE_KEY, rightAnsweredQuestions.size());
        attributes.put(Session.POINTS_KEY, computedUserScore);
        attributes.put(Session.LEVEL_KEY, learner.getLevel());
        attributes.put(Session.PROGRESS_KEY, questionsCount > 0 ? (double) currentStep / questionsCount : 0d);
        attributes.put(Session.TIME_KEY, totalQuizDuration / 1000d);
        attributes.put(Session.CREATED_KEY, created);

        List<String> badgesUIDs = new ArrayList<>();
        for (Badge badge : wonBadges)
        {
            badgesUIDs.add(badge.getUid());
        }
        attributes.put(Session.BADGES_KEY, new ArchivableList<>(badgesUIDs));

        List<Map<String, Object>> questionsData = new ArrayList<>();
        for (int i = 0; i < answeredQuestions.size(); i++)
        {
            Map<String, Object> questionData = new HashMap<>();
            questionData.put(QUESTION_ID_KEY, answeredQuestions.get(i).getUid());
            questionData.put(Session.CHALLENGE_RIGHT_ANSWERED_KEY, answeredQuestions.get(i).isCorrectAnswer(userAnswers.get(i)));
            questionsData.add(questionData);
        }
        attributes.put(Session.QUESTIONS_KEY, new ArchivableList<>(questionsData));

        attributes.put(Session.CAN_BE_UPLOADED_KEY, true);
        attributes.put(Session.UPLOADING_KEY, false);
        return attributes;
    }

    /**
     * What a duel opponent needs to replay this quiz: its configuration, the questions in the
     * order shown, and one step per answer with its time since the start in milliseconds.
     */
    protected Map<String, Object> challengeData()
    {
        Map<String, Object> configuration = new HashMap<>();
        configuration.put(Session.CHALLENGE_QUESTION_CATEGORY_KEY, questionCategory.getUid());
        configuration.put(Session.CHALLENGE_QUESTIONS_COUNT_KEY, questionsCount);
        configuration.put(Session.CHALLENGE_DURATION_KEY, duration / 1000d);

        List<String> questionsIDs = new ArrayList<>();
        for (Question question : drawnQuestions)
        {
            questionsIDs.add(question.getUid());
        }

        Map<String, Object> challengeData = new HashMap<>();
        challengeData.put(Session.CHALLENGE_QUIZ_CONFIGURATION_KEY, configuration);
        challengeData.put(Session.CHALLENGE_QUESTIONS_IDS_KEY, questionsIDs);
        challengeData.put(Session.CHALLENGE_STEPS_KEY, new ArrayList<>(steps));
        challengeData.put(Session.CHALLENGE_TIMESTAMP_KEY, created);
        return challengeData;
    }
    //endregion

    //region Accessors
    public QuestionCategory getQuestionCategory()
    {
        return questionCategory;
    }

    public int getQuestionsCount()
    {
        return questionsCount;
    }

    public long getDuration()
    {
        return duration;
    }

    public long getTotalQuizDuration()
    {
        return totalQuizDuration;
    }

    public List<Question> getAnsweredQuestions()
    {
        return answeredQuestions;
    }

    /**
     * The user's answers, in the order of getAnsweredQuestions.
     */
    public List<Answer> getUserAnswers()
    {
        return userAnswers;
    }

    public List<Question> getRightAnsweredQuestions()
    {
        return rightAnsweredQuestions;
    }

    public int getRightAnswersCount()
    {
        return rightAnsweredQuestions.size();
    }

    public int getCurrentStep()
    {
        return currentStep;
    }

    public List<Badge> getWonBadges()
    {
        return wonBadges;
    }

    public boolean getUserDidChangeLevel()
    {
        return userDidChangeLevel;
    }

    public int getComputedUserScore()
    {
        return computedUserScore;
    }

    public Session getSessionData()
    {
        return sessionData;
    }

    public boolean isQuizEnded()
    {
        return ended;
    }
    //endregion

    //region Parcelable
    /**
     * Only the outcome is parcelled (what the result and correction screens read); the clock and
     * the listener are not. Objects are read back from the database by id.
     */
    protected QuizManager(Parcel in)
    {
        computedUserScore = in.readInt();
        userDidChangeLevel = in.readInt() == 1;

        long[] questionsIDs = in.createLongArray();
        long[] answersIDs = in.createLongArray();
        for (int i = 0; i < questionsIDs.length; i++)
        {
            answeredQuestions.add(Question.helper().buildObject(questionsIDs[i]));
            userAnswers.add(Answer.helper().buildObject(answersIDs[i]));
        }
        for (long badgeID : in.createLongArray())
        {
            wonBadges.add(Badge.helper().buildObject(badgeID));
        }
        long sessionID = in.readLong();
        if (sessionID != Session.NOT_SAVED_OBJECT_ID)
        {
            sessionData = Session.helper().buildObject(sessionID);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(computedUserScore);
        dest.writeInt(userDidChangeLevel ? 1 : 0);

        long[] questionsIDs = new long[answeredQuestions.size()];
        long[] answersIDs = new long[userAnswers.size()];
        for (int i = 0; i < questionsIDs.length; i++)
        {
            questionsIDs[i] = answeredQuestions.get(i).getId();
            answersIDs[i] = userAnswers.get(i).getId();
        }
        dest.writeLongArray(questionsIDs);
        dest.writeLongArray(answersIDs);

        long[] badgesIDs = new long[wonBadges.size()];
        for (int i = 0; i < badgesIDs.length; i++)
        {
            badgesIDs[i] = wonBadges.get(i).getId();
        }
        dest.writeLongArray(badgesIDs);
        dest.writeLong(sessionData != null ? sessionData.getId() : Session.NOT_SAVED_OBJECT_ID);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<QuizManager> CREATOR = new Creator<QuizManager>()
    {
        @Override
        public QuizManager createFromParcel(Parcel in)
        {
            return new QuizManager(in);
        }

        @Override
        public QuizManager[] newArray(int size)
        {
            return new QuizManager[size];
        }
    };
    //endregion
}
