/*
 * Serves the listener in awaitResult, which then runs on whichever thread completes the future.
 */
package com.velmeto.dtrac.sdk.internal

import java.util.concurrent.Executor

// Runs each task immediately on the calling thread.
internal object DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
