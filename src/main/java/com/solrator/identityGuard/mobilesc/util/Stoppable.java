package com.solrator.identityGuard.mobilesc.util;

/**
 * A task run behind a WaitScreen that can be stopped; the wait screen then becomes cancelable
 * and leaves dismissing to the task once it reports itself stopped.
 */
public interface Stoppable {
    boolean isStopped();
}
