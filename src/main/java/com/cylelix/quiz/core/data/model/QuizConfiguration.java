/*
 * Holds a category's quiz rules and access window. configureFromJSONObject copies the attempt
 * limit, duration, end condition, success threshold and draw method from the quiz section, and the
 * from/to dates from the access section. checkAvailability then compares these with the current
 * time and the category's quiz count.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class QuizConfiguration extends AbstractQuizConfiguration
{
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String QUIZ_KEY = "quiz";
    private static final String ACCESS_KEY = "access";

    /**
     * Parses access dates in the yyyy-MM-dd pattern, so each parsed date falls at midnight in the
     * default time zone.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);

    public enum Availability
    {
        Available,
        NotYetAvailable,
        Expired,
        RunLimitReached
    }

    public QuizConfiguration(Cursor c)
    {
        super(c);
    }

    public QuizConfiguration(Map<String, Object> map)
    {
        super(map);
    }

    public QuizConfiguration()
    {
        super();
    }

    public void configureFromJSONObject(JSONObject config)
    {
        try {

            JSONObject accessConfiguration = config.optJSONObject(ACCESS_KEY);
            JSONObject quizConfiguration = config.optJSONObject(QUIZ_KEY);

            // Without a quiz section the existing quiz fields are kept.
            if (quizConfiguration != null) {
                this.setMaxRunCout(quizConfiguration.optInt("maxAttempts", 0));
                this.setQuizDuration(quizConfiguration.optInt("duration", 0));
                this.setQuizEndCondition(quizConfiguration.optString("end", null));
                this.setQuizQuestionsCount(quizConfiguration.optInt("successThreshold", 0));
                this.setDrawMethod(quizConfiguration.optString("drawMethod", null));
            }

            if (accessConfiguration != null) {
                String startDate;
                startDate = accessConfiguration.optString("from", null);
                if (startDate != null) {
                    // A parse error jumps to the catch block, so the end date is left as it was.
                    this.setStartDate(dateFormatter.parse(startDate));
                } else {
                    this.setStartDate(null);
                }

                String endDate;
                endDate = accessConfiguration.optString("to", null);
                if (endDate != null) {
                    this.setEndDate(dateFormatter.parse(endDate));
                } else {
                    this.setEndDate(null);
                }
            }
            else
            {
                // Without an access section both dates are cleared, so only the run limit can
                // block the quiz.
                this.setStartDate(null);
                this.setEndDate(null);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Availability checkAvailability()
    {
        // The checks run in the order start date, end date, run limit, and the first one that
        // matches decides the result.
        if(this.getStartDate() != null && this.getStartDate().after(new Date()))
        {
            return Availability.NotYetAvailable;
        }
        else if(this.getEndDate() != null && this.getEndDate().before(new Date()))
        {
            // The to date is parsed at midnight, so the quiz counts as expired from the start of
            // that day.
            return Availability.Expired;
        }
        else if(this.getMaxRunCout() > 0 && this.getQuestionCategory().getQuizCount() >= this.getMaxRunCout())
        {
            // A limit of 0 or less means no limit; with a limit of 3, a category quiz count of 3
            // returns RunLimitReached.
            return Availability.RunLimitReached;
        }

        return Availability.Available;
    }
}
