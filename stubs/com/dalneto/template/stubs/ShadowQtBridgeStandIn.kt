// Stand-in for the Qt/C++ side's natives (test classpath only, named in robolectric.properties).
// On the device the Qt program registers TemplateQtBridge's two natives; here this shadow takes
// their place and keeps what it is handed.
package com.dalneto.template.stubs

import com.dalneto.template.TemplateQtBridge
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(TemplateQtBridge::class)
class ShadowQtBridgeStandIn {
    companion object {
        /** Each payload that nativeBleRx received, in order. */
        @JvmStatic val received = CopyOnWriteArrayList<ByteArray>()

        /** Each state that nativeBleConnectionChanged received, in order. */
        @JvmStatic val connectionStates = CopyOnWriteArrayList<Boolean>()

        @Implementation @JvmStatic fun nativeBleRx(data: ByteArray) {
            received += data.clone()
        }

        @Implementation @JvmStatic fun nativeBleConnectionChanged(connected: Boolean) {
            connectionStates += connected
        }

        @Resetter @JvmStatic fun reset() {
            received.clear()
            connectionStates.clear()
        }
    }
}
