/*
 * Why a usage session ended: the app went to the background, tracking was stopped, or the tracker
 * was closed.
 */
package com.velmeto.dtrac.sdk.usage

public enum class UsageEndReason {
    BACKGROUND,
    TRACKING_STOPPED,
    SDK_CLOSED,
}
