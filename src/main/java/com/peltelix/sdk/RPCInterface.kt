/*
 * Shared top-level Json instance that skips unknown keys in the input instead of throwing while
 * decoding.
 */
package com.peltelix.sdk

import kotlinx.serialization.json.Json

val json = Json { 
    ignoreUnknownKeys = true 
}
