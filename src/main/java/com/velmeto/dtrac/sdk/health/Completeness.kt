/*
 * Declares a completeness enum whose only value is UNKNOWN.
 */
package com.velmeto.dtrac.sdk.health

enum class Completeness { UNKNOWN }
