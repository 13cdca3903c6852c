/*
 * Identity outcomes, each with a lowercase snake_case wireValue; only AVAILABLE carries an id.
 */
package com.torlatia.ctv.core.identity

enum class AdvertisingIdentityStatus(val wireValue: String) {
    AVAILABLE("available"),
    LIMITED("limited"),
    CONSENT_DENIED("consent_denied"),
    UNAVAILABLE("unavailable"),
    UNSUPPORTED("unsupported"),
    ERROR("error"),
}
