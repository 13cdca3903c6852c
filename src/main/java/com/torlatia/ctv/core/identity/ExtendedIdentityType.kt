/*
 * Supported identity kinds, each paired with a snake_case wireValue string.
 */
package com.torlatia.ctv.core.identity

enum class ExtendedIdentityType(val wireValue: String) {
    HEM_SHA256("hem_sha256"),
    UID2_TOKEN("uid2_token"),
}
