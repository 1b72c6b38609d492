/*
 * Abstract callback run after a server request has ended, given only the request.
 */
package com.cylelix.quiz.core.data.serverConnection.actions;

import com.cylelix.quiz.core.data.serverConnection.ServerRequest;

public abstract class ServerRequestFinallyAction
{
    public abstract void execute(ServerRequest sender);
}
