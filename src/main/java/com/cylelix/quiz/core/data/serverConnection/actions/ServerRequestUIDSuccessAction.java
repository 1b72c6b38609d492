/*
 * Success callback like ServerRequestSuccessAction, with a caller-chosen request UID passed first,
 * before the sender, JSON data and response.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerRequest;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class ServerRequestUIDSuccessAction
{
    public abstract void execute(String requestUID, ServerRequest sender, JSONObject jsonData, HttpResponse response);
}
