/*
 * Learner model that tracks quiz statistics and scoring levels and syncs them with a server. Each
 * level has a growing cost given by pointsForLevel. levelFromTotalScore and refreshStatistics
 * subtract those costs from the total to find the level and the points earned inside it.
 * configureWithServerData merges server values by keeping the larger of the local and server
 * numbers, then updates the local question categories and badges, and appData builds the reverse
 * payload under the same keys.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Learner extends AbstractLearner
 {
    private static final String MAX_DATA_KEY = "max";
    private static final String TOTAL_DATA_KEY = "total";
    private static final String BADGES_DATA_KEY = "badges";
    private static final String QUESTIONS_CATEGORIES_DATA_KEY = "questionsCategoriesData";
    private static final String LEVEL_DATA_KEY = "level";
    private static final String POINT_DATA_KEY = "points";
    
    /**
     * Marks a best or worst score that has not been recorded yet.
     */
    public static final int SCORE_UNSET_VALUE = -1;
    
    public Learner(Cursor cursor)
    {
        super(cursor);
    }
    
    public Learner(Map<String, Object> object)
    {
        super(object);
    }
    
    /**
     * Computes ceil(0.25·level² + 10·level + 220): level 1 costs 231 points, level 2 costs 241 and
     * level 3 costs 253.
     */
    public static int pointsForLevel(int level)
    {
        return (int)Math.ceil(0.25f * (level * level) + 10f * level + 220f);
    }
   
    /**
     * Subtracts each level's cost in turn while the remainder strictly exceeds the next cost. For
     * a total of 500: 500 > 231 gives level 2, 269 > 241 gives level 3, and 28 > 253 fails, so the
     * result is level 3. A total of exactly 231 stays at level 1, and zero or negative totals give
     * 1.
     */
    public static int levelFromTotalScore(int totalScore)
    {
        int level = 1;
        int scoreForLevel = 0;
        int finalPointValue = totalScore;
        do
        {
            int pointsPerLevel = pointsForLevel(level);
            finalPointValue -= scoreForLevel;
            scoreForLevel = pointsPerLevel;
            
            if(finalPointValue > scoreForLevel)
            {
                level++;
            }
            
        }while(finalPointValue > scoreForLevel);
        
        return level;
    }
    
    /**
     * Counts one more quiz, replaces the current series with the latest one, and raises the stored
     * maximum only when this quiz's maximum series is larger.
     */
    public void updateAnswersStatistics(int answersSeries, int quizMaxAnswerSeries)
    {
        setQuizCount(getQuizCount()+1);
        setCurrentRightAnswersSeries(answersSeries);
        if(quizMaxAnswerSeries > getMaxRightAnswersSeries())
        {
            setMaxRightAnswersSeries(quizMaxAnswerSeries);
        }
    }
    
    /**
     * The first score recorded sets both best and worst; after that, each one only moves outward,
     * and every quiz score is added to the total.
     */
    public void updateTotalScore(int quizScore)
    {
        if (getBestScore() != SCORE_UNSET_VALUE)
        {
            if (getBestScore() < quizScore)
                setBestScore(quizScore);
        }
        else
        {
            setBestScore(quizScore);
        }

        if (getWorstScore() != SCORE_UNSET_VALUE)
        {
            if (getWorstScore() > quizScore)
                setWorstScore(quizScore);
        }
        else
        {
            setWorstScore(quizScore);
        }

        setTotalScore(getTotalScore() + quizScore);
    }
    
    /**
     * Reads "total" from the top-level "points" object without ever lowering the local total, then
     * recomputes the level and the remainder within it. For example, a total of 500 gives level 3
     * and a current score of 500 − 231 − 241 = 28. Null data or a missing points object changes
     * nothing.
     */
    public void refreshStatistics(JSONObject data)
    {
        if(data != null)
        {
            JSONObject pointsData = data.optJSONObject(POINT_DATA_KEY); 
            if(pointsData != null)
            {
                int rawTotalScore = pointsData.optInt(TOTAL_DATA_KEY, getTotalScore());
                int totalScore = Math.max(getTotalScore(), rawTotalScore);
                setTotalScore(totalScore);
                setLevel(levelFromTotalScore(totalScore));
                int currentScore = totalScore;
                for(int i = 1 ; i < getLevel() ; i++)
                {
                    currentScore -= pointsForLevel(i);
                }
                setCurrentScore(currentScore);
            }
        }
    }
    
    /**
     * Raises the level alone; the total and current scores are left unchanged.
     */
    public void incrementLevel()
    {
        setLevel(getLevel() + 1);
    }

    public int pointsToCompleteCurrentLevel()
    {
        return pointsForLevel(getLevel());
    }
    
    /**
     * Reads appdata.learnerData, keeping the larger of the server and local values for the series
     * and the quiz count. refreshStatistics gets the whole data object because the points sit at
     * its top level. Nothing changes unless both nested objects exist.
     */
    public void configureWithServerData(JSONObject data)
    {
        JSONObject appData = data.optJSONObject("appdata");
        if(appData != null)
        {
            JSONObject learnerData = appData.optJSONObject("learnerData");
            if(learnerData != null)
            {
                setMaxRightAnswersSeries(Math.max(learnerData.optInt("max_right_answers_series", 0), getMaxRightAnswersSeries()));
                setQuizCount(Math.max(learnerData.optInt("quiz_count", 0), getQuizCount()));
                
                refreshStatistics(data);
                
                configureQuestionsCategories(learnerData.optJSONArray(QUESTIONS_CATEGORIES_DATA_KEY));
                                
                configureBadges(learnerData.optJSONArray(BADGES_DATA_KEY));
            }
        }
    }
    
    /**
     * Matches each entry to an existing category by its escaped "id" against the uid column.
     * Entries with an empty id or no local match are skipped, and all matched categories are saved
     * together after the loop.
     */
    private void configureQuestionsCategories(JSONArray stats)
    {
        if(stats != null)
        {
            List<QuestionCategory> categories = new ArrayList<>();
            for (int i = 0; i < stats.length(); i++)
            {
                JSONObject stat = stats.optJSONObject(i);
                
                String id = stat.optString("id","");
                
                if(!id.equals(""))
                {
                    QuestionCategory category = QuestionCategory.helper().buildObject("uid = " + DatabaseUtils.sqlEscapeString(id));
                    if(category != null)
                    {
                        category.configureWithServerData(stat);
                        categories.add(category);
                    }
                }
            }
            QuestionCategory.helper().saveObjects(categories);
        }
    }
    
    /**
     * Uses the same matching as for categories: only stored badges with a matching uid are
     * updated, and all of them are saved in one call.
     */
    private void configureBadges(JSONArray data)
    {
        if(data != null)
        {
            List<Badge> badges = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) 
            {
                JSONObject badgeData = data.optJSONObject(i);
                String id = badgeData.optString("id","");
                
                if(!id.equals(""))
                {
                    Badge badge = Badge.helper().buildObject("uid = " + DatabaseUtils.sqlEscapeString(id));
                    if(badge != null)
                    {
                        badge.configureWithServerData(badgeData);
                        badges.add(badge);
                    }
                }
            }
            Badge.helper().saveObjects(badges);
        }
    }
    
    /**
     * Builds the payload that configureWithServerData reads back: quiz count, max series, and
     * arrays for every stored category and badge. A JSON error prints its trace and returns what
     * was built so far.
     */
    public JSONObject appData()
    {
        JSONObject learnerData = new JSONObject();
        try
        {
            learnerData.put("quiz_count", getQuizCount());
            learnerData.put("max_right_answers_series", getMaxRightAnswersSeries());
            List<QuestionCategory> categories = QuestionCategory.helper().buildObjects();
            JSONArray questionsCategoriesData = new JSONArray();
            for (QuestionCategory category : categories)
            {
                JSONObject categoryData = category.appData();
                questionsCategoriesData.put(categoryData);
            }
            learnerData.put(QUESTIONS_CATEGORIES_DATA_KEY, questionsCategoriesData);
            
            List<Badge> badges = Badge.helper().buildObjects();
            JSONArray badgesData = new JSONArray();
            for (Badge badge : badges)
            {
                JSONObject badgeData = badge.appData();
                badgesData.put(badgeData);
            }
            learnerData.put(BADGES_DATA_KEY, badgesData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return learnerData;
    }
    
    /**
     * Returns the relative path for this learner's appdata, of the form "learner/<uid>/appdata".
     */
    public String appDataURLAction()
    {
        return "learner/" + getUid() + "/appdata";
    }
}
