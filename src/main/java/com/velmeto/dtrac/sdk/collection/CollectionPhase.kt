/*
 * Lifecycle states of a collection run, including stopped and failed.
 */
package com.velmeto.dtrac.sdk.collection

public enum class CollectionPhase { IDLE, STARTING, RUNNING, STOPPED, FAILED }
