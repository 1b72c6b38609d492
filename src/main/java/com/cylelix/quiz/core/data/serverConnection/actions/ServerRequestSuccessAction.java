/*
 * Abstract callback run when a server request succeeds, given the request, the parsed JSON body
 * and the raw response.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerRequest;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class ServerRequestSuccessAction
{
    public abstract void execute(ServerRequest sender, JSONObject jsonData, HttpResponse response);
}
