/*
 * Represents a quiz question row and owns its answer rows. Configuring from a map first runs
 * willConfigureWithMap, which clears the right answer and deletes the existing answers.
 * didConfigureWithMap then cleans the text, creates and saves one answer for each non-empty
 * answer1 to answer3 key, and stores their display order as each answer's position. The first
 * answer created becomes the right answer, so correctness follows key order, not display order.
 * configureWithServerData and appData move the right-answered flag and the presented count to and
 * from JSON under the keys is_right_answered and presented_count.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Question extends AbstractQuestion
{
    /**
     * Map keys read by didConfigureWithMap in this order; answer1 is tried first and, when
     * non-empty, becomes the right answer.
     */
    public static final String ANSWER1_KEY = "answer1";
    public static final String ANSWER2_KEY = "answer2";
    public static final String ANSWER3_KEY = "answer3";

    public Question()
    {
        super();
    }

    public Question(Cursor c)
    {
        super(c);
    }

    public Question(ContentValues contentValues)
    {
        super(contentValues);
    }

    public Question(Map<String, Object> map)
    {
        super(map);
    }

    /**
     * Changes only the in-memory count; the caller must save the question to persist it.
     */
    public void incrementPresentedCount()
    {
        this.setPresentedCount(this.getPresentedCount() + 1);
    }

    /**
     * Compares database ids, so the answer must have been loaded or saved with its id.
     */
    public boolean isCorrectAnswer(Answer answer)
    {
        return answer.getId() == this.getRightAnswerID();
    }

    /**
     * sortedAnswers builds a new list on each call, so shuffling it leaves the stored positions
     * untouched.
     */
    public List<Answer> shuffledAnswers()
    {
        List<Answer> result = this.sortedAnswers();
        Collections.shuffle(result);
        return result;
    }

    /**
     * Reads this question's answers ordered by their position column, then closes the cursor.
     */
    public List<Answer> sortedAnswers()
    {
        List<Answer> result = new ArrayList<>();

        Cursor cursor = Answer.helper().allObjectsCursorWithCondition(this.answersCondition(), Answer.positionOrderByClause());
        while(!cursor.isAfterLast())
        {
            result.add(new Answer(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * WHERE fragment that matches answers by this question's database id; sortedAnswers and
     * deleteAnswers both use it.
     */
    public String answersCondition()
    {
        return "Question_question_ID = " + this.getId();
    }

    public static String uidOrderByClause()
    {
        return "uid";
    }

    /**
     * Orders by presentedCount first and then by rightAnswered, so the least presented rows come
     * first and, within one count, rows with rightAnswered 0 come before rows with 1.
     */
    public static String rightAnsweredPresentedCountOrderByClause()
    {
        return "presentedCount, rightAnswered";
    }

    public static String positionOrderByClause()
    {
        return "position";
    }

    public Drawable questionTagImage()
    {
        // Builds the asset path from the tag; tag x gives ui/quiz/quiz_target_x.png.
        return AssetsManager.sharedInstance().drawableForFile("ui/quiz/quiz_target_" + this.getTag() + ".png");
    }

    public Drawable questionImage(Context context)
    {
        // Loads the asset whose path is stored in the image field.
        return AssetsManager.sharedInstance().drawableForFile(this.getImage());
    }

    /**
     * Missing keys fall back to false and 0; nothing is saved here, so the caller must persist the
     * change.
     */
    public void configureWithServerData(JSONObject serverData)
    {
        // Updating answered status and presented count from server
        this.setRightAnswered(serverData.optBoolean("is_right_answered", false));
        this.setPresentedCount(serverData.optInt("presented_count", 0));
    }

    public JSONObject appData()
    {
        JSONObject appData = new JSONObject();
        // put can throw JSONException; the trace is printed and the partly filled object is still
        // returned.
        try
        {
            appData.put("id", this.getUid());
            appData.put("is_right_answered", this.getRightAnswered());
            appData.put("presented_count", this.getPresentedCount());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return appData;
    }

    @Override
    protected Map<String, Object> willConfigureWithMap(Map<String, Object> map)
    {
        // Clearing the right answer first lets insertAnswer pick the first newly created answer,
        // and deleting the old answers keeps reconfiguration from leaving stale rows beside the
        // new ones.
        this.setRightAnswer(null);
        this.deleteAnswers();

        return super.willConfigureWithMap(map);
    }

    @Override
    protected void didConfigureWithMap(Map<String, Object> map)
    {
        // Runs the base configuration first so uid, question and comment are filled before they
        // are cleaned and used to build answer uids.
        super.didConfigureWithMap(map);

        this.setQuestion(DataUtils.cleanedString(this.getQuestion()));
        this.setComment(DataUtils.cleanedString(this.getComment()));

        List<Answer> answers = new ArrayList<>(3);

        String[] answerKeys = {ANSWER1_KEY, ANSWER2_KEY, ANSWER3_KEY};
        for(String answerKey : answerKeys)
        {
            Answer answer = this.insertAnswer(answerKey, map);
            if(answer != null)
            {
                answers.add(answer);
            }
        }

        // Sorting runs after the right answer has been chosen, so it changes only the positions.
        this.sortAnswers(answers);
    }

    /**
     * Returns null and creates nothing when the caption is missing or empty after cleaning.
     */
    private Answer insertAnswer(String answerKey, Map<String, Object> map)
    {
        Answer answer;
        String answerCaption = DataUtils.cleanedString((String) map.get(answerKey));
        if (answerCaption == null || answerCaption.length() == 0)
        {
            answer = null;
        }
        else
        {
            answer = new Answer();
            answer.setCaption(answerCaption);
            // For question uid q7 and key answer2 the answer uid is q7-answer2.
            answer.setUid(this.getUid() + "-" + answerKey);
            answer.setQuestion(this);
            // Saved now so the answer has an id for the right-answer link; sortAnswers saves it
            // again with its position.
            answer.save();
            // Only the first non-empty key sets the right answer; later ones leave it unchanged.
            if (this.getRightAnswer() == null)
            {
                this.setRightAnswer(answer);
            }
        }
        return answer;
    }

    /**
     * Sorting order :
     *
     * 1) numbers, in ascending order
     * 2) localized true / false, with true first
     * 3) Alphabetical order
     *
     */
    private void sortAnswers(List<Answer> answers)
    {
        if(!this.sortNumberAnswers(answers))
        {
            if(!this.sortYesNoAnswers(answers))
            {
                this.sortAlphabeticalAnswers(answers);
            }
        }

        // Positions run from 0 to n-1 in sorted list order; three answers get 0, 1 and 2.
        int i=0;
        for(Answer answer : answers)
        {
            answer.setPosition(i);
            answer.save();
            ++i;
        }
    }

    @Override
    public void delete()
    {
        // Answers are deleted first, while this question still has the id that answersCondition
        // matches.
        this.deleteAnswers();
        super.delete();
    }

    private void deleteAnswers()
    {
        List<Answer> answers = Answer.helper().buildObjects(this.answersCondition());
        for(Answer answer : answers)
        {
            answer.delete();
        }
    }

    private boolean sortNumberAnswers(List<Answer> answers)
    {
        // Every caption must pass DataUtils.isNumber, otherwise the method returns false and
        // leaves the list unchanged; an empty list passes and returns true.
        for(Answer answer : answers)
        {
            if(!DataUtils.isNumber(answer.getCaption()))
            {
                return false;
            }
        }

        Collections.sort(answers, new Comparator<Answer>() {
            @Override
            public int compare(Answer lhs, Answer rhs) {
                // Compares parsed values rather than text, so 2 sorts before 10, where
                // alphabetical order would put 10 first.
                double lhsValue = Double.valueOf(DataUtils.cleanedNumber(lhs.getCaption()));
                double rhsValue = Double.valueOf(DataUtils.cleanedNumber(rhs.getCaption()));
                return lhsValue < rhsValue ? -1 : (lhsValue > rhsValue ? 1 : 0);
            }
        });

        return true;
    }

    private boolean sortYesNoAnswers(List<Answer> answers)
    {
        // Only a pair of answers can be a true/false pair.
        if(answers.size() != 2)
        {
            return false;
        }

        String trueAnswerCaption = LocalizationManager.sharedInstance().localizedString("globals.true");
        String falseAnswerCaption = LocalizationManager.sharedInstance().localizedString("globals.false");

        // Each caption must equal the localized true or false text, ignoring case.
        if(!(answers.get(0).getCaption().compareToIgnoreCase(trueAnswerCaption) == 0 || answers.get(0).getCaption().compareToIgnoreCase(falseAnswerCaption) == 0)
            || !(answers.get(1).getCaption().compareToIgnoreCase(trueAnswerCaption) == 0 || answers.get(1).getCaption().compareToIgnoreCase(falseAnswerCaption) == 0))
        {
            return false;
        }

        // Moving a leading false answer to the end puts true first; a pair whose two captions
        // match the same text stays as it is.
        if(answers.get(0).getCaption().compareToIgnoreCase(falseAnswerCaption) == 0)
        {
            answers.add(answers.get(0));
            answers.remove(0);
        }
        return true;
    }

    private void sortAlphabeticalAnswers(List<Answer> answers)
    {
        Collections.sort(answers, new Comparator<Answer>() {
            @Override
            public int compare(Answer lhs, Answer rhs) {
                // Case-insensitive, so apple sorts before Banana.
                return lhs.getCaption().compareToIgnoreCase(rhs.getCaption());
            }
        });
    }
}
