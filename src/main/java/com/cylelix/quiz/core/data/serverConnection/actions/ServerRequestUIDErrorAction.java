/*
 * Error callback like ServerRequestErrorAction, with a caller-chosen request UID passed first so
 * results can be matched to calls.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerRequest;

import org.apache.http.HttpResponse;

public abstract class ServerRequestUIDErrorAction
{
    public abstract void execute(String requestUID, ServerRequest sender, HttpResponse response, Exception e);
}
