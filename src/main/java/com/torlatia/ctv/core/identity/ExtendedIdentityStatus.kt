/*
 * Availability states of an identity, each paired with a lowercase wireValue string.
 */
package com.torlatia.ctv.core.identity

enum class ExtendedIdentityStatus(val wireValue: String) {
    AVAILABLE("available"),
    UNAVAILABLE("unavailable"),
}
