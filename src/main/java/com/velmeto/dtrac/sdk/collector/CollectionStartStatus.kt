package com.velmeto.dtrac.sdk.collector

/** Outcome after requesting collection for every configured data path. */
public enum class CollectionStartStatus {
    /** Every configured sensor and health stream started. */
    ACCEPTED,

    /** One or more required permissions are missing. */
    PERMISSION_REQUIRED,

    /** Health data is unavailable on this device. */
    UNAVAILABLE,

    /** A provider rejected start. */
    FAILED,

    /** The lifecycle was closing or closed. */
    CLOSED
}
