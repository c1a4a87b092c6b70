/*
 * Tests WifiStaHelper against Robolectric's WifiManager: clearing saved networks, scanning for an
 * SSID, saving and enabling a network with or without a WPA passphrase, waiting for the join, and
 * reading the joined network's SSID, state and IP. The helper takes no context, so the tests shape
 * what it sees only through the shadow: saved configurations, scan results, connection info and
 * update permissions. connectStaAndWait gives an empty string on success and otherwise a reason
 * meant for the user.
 */
package com.dalneto.template

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class WifiStaHelperTest {

    private val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val shadowWifi = shadowOf(wm)

    /**
     * Saves a network directly, with the SSID in the double quotes that WifiConfiguration uses for
     * names, and returns the new network id.
     */
    private fun save(ssid: String) = wm.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\"" })

    /**
     * Every result has the same BSSID, WPA2 security, -50 dBm and 2412 MHz, a 2.4 GHz channel;
     * only the SSIDs differ.
     */
    private fun scanSees(vararg ssids: String) =
        shadowWifi.setScanResults(ssids.map { ShadowScanResult.newInstance(it, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412) })

    /** What the access point gives the box once it has joined. */
    private fun joined(ssid: String, netId: Int, ip: String): WifiInfo = ShadowWifiInfo.newInstance().also {
        shadowOf(it).setSSID(ssid)
        shadowOf(it).setNetworkId(netId)
        shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(it).setInetAddress(InetAddress.getByName(ip))
    }

    /**
     * Fails the test unless exactly one saved entry has this SSID.
     */
    private fun saved(ssid: String) = wm.configuredNetworks.single { it.SSID == "\"$ssid\"" }

    @Test
    fun clearSavedNetworksRemovesEverySavedNetwork() {
        save("Home")
        save("Office")
        assertEquals(2, WifiStaHelper.clearSavedNetworks())
        assertTrue(wm.configuredNetworks.isEmpty())
    }

    @Test
    fun wifiThatCannotBeEnabledGivesMinusOne() {
        shadowWifi.setWifiState(WifiManager.WIFI_STATE_DISABLED)
        shadowWifi.setWifiModifiable(false)
        // With Wi-Fi off and not allowed to be switched on, the helper gives -1 instead of a
        // count.
        assertEquals(-1, WifiStaHelper.clearSavedNetworks())
    }

    @Test
    fun scanForSsidCountsResultsAndFindsTheSsidQuotedOrNot() {
        scanSees("Home", "\"Cafe\"")
        // The count covers every scan result. The wanted name is trimmed and matches whether or
        // not the result has it in quotes. A blank name gives 0 and false.
        assertEquals(2 to true, WifiStaHelper.scanForSsid(" Home ", 0))
        assertEquals(2 to true, WifiStaHelper.scanForSsid("Cafe", 0))
        assertEquals(2 to false, WifiStaHelper.scanForSsid("Office", 0))
        assertEquals(0 to false, WifiStaHelper.scanForSsid("  ", 0))
    }

    @Test
    fun connectStaSavesAndEnablesAWpaNetwork() {
        assertTrue(WifiStaHelper.connectSta("Home", "password123", true))
        val cfg = saved("Home")
        // The passphrase is stored in quotes, as WifiConfiguration expects for an ASCII key.
        assertEquals("\"password123\"", cfg.preSharedKey)
        assertTrue(cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        assertEquals(cfg.networkId, shadowWifi.lastEnabledNetwork.first)
    }

    @Test
    fun connectStaUpdatesAnExistingEntryJoinsOpenNetworksAndRejectsBadPassphrases() {
        val existing = save("Home")
        assertTrue(WifiStaHelper.connectSta("Home", "password123", true))
        assertEquals(1, wm.configuredNetworks.size)
        // An existing entry for the same SSID is updated and enabled, not duplicated.
        assertEquals(existing, shadowWifi.lastEnabledNetwork.first)
        assertEquals("\"password123\"", saved("Home").preSharedKey)

        assertTrue(WifiStaHelper.connectSta("Cafe", "", true))
        assertTrue(saved("Cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))

        // A passphrase under 8 characters and a blank SSID are both rejected without saving
        // anything, so only Home and Cafe remain.
        assertFalse(WifiStaHelper.connectSta("Office", "short", true))
        assertFalse(WifiStaHelper.connectSta(" ", "password123", true))
        assertEquals(2, wm.configuredNetworks.size)
    }

    @Test
    fun connectStaAddsANewEntryWhenTheSavedOneMayNotBeUpdated() {
        val stale = save("Home")
        // When the saved entry may not be updated, the helper adds a fresh entry and enables that
        // one instead.
        shadowWifi.setUpdateNetworkPermission(stale, false)
        assertTrue(WifiStaHelper.connectSta("Home", "password123", true))
        val enabled = shadowWifi.lastEnabledNetwork.first
        assertNotEquals(stale, enabled)
        assertEquals("\"password123\"", wm.configuredNetworks.single { it.networkId == enabled }.preSharedKey)
    }

    @Test
    fun connectStaAndWaitReturnsEmptyOnceJoinedWithAnIp() {
        scanSees("Home")
        // Plays the access point from another thread. It waits until the helper enables a network,
        // then reports that network as joined with an address, which ends the wait in
        // connectStaAndWait.
        thread(isDaemon = true) {
            while (shadowWifi.lastEnabledNetwork == null) Thread.sleep(50)
            shadowWifi.setConnectionInfo(joined("Home", shadowWifi.lastEnabledNetwork.first, "192.168.1.23"))
        }
        assertEquals("", WifiStaHelper.connectStaAndWait("Home", "password123", true, 8000))
    }

    @Test
    fun connectStaAndWaitGivesItsReasons() {
        assertEquals("SSID 为空", WifiStaHelper.connectStaAndWait(" ", "password123", true))
        assertEquals("该网络需要密码", WifiStaHelper.connectStaAndWait("Home", "", true))
        // Both bounds are enforced: 7 and 64 characters are each rejected.
        assertEquals("Wi-Fi 密码长度须为 8～63 位", WifiStaHelper.connectStaAndWait("Home", "1234567", true))
        assertEquals("Wi-Fi 密码长度须为 8～63 位", WifiStaHelper.connectStaAndWait("Home", "x".repeat(64), true))
        scanSees("Office")
        assertEquals(
            "附近扫描不到「Home」（请确认名称，多数盒子仅支持 2.4G）",
            WifiStaHelper.connectStaAndWait("Home", "password123", true),
        )
        // None of these failures saved a network. The missing SSID is caught by the scan before
        // anything is added.
        assertTrue(wm.configuredNetworks.isEmpty())
    }

    @Test
    fun statusReportsTheJoinedNetwork() {
        shadowWifi.setConnectionInfo(joined("Home", 3, "192.168.1.23"))
        assertEquals("Home", WifiStaHelper.currentSsid())
        assertTrue(WifiStaHelper.isStaConnected())
        assertEquals("192.168.1.23", WifiStaHelper.currentIpAddress())
    }

    @Test
    fun statusIsEmptyWhenNotJoined() {
        shadowWifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
            // UNKNOWN_SSID and network id -1 describe a device that has not joined; the helper
            // turns them into empty strings and false.
            shadowOf(it).setSSID(WifiManager.UNKNOWN_SSID)
            shadowOf(it).setNetworkId(-1)
        })
        assertEquals("", WifiStaHelper.currentSsid())
        assertFalse(WifiStaHelper.isStaConnected())
        assertEquals("", WifiStaHelper.currentIpAddress())
    }
}
