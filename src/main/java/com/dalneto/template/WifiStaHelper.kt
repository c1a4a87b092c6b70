/*
 * Connects the device to a Wi-Fi network as a station and reports on the current link, using the
 * WifiManager fetched from TemplateAppContext on each public call. connectStaAndWait is the
 * top-level path: it checks input, runs scanForSsid, calls connectSta, then polls currentSsid and
 * currentIpAddress until an address appears or the deadline passes. connectSta walks a fixed
 * fallback chain: update a saved entry, add a new one with full and then minimal security, remove
 * same-SSID entries and add again, a network suggestion on Q and later, then shell commands. The
 * object keeps no state of its own, and its fixed sleeps block the calling thread.
 */
package com.dalneto.template

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.util.Log

/**
 * STA 直连辅助。
 */
object WifiStaHelper {

    private const val TAG = "WifiStaHelper"

    /**
     * Returns -1 when the context, the WifiManager or the enable step is unavailable. Otherwise it
     * returns how many saved entries removeNetwork accepted, which is 0 when the saved list is
     * null or empty.
     */
    @JvmStatic
    fun clearSavedNetworks(): Int {
        val ctx = TemplateAppContext.get() ?: return -1
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return -1
        if (!ensureWifiEnabled(wm)) return -1
        var removed = 0
        @Suppress("DEPRECATION")
        for (cfg in wm.configuredNetworks ?: emptyList()) {
            if (wm.removeNetwork(cfg.networkId)) removed++
        }
        wm.saveConfiguration()
        Log.i(TAG, "clearSavedNetworks removed=$removed")
        return removed
    }

    /**
     * Waits a fixed 1.2 s after switching Wi-Fi on, then returns whatever state it reads. If the
     * radio takes longer than that, this returns false and every caller aborts.
     */
    private fun ensureWifiEnabled(wm: WifiManager): Boolean {
        if (wm.isWifiEnabled) return true
        @Suppress("DEPRECATION")
        wm.isWifiEnabled = true
        try { Thread.sleep(1200) } catch (_: InterruptedException) {}
        return wm.isWifiEnabled
    }

    /**
     * Saved SSIDs and pre-shared keys are stored in double quotes, so MyNet becomes "MyNet".
     */
    private fun quoted(s: String): String = "\"$s\""

    /**
     * Used only for log text and to choose the failure message. An exception yields 0, so the tSdk
     * >= 29 branch is not taken.
     */
    private fun targetSdk(ctx: Context): Int =
        try { ctx.applicationContext.applicationInfo.targetSdkVersion } catch (_: Exception) { 0 }

    /**
     * All five bitsets are cleared first, so flags left over from a reused saved entry do not
     * carry into the new settings. An empty password counts as open even when secured is true.
     * connectSta lets that case through, while connectStaAndWait rejects it earlier.
     */
    @Suppress("DEPRECATION")
    private fun applySecurity(conf: WifiConfiguration, password: String, secured: Boolean) {
        conf.allowedAuthAlgorithms.clear()
        conf.allowedProtocols.clear()
        conf.allowedKeyManagement.clear()
        conf.allowedPairwiseCiphers.clear()
        conf.allowedGroupCiphers.clear()
        if (!secured || password.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            conf.preSharedKey = null
            return
        }
        // Both the RSN and WPA protocols are enabled, each with CCMP and TKIP, so the entry
        // matches either a WPA or a WPA2 PSK access point.
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        conf.preSharedKey = quoted(password)
        conf.status = WifiConfiguration.Status.ENABLED
    }

    /** 仅设置 keyMgmt 与 PSK */
    @Suppress("DEPRECATION")
    private fun applySecurityMinimal(conf: WifiConfiguration, password: String, secured: Boolean) {
        // Only key management and the PSK are touched; the other bitsets keep the defaults of a
        // fresh WifiConfiguration. This is used as the second attempt when the full variant's
        // addNetwork returns a negative id.
        conf.allowedKeyManagement.clear()
        if (!secured || password.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            conf.preSharedKey = null
            return
        }
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        conf.preSharedKey = quoted(password)
    }

    /**
     * A null or empty stored SSID never matches. Otherwise both the quoted form and the raw form
     * of the target are accepted.
     */
    @Suppress("DEPRECATION")
    private fun ssidMatches(stored: String?, target: String): Boolean {
        if (stored.isNullOrEmpty()) return false
        return stored == quoted(target) || stored == target
    }

    /**
     * Returns the id of the first matching entry, or -1 when there is none or the list is null. It
     * is used only in connectSta's final failure log.
     */
    @Suppress("DEPRECATION")
    private fun findExistingNetId(wm: WifiManager, ssid: String): Int {
        for (cfg in wm.configuredNetworks ?: return -1) {
            if (ssidMatches(cfg.SSID, ssid)) return cfg.networkId
        }
        return -1
    }

    /**
     * Only the first matching entry is rewritten, even when duplicates exist. Any remaining
     * same-SSID entries are dealt with later by removeExistingBySsid.
     */
    @Suppress("DEPRECATION")
    private fun updateExisting(wm: WifiManager, ssid: String, password: String, secured: Boolean): Int {
        for (cfg in wm.configuredNetworks ?: return -1) {
            if (!ssidMatches(cfg.SSID, ssid)) continue
            applySecurity(cfg, password, secured)
            // A negative id means the entry may not be updated; its stale config is not enabled and
            // the caller goes on to its add/remove fallbacks.
            val id = wm.updateNetwork(cfg)
            Log.i(TAG, "updateExisting ssid=$ssid netId=$id")
            return id
        }
        return -1
    }

    /**
     * Removes every matching entry, not just the first. It saves and pauses 400 ms only when at
     * least one removal succeeded.
     */
    @Suppress("DEPRECATION")
    private fun removeExistingBySsid(wm: WifiManager, ssid: String) {
        var removed = 0
        for (cfg in wm.configuredNetworks ?: return) {
            if (!ssidMatches(cfg.SSID, ssid)) continue
            if (wm.removeNetwork(cfg.networkId)) removed++
        }
        if (removed > 0) {
            wm.saveConfiguration()
            Log.i(TAG, "removeExistingBySsid ssid=$ssid removed=$removed")
            try { Thread.sleep(400) } catch (_: InterruptedException) {}
        }
    }

    /**
     * The order is save, disconnect, then enableNetwork with attemptConnect true, then reconnect.
     * Only enableNetwork's result is returned; the results of disconnect and reconnect are
     * ignored.
     */
    @Suppress("DEPRECATION")
    private fun enableAndReconnect(wm: WifiManager, netId: Int): Boolean {
        wm.saveConfiguration()
        wm.disconnect()
        val ok = wm.enableNetwork(netId, true)
        wm.reconnect()
        return ok
    }

    /**
     * The SSID is always stored quoted. A negative netId from addNetwork is what makes connectSta
     * retry with minimal=true.
     */
    @Suppress("DEPRECATION")
    private fun tryAddNetwork(wm: WifiManager, ssid: String, password: String, secured: Boolean, minimal: Boolean): Int {
        val conf = WifiConfiguration().apply {
            SSID = quoted(ssid)
        }
        if (minimal) applySecurityMinimal(conf, password, secured) else applySecurity(conf, password, secured)
        val netId = wm.addNetwork(conf)
        Log.i(TAG, "tryAddNetwork minimal=$minimal netId=$netId ssid=$ssid")
        return netId
    }

    /**
     * Returns false below Q. A duplicate status counts as success because the suggestion is
     * already registered. True means the system accepted the suggestion, not that a link is up.
     * Any thrown exception is logged and yields false.
     */
    private fun connectViaSuggestion(wm: WifiManager, ssid: String, password: String, secured: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return runCatching {
            val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
            if (secured && password.isNotEmpty()) builder.setWpa2Passphrase(password)
            val status = wm.addNetworkSuggestions(listOf(builder.build()))
            Log.i(TAG, "addNetworkSuggestions status=$status ssid=$ssid")
            status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ||
                status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE
        }.onFailure { Log.w(TAG, "connectViaSuggestion failed", it) }.getOrDefault(false)
    }

    private fun connectViaRootShell(ssid: String, password: String, secured: Boolean): Boolean {
        // 转义双引号内仍会被 shell 解释的字符
        val safeSsid = ssid.replace("\\", "\\\\").replace("\"", "\\\"").replace("\$", "\\\$").replace("`", "\\`")
        val safePass = password.replace("\\", "\\\\").replace("\"", "\\\"").replace("\$", "\\\$").replace("`", "\\`")
        // The list always holds exactly one command. The loop tries it first as the app's own
        // user, then through runShellAsRoot.
        val cmds = mutableListOf<String>()
        if (secured && password.isNotEmpty()) {
            cmds.add("cmd wifi connect-network \"$safeSsid\" wpa2 \"$safePass\"")
        } else {
            cmds.add("cmd wifi connect-network \"$safeSsid\" open")
        }
        for (cmd in cmds) {
            // 日志中隐藏密码
            val logCmd = cmd.replace(" wpa2 \"$safePass\"", " wpa2 \"***\"")
            if (runShell(cmd, logCmd)) {
                Log.i(TAG, "connectViaRootShell ok cmd=$logCmd")
                return true
            }
            if (runShellAsRoot(cmd, logCmd)) {
                Log.i(TAG, "connectViaRootShell ok cmd=$logCmd")
                return true
            }
        }
        Log.w(TAG, "connectViaRootShell all failed ssid=$ssid")
        return false
    }

    /**
     * Tries the "su 0 <cmd>" form first. If that fails, it uses "su -c '<cmd>'", rewriting each
     * single quote as '\'' so the command stays one argument; for example, it's becomes it'\''s.
     */
    private fun runShellAsRoot(cmd: String, logCmd: String = cmd): Boolean {
        if (runShell("su 0 $cmd", "su 0 $logCmd")) return true
        return runShell("su -c '${cmd.replace("'", "'\\''")}'", "su -c '${logCmd.replace("'", "'\\''")}'")
    }

    /** @return exit code == 0 */
    private fun runShell(cmd: String, logCmd: String = cmd): Boolean {
        // Runs the command through sh -c, waits for the exit code, then reads stderr and stdout in
        // full for the log. Each logged field is cut to 80 characters. Any exception while
        // starting or reading gives false.
        return runCatching {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd))
            val code = process.waitFor()
            val err = process.errorStream.bufferedReader().readText().trim()
            val out = process.inputStream.bufferedReader().readText().trim()
            process.destroy() // also closes the process's three pipes
            Log.i(TAG, "shell code=$code cmd=${logCmd.take(80)} out=${out.take(80)} err=${err.take(80)}")
            code == 0
        }.onFailure { Log.w(TAG, "shell fail: ${logCmd.take(60)}", it) }.getOrDefault(false)
    }

    /**
     * 主动触发一次扫描并查找 SSID。
     * @return Pair(扫描结果总数, 是否找到 SSID)
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun scanForSsid(ssid: String, waitMs: Int = 3200): Pair<Int, Boolean> {
        // Returns (0, false) for an empty SSID, a missing context or service, or Wi-Fi that cannot
        // be enabled, so callers see these the same as an empty scan. The wait is clamped to
        // 800–6000 ms, with 3200 ms as the default. scanResults is read whatever startScan
        // returned, so it may hold the previous scan's results.
        val target = ssid.trim()
        if (target.isEmpty()) return 0 to false
        val ctx = TemplateAppContext.get() ?: return 0 to false
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return 0 to false
        if (!ensureWifiEnabled(wm)) return 0 to false
        val startOk = wm.startScan()
        Log.i(TAG, "scanForSsid startScan=$startOk target=$target")
        try { Thread.sleep(waitMs.toLong().coerceIn(800, 6000)) } catch (_: InterruptedException) {}
        val results = wm.scanResults ?: emptyList()
        val found = results.any { sr ->
            val s = sr.SSID ?: ""
            s == target || s == quoted(target)
        }
        Log.i(TAG, "scanForSsid hit=$found scanCount=${results.size} target=$target")
        return results.size to found
    }

    /**
     * Returns true as soon as any step reports that a connection was started. This means the
     * request was accepted, not that the link is up. The SSID is trimmed before use, and the
     * password is not.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun connectSta(ssid: String, password: String, secured: Boolean): Boolean {
        val target = ssid.trim()
        if (target.isEmpty()) return false
        val ctx = TemplateAppContext.get() ?: return false
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return false
        if (!ensureWifiEnabled(wm)) {
            Log.w(TAG, "connectSta wifi not enabled")
            return false
        }
        val sdk = Build.VERSION.SDK_INT
        val tSdk = targetSdk(ctx)
        Log.i(TAG, "connectSta begin ssid=$target secured=$secured pwdLen=${password.length} deviceSdk=$sdk targetSdk=$tSdk")

        // A WPA passphrase must be 8–63 characters, so a length of 7 or 64 is rejected. A secured
        // call with an empty password skips this check and gets an open configuration.
        if (secured && password.isNotEmpty() && password.length !in 8..63) {
            Log.w(TAG, "connectSta invalid PSK length=${password.length}")
            return false
        }

        // existing is non-negative only when a matching entry was found and updateNetwork accepted
        // it.
        val existing = updateExisting(wm, target, password, secured)
        if (existing >= 0 && enableAndReconnect(wm, existing)) {
            Log.i(TAG, "connectSta via update netId=$existing")
            return true
        }

        var newId = tryAddNetwork(wm, target, password, secured, minimal = false)
        if (newId < 0) newId = tryAddNetwork(wm, target, password, secured, minimal = true)
        if (newId >= 0 && enableAndReconnect(wm, newId)) {
            Log.i(TAG, "connectSta via addNetwork netId=$newId")
            return true
        }

        // Reached when adding or enabling failed. Same-SSID entries are cleared, in case a
        // conflicting saved entry is what blocked the add.
        removeExistingBySsid(wm, target)
        newId = tryAddNetwork(wm, target, password, secured, minimal = false)
        if (newId < 0) newId = tryAddNetwork(wm, target, password, secured, minimal = true)
        if (newId >= 0 && enableAndReconnect(wm, newId)) {
            Log.i(TAG, "connectSta via remove+add netId=$newId")
            return true
        }

        if (connectViaSuggestion(wm, target, password, secured)) {
            Log.i(TAG, "connectSta via suggestion")
            return true
        }
        if (connectViaRootShell(target, password, secured)) {
            Log.i(TAG, "connectSta via root shell")
            return true
        }

        Log.w(TAG, "connectSta failed ssid=$target existing=${findExistingNetId(wm, target)} targetSdk=$tSdk (targetSdk≥29 时 addNetwork 对普通应用恒为 -1，请确认 APK targetSdk≤28 或系统签名)")
        return false
    }

    /**
     * 发起 STA 连接并轮询至与 SSID 匹配、已获取 IP 或超时。
     * @return 空字符串成功；否则为中文失败原因
     */
    @JvmStatic
    fun connectStaAndWait(ssid: String, password: String, secured: Boolean, timeoutMs: Int = 30000): String {
        // Returns an empty string on success; otherwise it returns a user-facing failure reason.
        // The input checks run in order: empty SSID, missing password, then passphrase length.
        val target = ssid.trim()
        if (target.isEmpty()) return "SSID 为空"
        if (secured && password.isEmpty()) return "该网络需要密码"
        if (secured && password.length !in 8..63) return "Wi-Fi 密码长度须为 8～63 位"

        var associatedSeen = false
        val (scanCount, sawSsidInScan) = scanForSsid(target)
        Log.i(TAG, "connectStaAndWait pre-scan count=$scanCount hit=$sawSsidInScan target=$target")

        // A non-empty scan without the target fails at once. A scan count of 0 is treated as
        // unknown and the connection is still attempted.
        if (scanCount > 0 && !sawSsidInScan) {
            val msg = "附近扫描不到「$target」（请确认名称，多数盒子仅支持 2.4G）"
            Log.w(TAG, "connectStaAndWait $msg")
            return msg
        }
        if (scanCount == 0) {
            Log.w(TAG, "connectStaAndWait scan empty — 可能未授予定位权限或系统未开定位，仍尝试直连")
        }

        if (!connectSta(target, password, secured)) {
            val ctx = TemplateAppContext.get()
            val tSdk = ctx?.let { targetSdk(it) } ?: 0
            val msg = if (tSdk >= 29) {
                "无法发起连接「$target」（系统禁止应用写入 Wi-Fi，targetSdk=$tSdk；请重装 targetSdk≤28 的 APK）"
            } else {
                "无法发起连接「$target」"
            }
            Log.w(TAG, "connectStaAndWait $msg")
            return msg
        }
        // The timeout is clamped to 8–60 s, so 5000 becomes 8000 and the default 30000 is
        // unchanged. Polling runs every 800 ms. An interrupt ends the loop early and falls through
        // to a failure message.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceIn(8000, 60000)
        while (System.currentTimeMillis() < deadline) {
            try { Thread.sleep(800) } catch (_: InterruptedException) { break }
            val cur = currentSsid()
            val netId = currentNetworkId()
            // Success requires currentSsid to equal the target and currentIpAddress to be
            // non-empty. When the SSID matches but there is no address yet, the loop keeps
            // polling.
            val associatedThis = cur == target || (cur.isEmpty() && netId >= 0 && isLikelyAssociated())
            if (associatedThis && cur == target) {
                associatedSeen = true
                val ip = currentIpAddress()
                if (ip.isNotEmpty()) {
                    Log.i(TAG, "connectStaAndWait ok ssid=$target ip=$ip")
                    return ""
                }
            }
            // associatedSeen decides which message is returned after the deadline: associated but
            // no IP, or a timeout.
            if (cur == target) associatedSeen = true
            Log.d(TAG, "connectStaAndWait poll cur='$cur' netId=$netId ip='${currentIpAddress()}'")
        }
        return if (associatedSeen) {
            Log.w(TAG, "connectStaAndWait associated but no IP ssid=$target")
            "已关联「$target」但未获得 IP，请检查路由器"
        } else {
            // The hint depends on the pre-scan. A count of 0 points to location settings;
            // otherwise it points to the password or signal.
            val hint = if (scanCount == 0) "；若盒子未开定位权限，请到系统设置开启位置信息后重试" else "；请检查密码或信号"
            Log.w(TAG, "connectStaAndWait timeout ssid=$target cur=${currentSsid()}")
            "无法连上「$target」（超时$hint）"
        }
    }

    /**
     * Returns -1 when the context, the service or the connection info is missing, matching the id
     * used when no network is active.
     */
    @Suppress("DEPRECATION")
    private fun currentNetworkId(): Int {
        val ctx = TemplateAppContext.get() ?: return -1
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return -1
        @Suppress("DEPRECATION")
        return wm.connectionInfo?.networkId ?: -1
    }

    /**
     * True only when there is a network id and the supplicant state's name is COMPLETED.
     */
    @Suppress("DEPRECATION")
    private fun isLikelyAssociated(): Boolean {
        val ctx = TemplateAppContext.get() ?: return false
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return false
        val info = wm.connectionInfo ?: return false
        if (info.networkId == -1) return false
        val state = info.supplicantState
        return state?.name == "COMPLETED"
    }

    /**
     * Strips one pair of surrounding quotes, so "Home" becomes Home. Returns an empty string for
     * UNKNOWN_SSID (compared case-insensitively), for "0x", and whenever the service or info is
     * missing.
     */
    @JvmStatic
    fun currentSsid(): String {
        val ctx = TemplateAppContext.get() ?: return ""
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return ""
        @Suppress("DEPRECATION")
        val wifiInfo = wm.connectionInfo ?: return ""
        @Suppress("DEPRECATION")
        var ssid = wifiInfo.ssid ?: return ""
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length >= 2) {
            ssid = ssid.substring(1, ssid.length - 1)
        }
        if (ssid.equals(WifiManager.UNKNOWN_SSID, ignoreCase = true)) return ""
        if (ssid == "0x") return ""
        return ssid
    }

    /**
     * Requires Wi-Fi to be on, then accepts either a network id other than -1 or a readable SSID.
     * It does not check for an IP address.
     */
    @JvmStatic
    fun isStaConnected(): Boolean {
        val ctx = TemplateAppContext.get() ?: return false
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return false
        if (!wm.isWifiEnabled) return false
        @Suppress("DEPRECATION")
        val info: WifiInfo? = wm.connectionInfo
        if (info == null) return false
        @Suppress("DEPRECATION")
        val netId = info.networkId
        if (netId != -1) return true
        return currentSsid().isNotEmpty()
    }

    /**
     * The int holds the first octet in its lowest byte. For example, 0x0101A8C0 formats as
     * 192.168.1.1. A value of 0 means no address and gives an empty string.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun currentIpAddress(): String {
        val ctx = TemplateAppContext.get() ?: return ""
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return ""
        val ip = wm.connectionInfo?.ipAddress ?: return ""
        if (ip == 0) return ""
        return String.format(
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff
        )
    }
}
