/*
 * Finally callback like ServerRequestFinallyAction, with a caller-chosen request UID passed first.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerRequest;

public abstract class ServerRequestUIDFinallyAction
{
    public abstract void execute(String requestUID, ServerRequest sender);
}
