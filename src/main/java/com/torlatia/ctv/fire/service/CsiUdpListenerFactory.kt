/*
 * Builds a new CsiUdpListener on every call; no instance is cached or shared.
 */
package com.torlatia.ctv.fire.service

import com.torlatia.ctv.core.sensing.CsiUdpListener

object CsiUdpListenerFactory {
    operator fun invoke(): CsiUdpListener = CsiUdpListener()
}
