/*
 * Uploads locally stored sessions matching the uploadable condition as one JSON array in a POST,
 * and deletes them locally once the server accepts them. Before sending, each session is flagged
 * as uploading and saved. The error action clears the flag and saves again, so the flag is set
 * only while a request for those sessions is outstanding. With nothing to upload, the success and
 * finally callbacks run at once with null arguments and no request is made. After a successful
 * upload the user's rank is refreshed through RankingServerConnection.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import android.database.Cursor;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class SessionDataServerConnection
{

	///////////////////////////////////////////////////
	// region Requests
	///////////////////////////////////////////////////

	public static void uploadSessionData()
	{
		uploadSessionData(null, null, null);
	}

	public static void uploadSessionData(final ServerRequestSuccessAction successBlock, final ServerRequestErrorAction errorBlock, final ServerRequestFinallyAction finallyBlock)
	{
		final Cursor sessionsCursor = Session.helper().allObjectsCursorWithCondition(Session.uploadableSessionCondition());
		final List<Session> sessions = Session.helper().buildObjects(sessionsCursor);
		// The cursor is closed as soon as the sessions are built from it; the list holds the data
		// used by the callbacks.
		sessionsCursor.close();

		if(sessions.size() == 0)
		{
			// Callers' callbacks must accept null request, JSON and response in this no-upload
			// path.
			if(successBlock != null) successBlock.execute(null, null, null);
			if(finallyBlock != null) finallyBlock.execute(null);
		} else
		{
			JSONArray dataUpload = new JSONArray();
			for(Session session: sessions)
			{
				session.setUploading(true);
				dataUpload.put(session.serverUploadData());
			}
			// Persists the uploading flag for all sessions before the request exists.
			Session.helper().saveObjects(sessions);

			ServerRequest serverRequest = ServerConnection.requestPOST(QuizCoreApplication.serverURI("session"));
			try
			{
				// If the body cannot be set, the method returns without sending and without
				// calling any callback, leaving the sessions saved with the uploading flag on.
				serverRequest.setUTF8StringBody(dataUpload.toString());
			} catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
			serverRequest.setSuccessAction(new ServerRequestSuccessAction()
			{
				@Override
				public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response)
				{
					// The caller's callback runs before the sessions are deleted and before the
					// rank refresh starts.
					if(successBlock != null) successBlock.execute(request, jsonData, response);
					Session.helper().deleteObjects(sessions);
					RankingServerConnection.refreshUserRank();
				}
			});
			serverRequest.setErrorAction(new ServerRequestErrorAction()
			{
				@Override
				public void execute(ServerRequest request, HttpResponse response, Exception exception)
				{
					// Clearing the flag makes these sessions look as they did before the attempt;
					// they are saved after the caller's error callback.
					for(Session session: sessions)
						session.setUploading(false);
					if(errorBlock != null) errorBlock.execute(request, response, exception);
					Session.helper().saveObjects(sessions);
				}
			});
			// finallyBlock is attached directly, with no wrapper or null check here.
			serverRequest.setFinallyAction(finallyBlock);
			ServerConnection.sharedInstance().addServerRequest(serverRequest);
		}
	}
	// endregion

}
