/*
 * Handles sign-in and a few learner account calls. logUser posts the credentials, stores the
 * returned user and learner IDs on User.currentUser(), then chains a quiz configuration refresh
 * and a user profile refresh before reporting to the caller. The caller's success and finally
 * actions therefore run only after all three requests succeed, while the error and finally actions
 * run as soon as any one of them fails. The other methods each build a single request: saving
 * learner app data, registering a push token and asking for a password reset. Every request is
 * handed to the shared ServerConnection.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.crashlytics.android.Crashlytics;
import com.cylelix.quiz.core.AppConfiguration;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.events.UserProfileEvent;

import de.greenrobot.event.EventBus;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class LoginServerConnection
{
    /**
     * Public keys: saveUserData nests the learner's app data as {"appdata": {"learnerData": ...}}.
     */
    public static final String APPDATA_KEY = "appdata";
    public static final String LEARNER_DATA_KEY = "learnerData";
    private static final String LOGIN_KEY = "login";
    private static final String PASSWORD_KEY = "password";

    public static void logUser(final String username, final String password, final ServerRequestSuccessAction successAction, final ServerRequestErrorAction errorAction, final ServerRequestFinallyAction finallyAction)
    {
        // Declared final so the nested callbacks can pass this auth request, rather than their own
        // inner requests, to the caller as sender.
        final ServerRequest serverRequest = ServerConnection.requestPOST(QuizCoreApplication.serverURI("auth"));

        JSONObject bodyData = new JSONObject();
        try
        {
            // The body is {"login": username, "password": password, "appId": applicationID()}; if
            // building it throws, the trace is printed and the request is sent anyway.
            bodyData.put(LOGIN_KEY, username);
            bodyData.put(PASSWORD_KEY, password);
            bodyData.put("appId", QuizCoreApplication.applicationID());
            serverRequest.setUTF8StringBody(bodyData.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // No finally action is ever set on the request itself. Instead, finallyAction is called by
        // hand at the end of each branch, so it runs once after the whole chain rather than after
        // the auth request alone.
        serverRequest.setErrorAction(new ServerRequestErrorAction()
        {
            @Override
            public void execute(ServerRequest sender, HttpResponse response, Exception e)
            {
                if (errorAction != null)
                    errorAction.execute(sender, response, e);

                if(finallyAction != null)
                    finallyAction.execute(sender);
            }
        });

        serverRequest.setSuccessAction(new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
            {
                User currentUser = User.currentUser();
                // IDs are read from response.userId and response.learnerId. With no response
                // object both keep their old values; if learnerId is missing, the user UID has
                // already been set but the learner UID has not.
                JSONObject responseData = jsonData.optJSONObject("response");
                if(responseData != null)
                {
                    try
                    {
                        currentUser.setUid(responseData.getString("userId"));
                        currentUser.getLearner().setUid(responseData.getString("learnerId"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Crash reports are tagged only when enabled in AppConfiguration, and only with
                // the IDs that are non-null.
                if(AppConfiguration.ENABLE_CRASHLYTICS)
                {
                    if (User.currentUser().getUid() != null)
                        Crashlytics.setString("User ID", User.currentUser().getUid());
                    if(User.currentUser().getLearner().getUid() != null)
                        Crashlytics.setString("Learner ID", User.currentUser().getLearner().getUid());
                }

                // When the learner UID is now non-empty, refreshQuizConfiguration takes its
                // learner/<id>/config path rather than app/<appId>/config. Its finally block is
                // null, because the chain's end is handled in the nested callbacks.
                QuizConfigurationServerConnection.refreshQuizConfiguration(new ServerRequestSuccessAction()
                {
                    @Override
                    public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
                    {
                        // The profile refresh starts only after the configuration request
                        // succeeds; null and false fill its last two parameters.
                        UserProfileServerConnection.refreshUserInformation(new ServerRequestSuccessAction()
                        {
                            @Override
                            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
                            {
                                //Update CurrentLearner
                                User currentUser = User.currentUser();
                                Learner currentLearner = currentUser.getLearner();
                                // The learner is updated from the profile response, and the user
                                // and learner are saved before the two profile events are posted.
                                currentLearner.configureWithServerData(jsonData.optJSONObject("response"));
                                User.helper().saveObject(currentUser);
                                Learner.helper().saveObject(currentLearner);

                                EventBus.getDefault().post(UserProfileEvent.userPseudoUpdatedEvent());
                                EventBus.getDefault().post(UserProfileEvent.userScoreUpdatedEvent());

                                // The training update starts before the caller is told of success,
                                // and success is reported before finally, again with the auth
                                // request as sender.
                                UpdateManager.sharedInstance().startUpdateProcessForTraining(Training.currentTraining());

                                if(successAction != null)
                                    successAction.execute(serverRequest, jsonData, response);

                                if(finallyAction != null)
                                    finallyAction.execute(serverRequest);
                            }
                        }, new ServerRequestErrorAction()
                        {
                            // A failed profile refresh is reported with the auth request as
                            // sender, but with the inner request's response and exception.
                            @Override
                            public void execute(ServerRequest sender, HttpResponse response, Exception e)
                            {
                                if (errorAction != null)
                                    errorAction.execute(serverRequest, response, e);

                                if(finallyAction != null)
                                    finallyAction.execute(serverRequest);
                            }
                        }, null, false);
                    }
                }, new ServerRequestErrorAction()
                {
                    // A failed configuration refresh ends the chain in the same way, and the
                    // profile refresh is never started.
                    @Override
                    public void execute(ServerRequest sender, HttpResponse response, Exception e)
                    {
                        if (errorAction != null)
                            errorAction.execute(serverRequest, response, e);

                        if(finallyAction != null)
                            finallyAction.execute(serverRequest);
                    }
                }, null);
            }
        });
        ServerConnection.sharedInstance().addServerRequest(serverRequest);
    }

    public static void saveUserData()
    {
        User currentUser = User.currentUser();
        // The target path comes from the learner's appDataURLAction(), and no success, error or
        // finally actions are set on this request.
        ServerRequest serverRequest = ServerConnection.requestPUT(QuizCoreApplication.serverURI(currentUser.getLearner().appDataURLAction()));
        try
        {
            JSONObject learnerData = new JSONObject();
            // Wraps appData() as {"appdata": {"learnerData": appData()}} using the public key
            // constants.
            learnerData.put(LEARNER_DATA_KEY, currentUser.getLearner().appData());

            JSONObject appData = new JSONObject();
            appData.put(APPDATA_KEY, learnerData);
            serverRequest.setUTF8StringBody(appData.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ServerConnection.sharedInstance().addServerRequest(serverRequest);
    }

    public static void sendPushTokenToServer(String deviceToken)
    {
        // Nothing is sent without both a learner UID and a token: before login, when the learner
        // UID is null, the method returns at once.
        if((User.currentUser().getLearner().getUid() == null || User.currentUser().getLearner().getUid().length() == 0) ||
            (deviceToken == null || deviceToken.length() == 0) )
        {
            return;
        }

        // POST to learner/<uid>/pushconfig with body {"adddevice": {"os": "android", "token":
        // deviceToken}}, and no callbacks.
        ServerRequest serverRequest = ServerConnection.requestPOST(QuizCoreApplication.serverURI("learner/" + User.currentUser().getLearner().getUid() + "/pushconfig"));
        try
        {
            JSONObject device = new JSONObject();
            device.put("os", "android");
            device.put("token", deviceToken);
            JSONObject jsonData = new JSONObject();
            jsonData.put("adddevice", device);
            serverRequest.setUTF8StringBody(jsonData.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ServerConnection.sharedInstance().addServerRequest(serverRequest);
    }

    public static void askForForgottenCredentials(String identification, ServerRequestSuccessAction successAction, ServerRequestErrorAction errorAction, ServerRequestFinallyAction finallyAction)
    {
        // The value is placed in the query string as "login=<identification>", exactly as given.
        ServerRequest serverRequest = ServerConnection.requestPOST(QuizCoreApplication.serverURI("user/reset/password", "login=" + identification));
        // The caller's actions are set as given, with no chaining or wrapping.
        serverRequest.setSuccessAction(successAction);
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerRequest(serverRequest);
    }
}
