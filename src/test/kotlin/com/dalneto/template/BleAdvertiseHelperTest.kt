/*
 * Runs BleAdvertiseHelper through a peripheral's life under Robolectric. start serves a GATT
 * service and renames the adapter; a simulated central then connects, writes and disconnects; stop
 * closes the server and puts the old name back. Custom shadows make the GATT server report added
 * services and keep its notifications, and keep whatever reaches the Qt natives, so the assertions
 * read those lists. tearDown stops the helper after every test so that nothing carries over into
 * the next one.
 */
package com.dalneto.template

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.dalneto.template.stubs.ShadowGattServerStandIn
import com.dalneto.template.stubs.ShadowQtBridgeStandIn
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/** The Qt thread calls start(); here the test thread does, with the main looper on its own thread. */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@RunWith(RobolectricTestRunner::class)
class BleAdvertiseHelperTest {

    /**
     * Kept as a string because start takes the service UUID as text.
     */
    private val service = "0000a001-746d-706c-626f-785f626c6500"
    private val rx = UUID.fromString("0000a002-746d-706c-626f-785f626c6500")
    private val tx = UUID.fromString("0000a003-746d-706c-626f-785f626c6500")
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val central get() = adapter.getRemoteDevice("00:11:22:AA:BB:CC")

    @Before
    fun device() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // A known name, so tests can check that stop restores whatever the adapter was called
        // before start.
        adapter.setName("Before")
    }

    @After
    fun tearDown() = BleAdvertiseHelper.stop()

    private fun startedServer(): ShadowGattServerStandIn {
        assertTrue(BleAdvertiseHelper.start("Box", service))
        // The shadow sets last when a service is added, so this relies on start having added its
        // service by the time it returns true.
        return ShadowGattServerStandIn.last!!
    }

    @Test
    fun startServesRxAndTxAndAdvertisesUnderTheNameUntilStopped() {
        val server = startedServer()
        assertTrue(BleAdvertiseHelper.isAdvertising())
        assertEquals("Box", adapter.name)

        val gattService = server.server.services.single()
        assertEquals(UUID.fromString(service), gattService.uuid)
        val rxChar = gattService.getCharacteristic(rx)
        assertTrue(rxChar.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
        val txChar = gattService.getCharacteristic(tx)
        assertTrue(txChar.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
        assertNotNull(txChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")))

        BleAdvertiseHelper.stop()
        assertFalse(BleAdvertiseHelper.isAdvertising())
        assertTrue(server.isClosed)
        assertEquals("Before", adapter.name)
    }

    @Test
    fun blankNameFallsBackToTheSerialThenTemplateBoxAndBadUuidFails() {
        ShadowSystemProperties.override("ro.serialno", "SN123")
        // After trimming, a blank name falls back to the device serial. In the second start, with
        // every serial source unusable, it falls back to the fixed TemplateBox.
        assertTrue(BleAdvertiseHelper.start("  ", service))
        assertEquals("SN123", adapter.name)

        ShadowSystemProperties.override("ro.serialno", "unknown")
        ShadowSystemProperties.override("ro.boot.serialno", "")
        ShadowBuild.setSerial("unknown")
        assertTrue(BleAdvertiseHelper.start("", service))
        assertEquals("TemplateBox", adapter.name)

        // A UUID that does not parse makes start fail. Nothing is left advertising afterwards,
        // even though the earlier start in this test was still running.
        assertFalse(BleAdvertiseHelper.start("Box", "not-a-uuid"))
        assertFalse(BleAdvertiseHelper.isAdvertising())
    }

    @Test
    fun centralWritesReachQtAndAdvertisingResumesAfterDisconnect() {
        val server = startedServer()
        server.notifyConnection(central)
        assertFalse(BleAdvertiseHelper.isAdvertising())

        val rxChar = server.server.services.single().getCharacteristic(rx)
        server.notifyOnCharacteristicWriteRequest(central, 7, rxChar, false, true, 0, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), ShadowQtBridgeStandIn.received.single())
        // The write asked for a response, and that response carries the written bytes back.
        assertArrayEquals(byteArrayOf(1, 2, 3), server.responses.single())

        server.notifyDisconnection(central)
        assertEquals(listOf(true, false), ShadowQtBridgeStandIn.connectionStates)
        // Advertising comes back through a delayed post on the main looper. Idling for 400 ms runs
        // that post, so the delay must not exceed 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(BleAdvertiseHelper.isAdvertising())
    }

    @Test
    fun notifyTxSendsToTheConnectedCentralOnly() {
        val server = startedServer()
        // No central is connected yet, so there is no device to send to.
        assertFalse(BleAdvertiseHelper.notifyTx(byteArrayOf(9)))

        server.notifyConnection(central)
        assertTrue(BleAdvertiseHelper.notifyTx(byteArrayOf(4, 5)))
        val sent = server.notifications.single()
        assertEquals(central, sent.device)
        assertEquals(tx, sent.characteristic)
        assertArrayEquals(byteArrayOf(4, 5), sent.value)
    }
}
