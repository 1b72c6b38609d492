/*
 * Abstract callback run when a server request fails, with the request, any response and the
 * exception.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerRequest;

import org.apache.http.HttpResponse;

public abstract class ServerRequestErrorAction
{
    public abstract void execute(ServerRequest sender, HttpResponse response, Exception e);
}
