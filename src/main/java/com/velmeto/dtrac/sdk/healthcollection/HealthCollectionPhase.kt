/*
 * Lists the five phases that health collection can report, from DISABLED to FAILED.
 */
package com.velmeto.dtrac.sdk.healthcollection

enum class HealthCollectionPhase { DISABLED, SCHEDULED, READING, BLOCKED, FAILED }
