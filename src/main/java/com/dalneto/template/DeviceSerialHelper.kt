/*
 * Returns the device's hardware serial number by trying, in order, the ro.serialno and
 * ro.boot.serialno system properties and then Build.getSerial, and accepting the first value that
 * isUsableSerial passes. When none qualifies it returns an empty string; ANDROID_ID is read only
 * to choose which warning to log and is never returned.
 */
package com.dalneto.template

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

/** 读取设备硬件序列号（SN），供 H6 账号体系使用。 */
object DeviceSerialHelper {
  private const val TAG = "TemplateDeviceSerial"

  @JvmStatic
  fun readDeviceSerial(context: Context?): String {
    readSystemProperty("ro.serialno")?.let { sn ->
      if (isUsableSerial(sn)) {
        Log.i(TAG, "H6 account username (SN) from ro.serialno: $sn")
        return sn
      }
    }
    readSystemProperty("ro.boot.serialno")?.let { sn ->
      if (isUsableSerial(sn)) {
        Log.i(TAG, "H6 account username (SN) from ro.boot.serialno: $sn")
        return sn
      }
    }
    // Build.getSerial throws SecurityException when the caller lacks permission; that case is
    // logged and falls through to the empty result.
    try {
      val sn = Build.getSerial()
      if (isUsableSerial(sn)) {
        Log.i(TAG, "H6 account username (SN) from Build.getSerial: $sn")
        return sn
      }
    } catch (error: SecurityException) {
      Log.w(TAG, "Build.getSerial denied on API ${Build.VERSION.SDK_INT}: ${error.message}")
    }
    val androidId = if (context != null) {
      Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    } else {
      ""
    }
    if (androidId.isNotEmpty()) {
      Log.w(TAG, "hardware SN unavailable (ANDROID_ID=$androidId, not used as username)")
    } else {
      Log.w(TAG, "hardware SN unavailable, skip H6 auto login")
    }
    return ""
  }

  /**
   * Rejects null, blank and any casing of "unknown", e.g. " Unknown " trims to "Unknown" and is
   * refused.
   */
  private fun isUsableSerial(value: String?): Boolean {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isBlank()) return false
    return !trimmed.equals("unknown", ignoreCase = true)
  }

  /**
   * Calls android.os.SystemProperties.get(name, "") by reflection; any exception, or a value that
   * is empty after trimming, yields null.
   */
  private fun readSystemProperty(name: String): String? {
    return try {
      val klass = Class.forName("android.os.SystemProperties")
      val getter = klass.getMethod("get", String::class.java, String::class.java)
      (getter.invoke(null, name, "") as? String)?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
      null
    }
  }
}
