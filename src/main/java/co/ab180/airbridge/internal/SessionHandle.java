/*
 * Closeable handle exposing a session's coroutine Job and its current Session.Status.
 */
package co.ab180.airbridge.internal;

import java.io.Closeable;

import kotlinx.coroutines.Job;

public interface SessionHandle extends Closeable {
    Job getJob();

    Session.Status getStatus();
}
