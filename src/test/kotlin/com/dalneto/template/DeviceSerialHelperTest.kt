/*
 * Checks the order in which readDeviceSerial tries its sources: ro.serialno, then
 * ro.boot.serialno, then Build's serial. Each source is skipped when it is blank or reads unknown
 * in any letter case, even with spaces around it.
 */
package com.dalneto.template

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class DeviceSerialHelperTest {

    /**
     * Sets all three sources on every call, because overrides from an earlier call in the same
     * test would otherwise carry over.
     */
    private fun device(serialno: String, bootSerialno: String, buildSerial: String) {
        ShadowSystemProperties.override("ro.serialno", serialno)
        ShadowSystemProperties.override("ro.boot.serialno", bootSerialno)
        ShadowBuild.setSerial(buildSerial)
    }

    private fun read() = DeviceSerialHelper.readDeviceSerial(RuntimeEnvironment.getApplication())

    @Test
    fun readsTheDeviceSerial() {
        device("SN123", "BOOT456", "BUILD789")
        assertEquals("SN123", read())
    }

    @Test
    fun fallsBackPastBlankOrUnknownSourcesAndGivesEmptyWhenNoneIsUsable() {
        device(" Unknown ", "BOOT456", "BUILD789")
        assertEquals("BOOT456", read())
        device("", "  ", "BUILD789")
        assertEquals("BUILD789", read())
        device("unknown", "UNKNOWN", "unknown")
        // When no source is usable, the result is an empty string, not null.
        assertEquals("", read())
    }
}
