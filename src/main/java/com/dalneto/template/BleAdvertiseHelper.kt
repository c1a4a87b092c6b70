/*
 * Runs the device as a BLE peripheral from a single shared object: a GATT server is built with one
 * primary service, the caller blocks until the stack confirms that service, and then connectable
 * advertising is started, trying a name-plus-scan-response layout before a UUID-only one. The
 * blocking steps wait on two monitor locks that the asynchronous Bluetooth callbacks signal.
 * Writes from the central and connection changes are handed to the native bridge, and outgoing
 * bytes go only to the one tracked central. The last successful advertising setup is saved so a
 * disconnect can resume advertising, and stopInternal clears that saved state along with the
 * server.
 */
package com.dalneto.template

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID

/**
 * BLE peripheral: opens a GATT server and advertises its service.
 *
 *   RX characteristic (WRITE) — data from the central -> nativeBleRx
 *   TX characteristic (NOTIFY) — central subscribes, app pushes via notifyTx()
 *
 * Connection changes are reported through nativeBleConnectionChanged.
 * Call start() to bring the peripheral up. Call stop() to tear down.
 */
object BleAdvertiseHelper {

    private const val TAG = "BleAdvertiseHelper"

    /**
     * These RX and TX UUIDs are only the defaults that start() passes on; startPeripheral accepts
     * any other pair.
     */
    private const val UART_RX_UUID =
        "0000a002-746d-706c-626f-785f626c6500"   // central -> app (WRITE)
    private const val UART_TX_UUID =
        "0000a003-746d-706c-626f-785f626c6500"   // app -> central (NOTIFY)
    /**
     * A central writes this standard descriptor to subscribe to TX; onDescriptorWriteRequest only
     * acknowledges the write, and notifyTx does not consult its value.
     */
    private val CCCD_UUID: UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")  // CLIENT_CHARACTERISTIC_CONFIGURATION

    /**
     * This is the upper bound on how long startPeripheral blocks for onServiceAdded; a timeout
     * counts as failure.
     */
    private const val SERVICE_ADD_WAIT_MS = 3_000L
    /**
     * This limit applies to each advertising attempt, so with both layouts tried a single start
     * can block for about 3 + 4 + 4 = 11 seconds plus the 800 ms enable sleep.
     */
    private const val START_WAIT_MS = 4_000L
    /**
     * A second disconnect within this window replaces the pending restart instead of adding
     * another.
     */
    private const val RESTART_ADV_DELAY_MS = 400L

    /**
     * Delayed advertising restarts run on the main looper, not on the Bluetooth callback thread
     * that schedules them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These fields are volatile because the caller's thread writes them while the Bluetooth
     * callbacks, which may run on another thread, read them.
     */
    @Volatile private var gattServer: BluetoothGattServer? = null
    @Volatile private var advertiser: BluetoothLeAdvertiser? = null
    @Volatile private var txChar: BluetoothGattCharacteristic? = null
    @Volatile private var connectedDevice: BluetoothDevice? = null
    /**
     * This is the value isAdvertising reports; the advertise callback sets it, and it is cleared
     * on connect, on stop and before each start attempt.
     */
    @Volatile private var advertising: Boolean = false
    /**
     * It becomes true only after startAndWait sees a successful start, and stopInternal resets it;
     * restarts after a disconnect happen only while it is true.
     */
    @Volatile private var wantAdvertise: Boolean = false
    @Volatile private var lastSettings: AdvertiseSettings? = null
    @Volatile private var lastAdv: AdvertiseData? = null
    /**
     * A null scan response here means the uuid-only layout was the one that succeeded, so a
     * restart uses the three-argument startAdvertising.
     */
    @Volatile private var lastScanRsp: AdvertiseData? = null
    /**
     * This holds the adapter name from before the first start, so that stopInternal can put it
     * back.
     */
    @Volatile private var previousAdapterName: String? = null

    private val startLock = Object()
    /**
     * Guarded by startLock, the value is null while no answer has arrived, 0 after onStartSuccess,
     * and otherwise the failure code from onStartFailure.
     */
    private var startError: Int? = null

    private val serviceLock = Object()
    /**
     * Guarded by serviceLock, the value is null while pending, then true or false depending on the
     * status onServiceAdded reports.
     */
    private var serviceAddedOk: Boolean? = null

    /**
     * A single Runnable instance is needed so that removeCallbacks can cancel a pending restart.
     */
    private val restartAdvRunnable = Runnable { restartAdvertising("disconnect") }

    /**
     * The same callback object is passed to every start and stop, because stopAdvertising
     * identifies the advertising set by its callback.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            // Restarts after a disconnect also land here and set startError to 0 with no waiter;
            // startAndWait resets it to null before its own attempt.
            advertising = true
            Log.i(TAG, "ADVERTISE_SUCCESS connectable=${settingsInEffect.isConnectable}")
            synchronized(startLock) {
                startError = 0
                startLock.notifyAll()
            }
        }

        override fun onStartFailure(errorCode: Int) {
            advertising = false
            Log.e(TAG, "ADVERTISE_FAIL code=$errorCode (${failName(errorCode)})")
            synchronized(startLock) {
                startError = errorCode
                startLock.notifyAll()
            }
        }
    }

    private val gattCallback = object : BluetoothGattServerCallback() {

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    try {
                        // If connect throws, the failure is only logged and the device is still
                        // tracked as connected.
                        gattServer?.connect(device, false)
                    } catch (e: Exception) {
                        Log.w(TAG, "gattServer.connect: $e")
                    }
                    // Only one central is tracked, so a second connection replaces the first and
                    // notifyTx targets the most recent one.
                    connectedDevice = device
                    advertising = false
                    Log.i(TAG, "GATT CONNECTED ${device.address} status=$status")
                    notifyNativeConnection(true)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Comparing addresses keeps the tracked device when some other central drops;
                    // the native side is still told false, and the scheduled restart then does
                    // nothing because a device remains connected.
                    if (connectedDevice?.address == device.address) connectedDevice = null
                    Log.i(TAG, "GATT DISCONNECTED ${device.address} status=$status")
                    try { gattServer?.cancelConnection(device) } catch (e: Exception) {}
                    notifyNativeConnection(false)
                    // Resume advertising so a central can connect again.
                    scheduleRestartAdvertising()
                }
            }
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            Log.i(TAG, "GATT serviceAdded status=$status uuid=${service.uuid}")
            synchronized(serviceLock) {
                // Any status other than GATT_SUCCESS stores false, so startPeripheral stops
                // waiting at once and fails.
                serviceAddedOk = status == BluetoothGatt.GATT_SUCCESS
                serviceLock.notifyAll()
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // A null value becomes an empty array, so the native side receives zero bytes rather
            // than null.
            val payload = value ?: ByteArray(0)
            Log.i(TAG, "RX bytes=${payload.size} from=${device.address} char=${characteristic.uuid}")
            // The payload is forwarded for any characteristic, offset or prepared write without
            // checking them, and this happens before the response is sent; RX is the only
            // characteristic declared writable.
            notifyNativeRx(payload)
            if (responseNeeded) {
                // The response echoes the received bytes at the same offset.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, payload)
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // The descriptor write is acknowledged with its value echoed, but nothing is stored.
            if (responseNeeded) {
                gattServer?.sendResponse(
                    device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value
                )
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            // Both execute and cancel of a prepared write are answered with success.
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }

    @JvmStatic
    fun start(localName: String, serviceUuid: String): Boolean {
        // start() is startPeripheral with the default RX and TX UUIDs.
        return startPeripheral(localName, serviceUuid, UART_RX_UUID, UART_TX_UUID)
    }

    /**
     * Open GATT server + advertise.
     */
    @JvmStatic
    fun startPeripheral(
        localName: String,
        serviceUuid: String,
        rxUuid: String,
        txUuid: String
    ): Boolean {
        val ctx = TemplateAppContext.activityOrAppContext()
        if (ctx == null) {
            Log.e(TAG, "no app context")
            return false
        }
        val appCtx = ctx.applicationContext
        val pm = appCtx.packageManager
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "FEATURE_BLUETOOTH_LE=false")
            return false
        }
        val mgr = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (mgr == null) {
            Log.e(TAG, "BluetoothManager=null")
            return false
        }
        val adapter: BluetoothAdapter? = mgr.adapter ?: BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Log.e(TAG, "BluetoothAdapter=null")
            return false
        }
        // The enable request's result is not checked; the calling thread simply sleeps a fixed 800
        // ms before continuing.
        if (!adapter.isEnabled) {
            adapter.enable()
            try { Thread.sleep(800) } catch (e: InterruptedException) {}
        }

        // Stop anything from a previous session before rebuilding GATT + advertiser.
        stopInternal(restoreName = false)

        // For example, a blank "  " name falls back to the trimmed device serial, and if that is
        // also empty, to "TemplateBox".
        val resolvedName = localName.trim().ifEmpty {
            DeviceSerialHelper.readDeviceSerial(ctx).trim().ifEmpty { "TemplateBox" }
        }
        try {
            // The name from before the first start is kept so stopInternal(restoreName = true) can
            // put it back; a second start without stop() does not overwrite it.
            previousAdapterName = previousAdapterName ?: adapter.name
            // A SecurityException is logged and the start continues with whatever name the adapter
            // already has.
            adapter.setName(resolvedName)
        } catch (e: SecurityException) {
            Log.w(TAG, "setName failed: $e")
        }

        // A malformed UUID returns false before any GATT object exists; the adapter keeps the new
        // name until stop() restores it.
        val serviceUuidObj = uuidOrNull(serviceUuid) ?: return false
        val rxUuidObj = uuidOrNull(rxUuid) ?: return false
        val txUuidObj = uuidOrNull(txUuid) ?: return false

        val server = mgr.openGattServer(ctx, gattCallback)
        if (server == null) {
            Log.e(TAG, "openGattServer=null")
            return false
        }
        // The server is published before addService so the callbacks can reach it through
        // gattServer.
        gattServer = server

        val service = BluetoothGattService(serviceUuidObj, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // RX accepts writes both with and without a response.
        val rxChar = BluetoothGattCharacteristic(
            rxUuidObj,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val txCharLocal = BluetoothGattCharacteristic(
            txUuidObj,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        val cccd = BluetoothGattDescriptor(
            CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        )
        // The TX descriptor starts in the notifications-disabled state.
        cccd.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        txCharLocal.addDescriptor(cccd)
        service.addCharacteristic(rxChar)
        service.addCharacteristic(txCharLocal)
        // The TX characteristic is published for notifyTx to use.
        txChar = txCharLocal

        // Clearing the flag before addService keeps a result left over from an earlier session
        // from satisfying the wait below.
        synchronized(serviceLock) { serviceAddedOk = null }
        if (!server.addService(service)) {
            Log.e(TAG, "addService returned false")
            stopInternal(restoreName = true)
            return false
        }

        // The loop recomputes the remaining time on every wakeup, so spurious wakeups don't end
        // the wait early. For example, a callback after 1.2 s returns true, while silence for 3 s
        // or an interrupt leaves the value null.
        val svcOk: Boolean? = synchronized(serviceLock) {
            val deadline = System.currentTimeMillis() + SERVICE_ADD_WAIT_MS
            while (serviceAddedOk == null) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                try {
                    serviceLock.wait(remaining)
                } catch (e: InterruptedException) {
                    break
                }
            }
            serviceAddedOk
        }
        // This check treats both an explicit false and a null timeout as failure, and it tears
        // down the server and restores the name.
        if (svcOk != true) {
            Log.e(TAG, "onServiceAdded not success (ok=$svcOk)")
            stopInternal(restoreName = true)
            return false
        }

        // The advertiser is null when the adapter cannot advertise, for instance while it is off.
        val adv = adapter.bluetoothLeAdvertiser
        if (adv == null) {
            Log.e(TAG, "getBluetoothLeAdvertiser=null")
            stopInternal(restoreName = true)
            return false
        }
        advertiser = adv

        // The settings use low latency, high power and connectable advertising, and a timeout of 0
        // means it runs until stopped.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build()

        // The first layout puts the name in the advertisement and the UUID in the scan response,
        // because a 128-bit UUID entry takes 18 of the 31 legacy advertising bytes.
        val parcelUuid = ParcelUuid(serviceUuidObj)
        // Try name in the advertisement + service UUID in the scan response first.
        val advData = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .setIncludeTxPowerLevel(false)
            .build()
        val scanResp = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(parcelUuid)
            .build()
        if (startAndWait(adv, settings, advData, scanResp, "name+scanUuid")) {
            Log.i(TAG, "peripheral up name=$resolvedName svc=$serviceUuid")
            return true
        }

        // Fall back to advertising the service UUID only.
        val advOnly = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(parcelUuid)
            .build()
        // In the fallback the name is not advertised and there is no scan response, so centrals
        // must match on the service UUID alone.
        if (startAndWait(adv, settings, advOnly, null, "uuid-only")) {
            Log.i(TAG, "peripheral up uuid-only svc=$serviceUuid")
            return true
        }

        Log.e(TAG, "advertise failed after GATT service add")
        // Both layouts failed, so the GATT service is removed and the name restored.
        stopInternal(restoreName = true)
        return false
    }

    /** Notify TX characteristic to the connected central. */
    @JvmStatic
    fun notifyTx(payload: ByteArray): Boolean {
        // Without a server, a TX characteristic and a connected central, notifyTx returns false
        // and sends nothing.
        val server = gattServer ?: return false
        val chr = txChar ?: return false
        val device = connectedDevice ?: return false
        return try {
            // The value is set on the shared characteristic and then sent with confirm=false,
            // which makes it a notification rather than an indication; the result is whether the
            // stack accepted it.
            chr.value = payload
            server.notifyCharacteristicChanged(device, chr, false)
        } catch (e: Exception) {
            Log.e(TAG, "notifyTx failed: $e")
            false
        }
    }

    @JvmStatic
    fun stop() {
        // Unlike the reset at the start of startPeripheral, stop() also restores the earlier
        // adapter name.
        stopInternal(restoreName = true)
    }

    @JvmStatic
    fun isAdvertising(): Boolean = advertising

    private fun notifyNativeConnection(connected: Boolean) {
        // Catching Throwable means errors such as a missing native method are logged instead of
        // escaping into the Bluetooth callback.
        try {
            TemplateQtBridge.nativeBleConnectionChanged(connected)
        } catch (e: Throwable) {
            Log.e(TAG, "nativeBleConnectionChanged failed: $e")
        }
    }

    private fun notifyNativeRx(payload: ByteArray) {
        try {
            TemplateQtBridge.nativeBleRx(payload)
        } catch (e: Throwable) {
            Log.e(TAG, "nativeBleRx failed: $e")
        }
    }

    /**
     * A malformed string is logged and yields null, which makes the calling start fail.
     */
    private fun uuidOrNull(value: String): UUID? {
        return try {
            UUID.fromString(value)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "bad uuid=$value: $e")
            null
        }
    }

    private fun startAndWait(
        adv: BluetoothLeAdvertiser,
        settings: AdvertiseSettings,
        advData: AdvertiseData,
        scanResp: AdvertiseData?,
        attemptLabel: String
    ): Boolean {
        try {
            // Stopping any earlier set on this callback first keeps a second attempt or leftover
            // session from failing with ALREADY_STARTED.
            adv.stopAdvertising(advertiseCallback)
        } catch (e: Exception) {}
        advertising = false
        // Resetting the result before startAdvertising means a late answer from a previous attempt
        // cannot be mistaken for this one.
        synchronized(startLock) { startError = null }
        Log.i(TAG, "startAdvertising attempt=$attemptLabel")
        try {
            if (scanResp != null) {
                adv.startAdvertising(settings, advData, scanResp, advertiseCallback)
            } else {
                adv.startAdvertising(settings, advData, advertiseCallback)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startAdvertising threw attempt=$attemptLabel: $e")
            return false
        }
        // This wait works like the service wait: the loop continues until the advertise callback
        // sets startError, the 4 s deadline passes, or the thread is interrupted.
        val err: Int? = synchronized(startLock) {
            val deadline = System.currentTimeMillis() + START_WAIT_MS
            while (startError == null) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                try {
                    startLock.wait(remaining)
                } catch (e: InterruptedException) {
                    break
                }
            }
            startError
        }
        if (err == null) {
            Log.e(TAG, "startAdvertising timeout attempt=$attemptLabel")
            try {
                // After a timeout the attempt is stopped, so a late success cannot leave
                // advertising running that no state records.
                adv.stopAdvertising(advertiseCallback)
            } catch (e: Exception) {}
            return false
        }
        // 0 means the advertise start succeeded.
        if (err == 0) {
            // A success is saved so restartAdvertising can repeat exactly this layout after a
            // disconnect.
            wantAdvertise = true
            lastSettings = settings
            lastAdv = advData
            lastScanRsp = scanResp
            return true
        }
        // A nonzero failure code returns false, which lets startPeripheral try the fallback
        // layout.
        return false
    }

    private fun scheduleRestartAdvertising() {
        // Removing any pending restart before posting means at most one is queued.
        if (!wantAdvertise || connectedDevice != null) return
        mainHandler.removeCallbacks(restartAdvRunnable)
        mainHandler.postDelayed(restartAdvRunnable, RESTART_ADV_DELAY_MS)
    }

    private fun restartAdvertising(reason: String) {
        // The conditions are checked again at run time, because a central may have connected or
        // stop may have run during the delay.
        if (!wantAdvertise || connectedDevice != null) return
        val adv = advertiser ?: return
        val settings = lastSettings ?: return
        val advData = lastAdv ?: return
        try {
            adv.stopAdvertising(advertiseCallback)
        } catch (e: Exception) {}
        advertising = false
        // The restart does not wait for its callback; only the advertising flag reflects its
        // outcome, and a failure code is just logged.
        try {
            val scanResp = lastScanRsp
            if (scanResp != null) {
                adv.startAdvertising(settings, advData, scanResp, advertiseCallback)
            } else {
                adv.startAdvertising(settings, advData, advertiseCallback)
            }
            Log.i(TAG, "restartAdvertising reason=$reason")
        } catch (e: Exception) {
            Log.e(TAG, "restartAdvertising failed: $e")
        }
    }

    private fun stopInternal(restoreName: Boolean) {
        // Clearing wantAdvertise and the pending restart first means a disconnect callback
        // triggered by cancelConnection below cannot schedule new advertising.
        wantAdvertise = false
        mainHandler.removeCallbacks(restartAdvRunnable)
        lastSettings = null
        lastAdv = null
        lastScanRsp = null
        val adv = advertiser
        if (adv != null) {
            try {
                adv.stopAdvertising(advertiseCallback)
                Log.i(TAG, "stopAdvertising")
            } catch (e: Exception) {
                Log.w(TAG, "stopAdvertising: $e")
            }
        }
        advertiser = null
        advertising = false

        // Drop the current GATT client link.
        val linked = connectedDevice
        // The field is cleared before cancelConnection, so the resulting disconnect callback sees
        // no tracked device.
        connectedDevice = null
        if (linked != null) {
            try {
                gattServer?.cancelConnection(linked)
            } catch (e: Exception) {}
        }

        try {
            // Services are cleared before the server is closed, and each step's exceptions are
            // swallowed so teardown always runs to the end.
            gattServer?.clearServices()
        } catch (e: Exception) {}
        try {
            gattServer?.close()
        } catch (e: Exception) {}
        gattServer = null
        txChar = null
        // The wait results are reset so the next start begins from a pending state.
        synchronized(startLock) { startError = null }
        synchronized(serviceLock) { serviceAddedOk = null }

        if (restoreName) {
            val prev = previousAdapterName
            // Clearing the saved name lets the next start capture the adapter's name afresh.
            previousAdapterName = null
            if (prev != null) {
                try {
                    BluetoothAdapter.getDefaultAdapter()?.setName(prev)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * The failure code is mapped to a readable label for the log, with unrecognized codes shown as
     * UNKNOWN.
     */
    private fun failName(code: Int): String = when (code) {
        AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "DATA_TOO_LARGE"
        AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "TOO_MANY_ADVERTISERS"
        AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "ALREADY_STARTED"
        AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "INTERNAL_ERROR"
        AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "FEATURE_UNSUPPORTED"
        else -> "UNKNOWN"
    }
}
