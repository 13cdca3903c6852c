/*
 * Bridges an Android service binding to a waiting caller. On connect, the IDeviceManagement proxy
 * is stored in the shared reference before the latch is released, so a thread returning from await
 * reads the proxy.
 */
package com.torlatia.ctv.fire.amazon

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.amazon.ads.ema.api.IDeviceManagement
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class RemoteServiceConnection(
    private val remoteService: AtomicReference<IDeviceManagement?>,
    private val latch: CountDownLatch
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        remoteService.set(IDeviceManagement.Stub.asInterface(binder))
        latch.countDown()
    }

    /**
     * Clears the reference without touching the latch, so later reads see null.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        remoteService.set(null)
    }
}
