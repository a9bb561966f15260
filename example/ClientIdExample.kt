// Resolves a client id from the candidates given in -Dcandidates, split at '|' (see README.md).
package com.example.analytics_sdk

import org.junit.Test

class ClientIdExample {
    @Test
    fun run() {
        val candidates = System.getProperty("candidates").orEmpty().split("|").map { part -> { part } }
        println("resolved: \"${ClientIdentifierResolver.resolve(*candidates.toTypedArray())}\"")
    }
}
