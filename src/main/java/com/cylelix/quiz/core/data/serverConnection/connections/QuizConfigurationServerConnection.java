/*
 * Fetches quiz settings from the server and stores them per question category. The request goes to
 * the learner's config endpoint when a learner UID exists, otherwise to the application-wide one.
 * On success, each entry in response.activities is matched to a stored QuestionCategory by its
 * activityId tag, given a QuizConfiguration if it has none, configured from the entry and saved.
 * The caller's success block runs after this local update even when parsing stopped early, while
 * error and finally blocks go onto the request unchanged.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import android.database.DatabaseUtils;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuizConfigurationServerConnection
{
    /**
     * Field of each activity entry holding the QuestionCategory tag it belongs to.
     */
    private static final String ACTIVITY_TAG_KEY = "activityId";
    private static final String ACTIVITIES_KEY = "activities";

    public static void refreshQuizConfiguration()
    {
        // Convenience form with no callbacks, for callers that only want the local data refreshed.
        refreshQuizConfiguration(null, null, null);
    }

    public static void refreshQuizConfiguration(final ServerRequestSuccessAction successBlock, final ServerRequestErrorAction errorBlock, final ServerRequestFinallyAction finallyBlock)
    {
        String learnerID = User.currentUser().getLearner().getUid();

        ServerRequest serverRequest;

        // A null or empty UID falls back to the app path: with UID "" the GET goes to
        // app/<applicationID>/config, and with "42" to learner/42/config.
        if(learnerID != null && learnerID.length() > 0)
        {
            serverRequest = ServerConnection.requestGET(QuizCoreApplication.serverURI("learner/" + learnerID + "/config"));
        }
        else
        {
            serverRequest = ServerConnection.requestGET(QuizCoreApplication.serverURI("app/" + QuizCoreApplication.applicationID() + "/config"));
        }

        serverRequest.setSuccessAction(new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
            {
                try
                {
                    // Without a response object nothing is stored, but the success block below
                    // still runs.
                    JSONObject responseData = jsonData.optJSONObject("response");
                    if(responseData != null)
                    {
                        // The whole loop shares one try, so an entry that fails to parse, such as
                        // one lacking activityId, stops the remaining entries from being
                        // processed.
                        JSONArray activities = responseData.getJSONArray(ACTIVITIES_KEY);
                        for(int i = 0; i < activities.length(); i++)
                        {
                            JSONObject object = activities.getJSONObject(i);
                            String questionCategoryTag = object.getString(ACTIVITY_TAG_KEY);
                            if (questionCategoryTag != null)
                            {
                                // sqlEscapeString quotes the tag as an SQL literal, so a tag such
                                // as O'Neil becomes 'O''Neil' in the selection.
                                QuestionCategory questionCategory = QuestionCategory.helper().buildObject("tag == " + DatabaseUtils.sqlEscapeString(questionCategoryTag));
                                // Activities whose tag matches no stored category are skipped.
                                if (questionCategory != null)
                                {
                                    //create a Quiz Configuration if none is found
                                    if (questionCategory.getQuizConfiguration() == null)
                                    {
                                        // The new configuration is saved once before it is linked
                                        // both ways to the category; it is saved again after being
                                        // configured below.
                                        QuizConfiguration quizConfiguration = new QuizConfiguration();
                                        QuizConfiguration.helper().saveObject(quizConfiguration);
                                        questionCategory.setQuizConfiguration(quizConfiguration);
                                        quizConfiguration.setQuestionCategory(questionCategory);
                                    }

                                    QuizConfiguration quizConfiguration = questionCategory.getQuizConfiguration();
                                    // The activity entry itself, including its activityId, is
                                    // handed to configureFromJSONObject.
                                    quizConfiguration.configureFromJSONObject(object);

                                    // Both sides are saved so the category's link to its
                                    // configuration is stored as well.
                                    QuizConfiguration.helper().saveObject(quizConfiguration);
                                    QuestionCategory.helper().saveObject(questionCategory);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Parse failures are only printed, so the caller cannot tell a partial update
                    // from a full one.
                    e.printStackTrace();
                }
                // Runs after the local update whether or not it completed, with the original
                // sender, JSON data and response.
                if(successBlock != null)
                    successBlock.execute(sender, jsonData, response);
            }
        });

        serverRequest.setErrorAction(errorBlock);
        serverRequest.setFinallyAction(finallyBlock);
        ServerConnection.sharedInstance().addServerRequest(serverRequest);
    }
}
