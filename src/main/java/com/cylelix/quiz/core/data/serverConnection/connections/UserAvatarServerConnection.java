/*
 * Scales a bitmap avatar, encodes it as Base64 JPEG text and uploads it with a PUT to the current
 * user's avatar path. updateUserAvatar does the scaling and encoding, then passes the text and the
 * scaled bitmap to uploadAvatar. uploadAvatar wraps the text in a JSON body, attaches callbacks
 * and hands the request to the shared connection. On success the image cache entry for the avatar
 * URL is flushed, an avatar-updated event is posted, the caller's callback runs, and only then is
 * the scaled bitmap recycled. Any exception before the upload reaches the error and finally
 * callbacks with a null request and response. drawableToBitmap turns a Drawable into a Bitmap for
 * callers.
 */
package com.cylelix.quiz.core.data.serverConnection.connections;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.events.UserProfileEvent;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class UserAvatarServerConnection
{

	///////////////////////////////////////////////////
	// region Requests
	///////////////////////////////////////////////////

	public static void updateUserAvatar(final Bitmap avatar, Activity activity, final ServerRequestSuccessAction successBlock, final ServerRequestErrorAction errorBlock,
	                                    final ServerRequestFinallyAction finallyBlock)
	{
		try
		{
			//We resize the avatar if necessary
			float ratio = Math.max(120f / avatar.getWidth(), 120f / avatar.getHeight());
			// The larger scale factor is used, so the shorter side becomes 120 pixels and the
			// aspect ratio is kept; 480x240 gives max(0.25, 0.5) = 0.5, so 240x120, and small
			// images are scaled up, 60x100 giving 2, so 120x200.
			Bitmap resizedAvatar = Bitmap.createScaledBitmap(avatar, (int) Math.ceil(avatar.getWidth() * ratio), (int) Math.ceil(avatar.getHeight() * ratio), true);
			// createScaledBitmap returns the source itself when the size is unchanged, so the
			// caller's bitmap is recycled only when a new one was made; in that case callers must
			// not use it afterwards.
			if(avatar != resizedAvatar) avatar.recycle();

			try
			{
				//We encode it
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				// JPEG bytes pass straight through the encoder, so byteStream holds Base64 text with
				// line breaks, as Base64.DEFAULT adds them.
				Base64OutputStream base64Stream = new Base64OutputStream(byteStream, Base64.DEFAULT);
				// JPEG at quality 80 is written through the encoder, so no raw JPEG bytes are
				// kept.
				resizedAvatar.compress(CompressFormat.JPEG, 80, base64Stream);
				//Closing the encoder flushes its last bytes into byteStream
				if(base64Stream != null) base64Stream.close();
				// Base64 output is plain ASCII, so reading it as UTF-8 gives the exact encoded
				// text.
				String avatarBase64 = byteStream.toString("UTF-8");
				if(byteStream != null) byteStream.close();
				// The scaled bitmap goes to uploadAvatar, whose success action recycles it.
				uploadAvatar(avatarBase64, resizedAvatar, successBlock, errorBlock, finallyBlock);
			} catch(Exception e)
			{
				// No request exists yet, so null request and response are passed with the
				// exception.
				if(errorBlock != null) errorBlock.execute(null, null, e);
				if(finallyBlock != null) finallyBlock.execute(null);
			}
		} catch(Exception e)
		{
			// This outer catch handles failures during scaling, such as a null avatar.
			if(errorBlock != null) errorBlock.execute(null, null, e);
			if(finallyBlock != null) finallyBlock.execute(null);
		}
	}

	private static void uploadAvatar(String avatarBase64, final Bitmap avatar, final ServerRequestSuccessAction successBlock, final ServerRequestErrorAction errorBlock,
	                                 final ServerRequestFinallyAction finallyBlock)
	{
		final User currentUser = User.currentUser();
		// The same avatar path is later used as the cache key that the success action flushes.
		ServerRequest serverRequest = ServerConnection.requestPUT(QuizCoreApplication.serverURI(currentUser.avatarUpdatePath()));
		try
		{
			//We set the request body
			JSONObject data = new JSONObject();
			// The body has the form {"data": "<base64 text>"}; Base64 is ASCII, so the entity's
			// default charset does not alter it.
			data.put("data", avatarBase64);
			((HttpPut) serverRequest.getRequest()).setEntity(new StringEntity(data.toString()));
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
				//We flush the image cache to reload the user avatar
				ImageLoader.sharedInstance().flushCache(QuizCoreApplication.serverURI(currentUser.avatarUpdatePath()));
				// The cache is flushed before this event, so listeners that reload the avatar do
				// not get the old cached image.
				EventBus.getDefault().post(UserProfileEvent.userAvatarUpdatedEvent());
				if(successBlock != null) successBlock.execute(request, jsonData, response);
				// Recycled last, so the caller's success callback can still read the bitmap.
				avatar.recycle();
			}
		});
		// Error and finally callbacks are attached as given, without wrappers.
		serverRequest.setErrorAction(errorBlock);
		serverRequest.setFinallyAction(finallyBlock);
		ServerConnection.sharedInstance().addServerRequest(serverRequest);
	}
	// endregion

	///////////////////////////////////////////////////
	// region Util
	///////////////////////////////////////////////////

	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		Bitmap bitmap;
		// A BitmapDrawable's own bitmap is returned rather than a copy, so recycling the result
		// also affects the drawable.
		if(drawable instanceof BitmapDrawable) bitmap = ((BitmapDrawable) drawable).getBitmap();
		else
		{
			// Other drawables are drawn into a new ARGB_8888 bitmap of their intrinsic size; a
			// drawable with no intrinsic size reports -1, which createBitmap rejects with an
			// exception.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	// endregion
}
