/*
 * Fetches the current learner's ranking position from the server and stores it locally. The
 * four-argument refreshUserRank builds a GET request for the learner's ranking path and attaches
 * success, error and finally actions. Each action forwards to the matching optional caller
 * callback along with the caller's request ID, and then the request is handed to the shared
 * ServerConnection. On success the position from the "response" object is written to the learner,
 * user and learner are saved, and a rank-updated event is posted before the caller's success
 * callback runs. The no-argument overload runs the same request without callbacks.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDSuccessAction;
import com.cylelix.quiz.core.events.UserProfileEvent;

import de.greenrobot.event.EventBus;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class RankingServerConnection
{

	///////////////////////////////////////////////////
	// region Requests
	///////////////////////////////////////////////////

	public static void refreshUserRank()
	{
		// Nulls are accepted here because every callback is null-checked before use and requestID
		// is only passed back.
		refreshUserRank(null, null, null, null);
	}

	public static void refreshUserRank(final String requestID, final ServerRequestUIDSuccessAction successBlock, final ServerRequestUIDErrorAction errorBlock,
	                                   final ServerRequestUIDFinallyAction finallyBlock)
	{
		final User currentUser = User.currentUser();
		// currentUser is captured once and reused in the success action, so the result is written
		// to the user that was current when the request was built; the path has the form
		// learner/<learner uid>/ranking.
		ServerRequest serverRequest = ServerConnection.requestGET(QuizCoreApplication.serverURI("learner/" + currentUser.getLearner().getUid() + "/ranking"));
		serverRequest.setSuccessAction(new ServerRequestSuccessAction()
		{
			@Override
			public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response)
			{
				// optJSONObject yields null when "response" is absent or not an object; then
				// nothing is saved or posted, but the caller's success callback still runs.
				JSONObject responseData = jsonData.optJSONObject("response");
				if(responseData != null)
				{
					try
					{
						// getInt throws when "position" is missing or not numeric; the exception
						// is only printed, so the old ranking is kept and the saves and event
						// below still happen.
						currentUser.getLearner().setRanking(responseData.getInt("position"));
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					User.helper().saveObject(currentUser);
					Learner.helper().saveObject(currentUser.getLearner());

					//We notify the change
					EventBus.getDefault().post(UserProfileEvent.userRankUpdatedEvent());
				}
				// The caller's request ID is handed back unchanged in this and the other
				// callbacks.
				if(successBlock != null) successBlock.execute(requestID, request, jsonData, response);
			}
		});
		serverRequest.setErrorAction(new ServerRequestErrorAction()
		{
			@Override
			public void execute(ServerRequest request, HttpResponse response, Exception exception)
			{
				if(errorBlock != null) errorBlock.execute(requestID, request, response, exception);
			}
		});
		serverRequest.setFinallyAction(new ServerRequestFinallyAction()
		{
			@Override
			public void execute(ServerRequest request)
			{
				if(finallyBlock != null) finallyBlock.execute(requestID, request);
			}
		});
		ServerConnection.sharedInstance().addServerRequest(serverRequest);
	}
	// endregion

}
