/*
 * Declares the JNI entry points into native code; calling either one before the native side has
 * registered it throws UnsatisfiedLinkError.
 */
package com.dalneto.template

/** The natives that the Qt/C++ side registers; BleAdvertiseHelper calls them back. */
object TemplateQtBridge {
    @JvmStatic external fun nativeBleRx(data: ByteArray)

    @JvmStatic external fun nativeBleConnectionChanged(connected: Boolean)
}
