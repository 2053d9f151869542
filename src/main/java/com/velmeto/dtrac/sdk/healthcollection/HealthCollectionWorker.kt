/*
 * Background job that runs one health collection for the session id in its input data and turns
 * the batch outcome into a WorkManager result.
 */
package com.velmeto.dtrac.sdk.healthcollection

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velmeto.dtrac.sdk.internal.BatchOutcome

internal class HealthCollectionWorker(
  context: Context,
  parameters: WorkerParameters,
  private val runtime: HealthCollectionManager,
) : CoroutineWorker(context, parameters) {
  /**
   * Two-argument form, which gets the runtime from HealthCollectionManager.getInstance.
   */
  constructor(
    context: Context,
    parameters: WorkerParameters,
  ) : this(context, parameters, HealthCollectionManager.getInstance(context))

  override suspend fun doWork(): Result {
    // With no session id, the job ends as success and is not retried.
    val session = inputData.getString("dtrac_health_session") ?: return Result.success()
    return when (runtime.runCollection(session)) {
      // Retry while fewer than three attempts have run, then give up quietly.
      BatchOutcome.RETRY ->
        if (runAttemptCount < 3) {
          Result.retry()
        } else {
          Result.success()
        }
      else -> Result.success()
    }
  }
}
