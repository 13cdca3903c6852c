/*
 * A functional interface, so a suspending lambda can implement collect() and return the identity
 * list.
 */
package com.torlatia.ctv.core.identity

/** Supplies extended identities. */
fun interface ExtendedIdentityProvider {
    suspend fun collect(): List<ExtendedIdentity>
}
