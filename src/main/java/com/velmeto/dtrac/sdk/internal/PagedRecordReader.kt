/*
 * Fetches pages from a caller-supplied reader, passing each returned token into the next call
 * until a page comes back without one. It caps both the page count and the total record count, and
 * throws QueryLimitExceededException when either cap is passed.
 */
package com.velmeto.dtrac.sdk.internal

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object PagedRecordReader {

    suspend fun <T> readAllPages(
        maxRecords: Int,
        maxPages: Int,
        readPage: suspend (pageToken: String?) -> Pair<List<T>, String?>
    ): List<T> {
        val records = mutableListOf<T>()
        val seenTokens = mutableSetOf<String>()
        var pageToken: String? = null
        repeat(maxPages) {
            currentCoroutineContext().ensureActive()
            val (pageRecords, nextToken) = readPage(pageToken)
            val remaining = maxRecords - records.size
            // For example, with maxRecords 100 and 90 records held, a page of 11 throws even if it
            // is the last page.
            if (pageRecords.size > remaining) throw QueryLimitExceededException()
            records.addAll(pageRecords)
            // A missing or empty token marks the last page.
            val cleanToken = nextToken?.takeIf { it.isNotEmpty() } ?: return records.toList()
            // A repeated token would make the loop fetch the same pages again, so it fails
            // instead.
            if (!seenTokens.add(cleanToken)) error("Health Connect repeated a page token")
            pageToken = cleanToken
        }
        // This is reached only when all maxPages pages returned a next token, which includes the
        // case where maxPages is 0.
        throw QueryLimitExceededException()
    }
}
