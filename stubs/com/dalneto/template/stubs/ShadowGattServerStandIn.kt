// Stand-in for the device's Bluetooth stack (test classpath only, named in robolectric.properties).
// Robolectric's own BluetoothGattServer never reports onServiceAdded and refuses notifications;
// on a device the stack does both. This shadow reports each added service with GATT_SUCCESS and
// takes each notification, keeping what was sent.
package com.dalneto.template.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothGattServer::class)
class ShadowGattServerStandIn : ShadowBluetoothGattServer() {

    class Notification(val device: BluetoothDevice, val characteristic: UUID, val value: ByteArray)

    @RealObject lateinit var server: BluetoothGattServer

    /** Every notification sent through this server, in order. */
    val notifications = CopyOnWriteArrayList<Notification>()

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        val added = super.addService(service)
        if (added) {
            last = this
            // Reports the service as added from inside addService itself, whereas the real server
            // reports it later from the Bluetooth stack.
            gattServerCallback?.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service)
        }
        return added
    }

    @Implementation
    fun notifyCharacteristicChanged(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        confirm: Boolean,
    ): Boolean {
        @Suppress("DEPRECATION")
        notifications += Notification(device, characteristic.uuid, characteristic.value.clone())
        // Ignores confirm and always succeeds, whereas the real server sends an indication when
        // confirm is true and can return false.
        return true
    }

    companion object {
        /** The server that a service was last added to. */
        @Volatile @JvmStatic var last: ShadowGattServerStandIn? = null

        @Resetter @JvmStatic fun reset() {
            last = null
        }
    }
}
