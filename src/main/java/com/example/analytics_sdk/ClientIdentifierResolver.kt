/*
 * Returns the first candidate whose trimmed text is non-empty, is not a listed placeholder word in
 * any letter case, and is not made only of zeros and dashes. A candidate that throws is skipped,
 * and if none qualifies the result is an empty string.
 */
package com.example.analytics_sdk

import java.util.Locale

internal object ClientIdentifierResolver {
    fun resolve(vararg candidates: () -> String?): String {
        candidates.forEach { candidate ->
            val value = try {
                candidate()?.trim().orEmpty()
            } catch (_: Throwable) {
                ""
            }
            if (isValid(value)) {
                return value
            }
        }
        return ""
    }

    private fun isValid(value: String?): Boolean {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return false
        }
        if (trimmed.lowercase(Locale.ROOT) in INVALID_VALUES) {
            return false
        }
        val withoutDashes = trimmed.filter { it != '-' }
        if (withoutDashes.isEmpty()) {
            return false
        }
        // For example "0000-0000" is rejected, while "00-1" is accepted.
        return withoutDashes.any { it != '0' }
    }

    private val INVALID_VALUES = setOf(
        "unknown",
        "unkown",
        "null",
    )
}
