/*
 * Builds requests for the duel and friend endpoints of the current learner, attaches the caller's
 * callbacks and hands each request to the shared ServerConnection. URL paths are formed from the
 * learner UID read from User.currentUser() at call time, so every call needs a current user with a
 * learner. Three methods take UID-style callbacks and wrap them in plain request actions that pass
 * a caller-chosen requestID back unchanged and skip any callback left null. The other three set
 * the caller's plain actions on the request exactly as given.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDSuccessAction;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class DuelServerConnection
{
    public static void refreshDuels(final String requestID, final ServerRequestUIDSuccessAction successAction, final ServerRequestUIDErrorAction errorAction, final ServerRequestUIDFinallyAction finallyAction)
    {
        // A GET with no body; for a learner UID of 42 the path given to serverURI is
        // learner/42/duels.
        ServerRequest request = ServerConnection.requestGET(QuizCoreApplication.serverURI("learner/" + User.currentUser().getLearner().getUid() + "/duels"));
        // The anonymous wrapper adapts the three-argument success action to the UID form by
        // capturing requestID, so the same ID the caller passed in comes back with the result.
        request.setSuccessAction(new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
            {
                // The null check lets a caller omit any of the UID callbacks; the request is still
                // queued and simply has no visible effect for that outcome.
                if(successAction != null)
                    successAction.execute(requestID, sender, jsonData, response);
            }
        });
        // Errors are wrapped in the same way, passing the request's response and exception through
        // with the captured requestID.
        request.setErrorAction(new ServerRequestErrorAction()
        {
            @Override
            public void execute(ServerRequest sender, HttpResponse response, Exception e)
            {
                if(errorAction != null)
                    errorAction.execute(requestID, sender, response, e);
            }
        });
        // The finally wrapper forwards only the requestID and sender, since a finally action gets
        // no response data.
        request.setFinallyAction(new ServerRequestFinallyAction()
        {
            @Override
            public void execute(ServerRequest sender)
            {
                if(finallyAction != null)
                    finallyAction.execute(requestID, sender);
            }
        });
        // All three actions are attached before the request is handed to the shared connection, so
        // they are in place whenever the connection invokes them.
        ServerConnection.sharedInstance().addServerRequest(request);
    }

    /**
     * Same wrapping as refreshDuels, but against learner/<uid>/friends, so a friends list and a
     * duel list can be told apart by their requestIDs.
     */
    public static void friendsList(final String requestID, final ServerRequestUIDSuccessAction successAction, final ServerRequestUIDErrorAction errorAction, final ServerRequestUIDFinallyAction finallyAction)
    {
        ServerRequest request = ServerConnection.requestGET(QuizCoreApplication.serverURI("learner/" + User.currentUser().getLearner().getUid() + "/friends"));
        request.setSuccessAction(new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
            {
                if(successAction != null)
                    successAction.execute(requestID, sender, jsonData, response);
            }
        });
        request.setErrorAction(new ServerRequestErrorAction()
        {
            @Override
            public void execute(ServerRequest sender, HttpResponse response, Exception e)
            {
                if(errorAction != null)
                    errorAction.execute(requestID, sender, response, e);
            }
        });
        request.setFinallyAction(new ServerRequestFinallyAction()
        {
            @Override
            public void execute(ServerRequest sender)
            {
                if(finallyAction != null)
                    finallyAction.execute(requestID, sender);
            }
        });
        ServerConnection.sharedInstance().addServerRequest(request);
    }

    /**
     * POST to duel/<duelID>/start with duelID concatenated as given; unlike the UID methods, the
     * plain actions, nulls included, are set on the request without wrapping.
     */
    public static void startDuel(final String duelID, final ServerRequestSuccessAction successAction, final ServerRequestErrorAction errorAction, final ServerRequestFinallyAction finallyAction)
    {
        ServerRequest request = ServerConnection.requestPOST(QuizCoreApplication.serverURI("duel/" + duelID + "/start"));
        request.setSuccessAction(successAction);
        request.setErrorAction(errorAction);
        request.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerRequest(request);
    }

    /**
     * GET learner/<uid>/randomopponent; there is no requestID, so callbacks receive only the
     * sender, data and response.
     */
    public static void findRandomOpponent(final ServerRequestSuccessAction successAction, final ServerRequestErrorAction errorAction, final ServerRequestFinallyAction finallyAction)
    {
        ServerRequest request = ServerConnection.requestGET(QuizCoreApplication.serverURI("learner/" + User.currentUser().getLearner().getUid() + "/randomopponent"));
        request.setSuccessAction(successAction);
        request.setErrorAction(errorAction);
        request.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerRequest(request);
    }

    /**
     * POST to learner/<uid>/poke/<learnerID>: the first ID is the current learner's, the second is
     * the learnerID argument.
     */
    public static void pokeLearner(final String learnerID, final ServerRequestSuccessAction successAction, final ServerRequestErrorAction errorAction, final ServerRequestFinallyAction finallyAction)
    {
        ServerRequest request = ServerConnection.requestPOST(QuizCoreApplication.serverURI("learner/" + User.currentUser().getLearner().getUid() + "/poke/" + learnerID));
        request.setSuccessAction(successAction);
        request.setErrorAction(errorAction);
        request.setFinallyAction(finallyAction);
        ServerConnection.sharedInstance().addServerRequest(request);
    }

    /**
     * Same UID wrapping as refreshDuels, against learner/<uid>/duelstats.
     */
    public static void duelStats(final String requestID, final ServerRequestUIDSuccessAction successAction, final ServerRequestUIDErrorAction errorAction, final ServerRequestUIDFinallyAction finallyAction)
    {
        ServerRequest request = ServerConnection.requestGET(QuizCoreApplication.serverURI("learner/" + User.currentUser().getLearner().getUid() + "/duelstats"));
        request.setSuccessAction(new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response)
            {
                if(successAction != null)
                    successAction.execute(requestID, sender, jsonData, response);
            }
        });
        request.setErrorAction(new ServerRequestErrorAction()
        {
            @Override
            public void execute(ServerRequest sender, HttpResponse response, Exception e)
            {
                if(errorAction != null)
                    errorAction.execute(requestID, sender, response, e);
            }
        });
        request.setFinallyAction(new ServerRequestFinallyAction()
        {
            @Override
            public void execute(ServerRequest sender)
            {
                if(finallyAction != null)
                    finallyAction.execute(requestID, sender);
            }
        });
        ServerConnection.sharedInstance().addServerRequest(request);
    }
}
