/*
 * Sends friend add and remove requests for the current user as PUT calls with a small JSON body.
 * When the server reports success, each runs the caller's success action and then asks
 * UserProfileServerConnection to refresh the user information. Both URLs use the user UID, not the
 * learner UID used elsewhere in this package. Error and finally actions go onto the request
 * unchanged.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class FriendsServerConnection
{
    /**
     * Body key used only by removeFriend; addFriend writes its value under a literal "login" key
     * instead.
     */
    private static final String FRIEND_ID_KEY = "friendId";

    public static void addFriend(final String friendLogin, final ServerRequestSuccessAction successAction, final ServerRequestErrorAction errorAction, final ServerRequestFinallyAction finallyAction)
    {
        User currentUser = User.currentUser();
        // For a user UID of 7 the target path is user/7/friend.
        ServerRequest serverRequest = ServerConnection.requestPUT(QuizCoreApplication.serverURI("user/" + currentUser.getUid() + "/friend"));

        JSONObject bodyData = new JSONObject();
        try
        {
            // The body becomes {"login": friendLogin}; if building it throws, the trace is printed
            // and the request is still queued with no body set.
            bodyData.put("login", friendLogin);
            serverRequest.setUTF8StringBody(bodyData.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        serverRequest.setSuccessAction(new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
            {
                // The caller's action runs before the profile refresh is started, so it sees this
                // response first; a null action only skips this step.
                if(successAction != null)
                    successAction.execute(sender, jsonData, response);

                // The profile refresh starts on every success, whether or not the caller supplied
                // an action.
                UserProfileServerConnection.refreshUserInformation(false);
            }
        });
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerRequest(serverRequest);
    }

    public static void removeFriend(final String friendID, final ServerRequestSuccessAction successAction, final ServerRequestErrorAction errorAction, final ServerRequestFinallyAction finallyAction)
    {
        // Target path is user/<uid>/unfriend, and the friend is identified by ID rather than by
        // login.
        ServerRequest serverRequest = ServerConnection.requestPUT(QuizCoreApplication.serverURI("user/" + User.currentUser().getUid() + "/unfriend"));

        JSONObject bodyData = new JSONObject();
        try
        {
            // The body becomes {"friendId": friendID}, with the same print-and-continue handling
            // as addFriend if this throws.
            bodyData.put(FRIEND_ID_KEY, friendID);
            serverRequest.setUTF8StringBody(bodyData.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        serverRequest.setSuccessAction(new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
            {
                if(successAction != null)
                    successAction.execute(sender, jsonData, response);

                // Same refresh as after addFriend, but passing true where addFriend passes false.
                UserProfileServerConnection.refreshUserInformation(true);
            }
        });
        serverRequest.setErrorAction(errorAction);
        serverRequest.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerRequest(serverRequest);
    }
}
