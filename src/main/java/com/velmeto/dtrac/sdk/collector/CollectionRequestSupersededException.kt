package com.velmeto.dtrac.sdk.collector

/**
 * Signals that a newer collection control replaced a pending request.
 */
internal class CollectionRequestSupersededException :
    IllegalStateException("A newer collection control replaced this request")
