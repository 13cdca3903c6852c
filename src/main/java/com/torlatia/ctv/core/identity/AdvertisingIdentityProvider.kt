/*
 * Supplies one AdvertisingIdentity snapshot per suspending collect call.
 */
package com.torlatia.ctv.core.identity

interface AdvertisingIdentityProvider {
    suspend fun collect(): AdvertisingIdentity
}
