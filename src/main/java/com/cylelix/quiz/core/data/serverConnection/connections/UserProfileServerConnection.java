/*
 * Creates, renames and refreshes the current user on the server. updateUserName sends a PUT with
 * the new login when the user has a UID. Otherwise it delegates to createUser, which POSTs the
 * login and application ID, stores the returned user and learner IDs, and then starts a session
 * upload. refreshUserInformation GETs the learner's data, rewrites login, avatar digest,
 * statistics and friend list, saves user and learner, and posts avatar, pseudo, rank and score
 * events. Local fields change only inside success actions, after the server has answered.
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
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.utils.ArchivableList;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileServerConnection
{

	// region Binding keys
	///////////////////////////////////////////////////

	private static final String USER_KEY              = "user";
	private static final String ID_KEY                = "id";

	// endregion

	///////////////////////////////////////////////////
	// region Requests
	///////////////////////////////////////////////////

	public static void updateUserName(final String userName, final ServerRequestSuccessAction successBlock, final ServerRequestErrorAction errorBlock,
	                                  final ServerRequestFinallyAction finallyBlock)
	{
		final User currentUser = User.currentUser();

		// The same callbacks are passed on to createUser, so callers see one flow either way.
		if(currentUser.getUid() == null)
		{
			//If there is no UID, we are creating and updating user
			createUser(userName, successBlock, errorBlock, finallyBlock);
		} else
		{
			ServerRequest serverRequest = ServerConnection.requestPUT(QuizCoreApplication.serverURI(currentUser.serverUpdatePath()));
			try
			{
				//We set the request body
				JSONObject data = new JSONObject();
				// The body is {"login": name}, encoded as UTF-8 so non-ASCII names keep their
				// characters.
				data.put("login", userName);
				((HttpPut) serverRequest.getRequest()).setEntity(new StringEntity(data.toString(), "UTF-8"));
			} catch(Exception e)
			{
				// A failure building the body is only printed and the PUT is still sent.
				e.printStackTrace();
			}
			serverRequest.setSuccessAction(new ServerRequestSuccessAction()
			{
				@Override
				public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response)
				{
					// The login is changed and saved locally only after the server accepts it, and
					// before the caller's callback.
					currentUser.setLogin(userName);
					User.helper().saveObject(currentUser);
					if(successBlock != null) successBlock.execute(request, jsonData, response);
				}
			});
			serverRequest.setErrorAction(errorBlock);
			serverRequest.setFinallyAction(finallyBlock);
			ServerConnection.sharedInstance().addServerRequest(serverRequest);
		}
	}

	private static void createUser(final String userName, final ServerRequestSuccessAction successBlock, final ServerRequestErrorAction errorBlock,
	                               final ServerRequestFinallyAction finallyBlock)
	{
		//We create the user
		ServerRequest serverRequest = ServerConnection.requestPOST(QuizCoreApplication.serverURI("user"));
		try
		{
			//We set the request body
			JSONObject data = new JSONObject();
			data.put("login", userName);
			// The application ID is sent along with the login so the server can create the user
			// for this app.
			data.put("appId", QuizCoreApplication.applicationID());
			serverRequest.setUTF8StringBody(data.toString());
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		serverRequest.setSuccessAction(new ServerRequestSuccessAction()
		{
			@Override
			public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response)
			{
				// The user is looked up again here rather than captured when the request was
				// built.
				User currentUser = User.currentUser();
				JSONObject responseData = jsonData.optJSONObject("response");
				// optString returns an empty string, not null, for a missing key, so after this
				// save later updateUserName calls take the PUT branch.
				currentUser.setUid(responseData.optString("userId"));
				currentUser.getLearner().setUid(responseData.optString("learnerId"));
				currentUser.setLogin(userName);
				User.helper().saveObject(currentUser);
				Learner.helper().saveObject(currentUser.getLearner());
				if(successBlock != null) successBlock.execute(request, jsonData, response);
				// The session upload starts only after the new IDs are saved; its success then
				// refreshes the rank, whose URL uses the learner UID set above.
				SessionDataServerConnection.uploadSessionData();
			}
		});
		serverRequest.setErrorAction(errorBlock);
		serverRequest.setFinallyAction(finallyBlock);
		ServerConnection.sharedInstance().addServerRequest(serverRequest);
	}

	public static void refreshUserInformation(final ServerRequestSuccessAction successBlock, final ServerRequestErrorAction errorBlock, final ServerRequestFinallyAction finallyBlock,
	                                          final boolean notifyNewFriends)
	{
		final User currentUser = User.currentUser();
		// The path has the form learner/<learner uid>/data.
		ServerRequest serverRequest = ServerConnection.requestGET(QuizCoreApplication.serverURI("learner/" + currentUser.getLearner().getUid() + "/data"));
		serverRequest.setSuccessAction(new ServerRequestSuccessAction()
		{
			@Override
			public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response)
			{
				User currentUser = User.currentUser();
				JSONObject responseData = jsonData.optJSONObject("response");
				JSONObject userData = responseData.optJSONObject(USER_KEY);

				if(userData != null)
				{
					currentUser.setLogin(userData.optString("login"));

					//We generate the new friend list, extracting the "just added" people if any
					List<String> currentFriends = (List) currentUser.getUserFriends();
					// The server's friend list replaces the stored one, and friends not seen
					// before are collected by login for notification.
					JSONArray friendsData = userData.optJSONArray("friends");
					ArchivableList<String> updatedFriends = new ArchivableList<String>();
					List<String> addedFriends = new ArrayList<String>();
					try
					{
						for(int i = 0; i < friendsData.length(); i++)
						{
							JSONObject friendData = friendsData.getJSONObject(i);
							String uid = friendData.optString(ID_KEY);
							updatedFriends.add(uid);
							// A friend counts as added when there was no previous list or the ID
							// was not in it, and it is not the user's own ID; previous [a, b] and
							// server [b, c, self] give updated [b, c, self] and added [login of
							// c].
							if((currentFriends == null || !currentFriends.contains(uid)) && !currentUser.getUid().equals(uid))
							{
								String login = friendData.optString("login");
								if(login != null) addedFriends.add(login);
							}
						}
					} catch(Exception e)
					{
						// A missing or malformed friends array ends the loop; the exception is
						// printed and the list built so far, possibly empty, still replaces the
						// stored friends below.
						e.printStackTrace();
					}

					//Hydrating values
					currentUser.setAvatarDigest(userData.optString("avatarDigest"));
					// Statistics are read from the whole response object, not from the user entry.
					currentUser.getLearner().refreshStatistics(responseData);
					currentUser.setUserFriends(updatedFriends);

					//We notify the "new friends" if any
					if(notifyNewFriends)
					{
						// The event is posted only when the caller asked for it and at least one
						// friend was added.
						if(addedFriends.size() > 0) EventBus.getDefault().post(UserProfileEvent.userAddedAsFriendEvent(addedFriends));
					}
				}

				//We save and notify all values, even if they have not been updated
				Learner.helper().saveObject(currentUser.getLearner());
				// Both objects are saved even when no user data came back, so this path also runs
				// for an empty response.
				User.helper().saveObject(currentUser);

				// All four events are posted on every success so listeners refresh regardless of
				// which fields changed.
				EventBus.getDefault().post(UserProfileEvent.userAvatarUpdatedEvent());
				EventBus.getDefault().post(UserProfileEvent.userPseudoUpdatedEvent());
				EventBus.getDefault().post(UserProfileEvent.userRankUpdatedEvent());
				EventBus.getDefault().post(UserProfileEvent.userScoreUpdatedEvent());

				if(successBlock != null) successBlock.execute(request, jsonData, response);
			}
		});
		serverRequest.setErrorAction(errorBlock);
		serverRequest.setFinallyAction(finallyBlock);
		ServerConnection.sharedInstance().addServerRequest(serverRequest);
	}

	public static void refreshUserInformation(boolean notifyFriendAdded)
	{
		// This overload's success action only saves the current user again, and it passes no error
		// or finally callbacks.
		refreshUserInformation(new ServerRequestSuccessAction()
		{
			@Override
			public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response)
			{
				User.helper().saveObject(User.currentUser());
			}
		}, null, null, notifyFriendAdded);
	}
	// endregion
}
