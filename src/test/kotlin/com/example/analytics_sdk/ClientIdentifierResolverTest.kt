/*
 * Pins down ClientIdentifierResolver.resolve: the candidates are lambdas tried in order, and the
 * first usable value comes back trimmed.
 */
package com.example.analytics_sdk

import org.junit.Assert.assertEquals
import org.junit.Test

class ClientIdentifierResolverTest {
    @Test
    fun resolvesTheFirstValidTrimmedCandidate() {
        assertEquals("abc-1", ClientIdentifierResolver.resolve({ " " }, { null }, { " abc-1 " }, { "later" }))
    }

    @Test
    fun skipsThrowingAndPlaceholderCandidates() {
        // A throwing lambda and each placeholder-like value are skipped; when no candidate is
        // left, the result is an empty string.
        assertEquals(
            "",
            ClientIdentifierResolver.resolve(
                { throw IllegalStateException("no id") },
                { "Unknown" },
                { "unkown" },
                { "NULL" },
                { "0000-0000" },
                { "--" },
            ),
        )
    }
}
