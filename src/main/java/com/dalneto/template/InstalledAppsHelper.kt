package com.dalneto.template

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** 扫描已安装应用并缓存图标。 */
object InstalledAppsHelper {
  private const val TAG = "TemplateInstalledApps"
  private const val CACHE_FILE = "launcher_apps_list.json"
  /**
   * Cache files with a lower version are ignored, so raising this number forces a rescan on the
   * next call.
   */
  private const val CACHE_VERSION = 2
  private const val ICON_SIZE_PX = 128

  /**
   * One app before its icon is resolved; packageName is the key used to merge entries from both
   * scans.
   */
  private data class AppEntry(
    val label: String,
    val packageName: String,
  )

  /**
   * Checks only that the file exists, not that readCachedAppsJson would accept its contents.
   */
  fun hasCache(context: Context?): Boolean {
    if (context == null) return false
    return File(context.cacheDir, CACHE_FILE).exists()
  }

  /**
   * With forceRefresh false a cache that passes every check is returned as stored; otherwise, or
   * when the cache is rejected, a full rescan runs and rewrites the cache.
   */
  fun listLauncherAppsJson(context: Context, forceRefresh: Boolean): String {
    if (!forceRefresh) {
      val cached = readCachedAppsJson(context)
      if (cached != null) {
        Log.i(TAG, "cache hit apps=${JSONArray(cached).length()}")
        return cached
      }
    }
    return rebuildAndCache(context)
  }

  fun launchPackage(context: Context, packageName: String): Boolean {
    val safePkg = packageName.trim()
    if (safePkg.isEmpty()) return false
    val pm = context.packageManager
    // When there is no default launch intent, falls back to an explicit intent for the first
    // launcher activity found with resolveFlags.
    val intent = pm.getLaunchIntentForPackage(safePkg) ?: buildLauncherIntent(pm, safePkg)
    if (intent == null) return false
    // Needed because context may not be an Activity, and starting an activity from other contexts
    // requires a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
      context.startActivity(intent)
      true
    } catch (error: Throwable) {
      Log.w(TAG, "launch failed pkg=$safePkg", error)
      false
    }
  }

  private fun rebuildAndCache(context: Context): String {
    val pm = context.packageManager
    val apps = buildAppsArray(context, pm)
    writeCache(context, apps)
    Log.i(TAG, "cache rebuilt apps=${apps.length()}")
    return apps.toString()
  }

  /**
   * Returns null when the file is missing, its version is below CACHE_VERSION, apps is absent or
   * empty, the icon check fails, or parsing throws.
   */
  private fun readCachedAppsJson(context: Context): String? {
    val cacheFile = File(context.cacheDir, CACHE_FILE)
    if (!cacheFile.exists()) return null
    return try {
      val root = JSONObject(cacheFile.readText())
      // optInt defaults to 0, so a file without a version field counts as outdated.
      if (root.optInt("version", 0) < CACHE_VERSION) return null
      val apps = root.optJSONArray("apps") ?: return null
      if (apps.length() == 0) return null
      if (!cachedIconsLookValid(apps)) return null
      apps.toString()
    } catch (error: Throwable) {
      Log.w(TAG, "cache read failed", error)
      null
    }
  }

  /**
   * Checks only the first five entries: each must have an iconUrl whose file still exists. With 3
   * apps and one empty iconUrl, missing is 1 and the whole cache is rejected.
   */
  private fun cachedIconsLookValid(apps: JSONArray): Boolean {
    val sample = minOf(apps.length(), 5)
    var missing = 0
    for (index in 0 until sample) {
      val item = apps.optJSONObject(index)
      val iconUrl = item?.optString("iconUrl").orEmpty()
      if (iconUrl.isEmpty()) {
        missing++
        continue
      }
      val path = iconUrl.removePrefix("file://")
      if (!File(path).exists()) {
        missing++
      }
    }
    return missing == 0
  }

  /**
   * Writes the full payload to a .tmp sibling before replacing the target; if renameTo fails, the
   * temp file is copied over the target and deleted. Errors are only logged, so the next read
   * misses and rescans.
   */
  private fun writeCache(context: Context, apps: JSONArray) {
    try {
      val dir = context.cacheDir
      val tmp = File(dir, "$CACHE_FILE.tmp")
      val target = File(dir, CACHE_FILE)
      val payload =
        JSONObject()
          .put("savedAt", System.currentTimeMillis())
          .put("version", CACHE_VERSION)
          .put("apps", apps)
      tmp.writeText(payload.toString())
      if (target.exists() && !target.delete()) {
        Log.w(TAG, "cache delete old failed")
      }
      if (!tmp.renameTo(target)) {
        tmp.copyTo(target, overwrite = true)
        tmp.delete()
      }
    } catch (error: Throwable) {
      Log.w(TAG, "cache write failed", error)
    }
  }

  /**
   * Launcher-intent entries go in first so their activity labels win; installed-package entries
   * only add packages not already present. Sorting is on the lowercased label, so "apple" comes
   * before "Banana".
   */
  private fun buildAppsArray(context: Context, pm: PackageManager): JSONArray {
    val byPackage = LinkedHashMap<String, AppEntry>()
    val launcherEntries = collectFromLauncherIntent(pm)
    val installedEntries = collectFromInstalledPackages(pm)
    for (entry in launcherEntries) {
      byPackage[entry.packageName] = entry
    }
    for (entry in installedEntries) {
      byPackage.putIfAbsent(entry.packageName, entry)
    }
    val sorted = byPackage.values.sortedBy { it.label.lowercase() }
    val apps = JSONArray()
    for (entry in sorted) {
      // An icon is cached for every entry during the scan, and a failure leaves an empty iconUrl.
      val iconUrl = cacheLauncherIcon(context, pm, entry.packageName)
      apps.put(
        JSONObject()
          .put("label", entry.label)
          .put("packageName", entry.packageName)
          .put("iconUrl", iconUrl),
      )
    }
    Log.i(
      TAG,
      "scan apps total=${apps.length()} launcher=${launcherEntries.size} installed=${installedEntries.size}",
    )
    return apps
  }

  /**
   * Keeps one entry per package from the first matching launcher activity and uses that activity's
   * label, falling back to the package name when the label is null or blank.
   */
  private fun collectFromLauncherIntent(pm: PackageManager): List<AppEntry> {
    val intent =
      Intent(Intent.ACTION_MAIN, null).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
      }
    val activities = queryActivities(pm, intent)
    val byPackage = LinkedHashMap<String, AppEntry>()
    for (resolveInfo in activities) {
      val info = resolveInfo.activityInfo ?: continue
      val pkg = info.packageName ?: continue
      if (byPackage.containsKey(pkg)) continue
      // MATCH_DISABLED_COMPONENTS also returns the activities of disabled apps; those are left out.
      if (info.applicationInfo?.enabled == false) continue
      val label = resolveInfo.loadLabel(pm)?.toString()?.trim()?.ifEmpty { pkg } ?: pkg
      byPackage[pkg] = AppEntry(label = label, packageName = pkg)
    }
    return byPackage.values.toList()
  }

  /**
   * Second source: every enabled installed package for which hasLauncherEntry finds a launcher
   * activity, labelled by its application label.
   */
  private fun collectFromInstalledPackages(pm: PackageManager): List<AppEntry> {
    val packages =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(packageInfoFlags()))
      } else {
        @Suppress("DEPRECATION")
        pm.getInstalledPackages(packageInfoFlags().toInt())
      }
    val entries = mutableListOf<AppEntry>()
    for (packageInfo in packages) {
      val pkg = packageInfo.packageName ?: continue
      val appInfo = packageInfo.applicationInfo ?: continue
      if (!appInfo.enabled) continue
      if (!hasLauncherEntry(pm, pkg)) continue
      val label = readLabel(pm, appInfo, pkg)
      entries += AppEntry(label = label, packageName = pkg)
    }
    return entries
  }

  /**
   * True when the default launch intent exists, or when a MAIN/LAUNCHER query restricted to this
   * package returns any activity.
   */
  private fun hasLauncherEntry(pm: PackageManager, packageName: String): Boolean {
    if (pm.getLaunchIntentForPackage(packageName) != null) return true
    val intent =
      Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
        setPackage(packageName)
      }
    return queryActivities(pm, intent).isNotEmpty()
  }

  /**
   * Builds an explicit intent to the first launcher activity of the package, or returns null when
   * none resolves.
   */
  private fun buildLauncherIntent(pm: PackageManager, packageName: String): Intent? {
    val query =
      Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
        setPackage(packageName)
      }
    val activity = queryActivities(pm, query).firstOrNull()?.activityInfo ?: return null
    return Intent(Intent.ACTION_MAIN).apply {
      addCategory(Intent.CATEGORY_LAUNCHER)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
      component = ComponentName(activity.packageName, activity.name)
    }
  }

  /**
   * Chooses the flags overload by API level; both branches pass resolveFlags.
   */
  private fun queryActivities(pm: PackageManager, intent: Intent): List<ResolveInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(resolveFlags()))
    } else {
      @Suppress("DEPRECATION")
      pm.queryIntentActivities(intent, resolveFlags().toInt())
    }
  }

  private fun readLabel(pm: PackageManager, info: ApplicationInfo, packageName: String): String {
    val raw = pm.getApplicationLabel(info)?.toString()?.trim().orEmpty()
    return raw.ifEmpty { packageName }
  }

  private fun cacheLauncherIcon(
    context: Context,
    pm: PackageManager,
    packageName: String,
  ): String {
    val iconDir = File(context.cacheDir, "launcher_icons")
    if (!iconDir.exists() && !iconDir.mkdirs()) return ""
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, e.g.
    // "com.a:b" becomes "com.a_b".
    val safeName = packageName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    val iconFile = File(iconDir, "$safeName.png")
    return try {
      val pkgUpdateTime =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L)).lastUpdateTime
        } else {
          @Suppress("DEPRECATION")
          pm.getPackageInfo(packageName, 0).lastUpdateTime
        }
      if (iconFile.exists() && iconFile.lastModified() >= pkgUpdateTime) {
        return fileUrl(iconFile)
      }
      val drawable = pm.getApplicationIcon(packageName)
      val bitmap = drawableToBitmap(drawable, ICON_SIZE_PX)
      FileOutputStream(iconFile).use { output ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 92, output)
      }
      fileUrl(iconFile)
    } catch (error: Throwable) {
      Log.w(TAG, "icon cache failed pkg=$packageName", error)
      ""
    }
  }

  private fun fileUrl(file: File): String {
    return "file://${file.absolutePath}"
  }

  /**
   * Returns a sizePx by sizePx bitmap. A usable BitmapDrawable's bitmap is copied when it already
   * has that size and scaled otherwise; any other drawable is drawn onto a new ARGB_8888 canvas.
   */
  private fun drawableToBitmap(drawable: Drawable, sizePx: Int): Bitmap {
    if (drawable is BitmapDrawable && drawable.bitmap != null && !drawable.bitmap!!.isRecycled &&
      drawable.bitmap!!.width > 0 && drawable.bitmap!!.height > 0
    ) {
      val source = drawable.bitmap!!
      if (source.width == sizePx && source.height == sizePx) {
        return source.copy(Bitmap.Config.ARGB_8888, false)
      }
      return Bitmap.createScaledBitmap(source, sizePx, sizePx, true)
    }
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // draw() paints into the drawable's bounds, so the bounds must match the canvas.
    drawable.setBounds(0, 0, sizePx, sizePx)
    drawable.draw(canvas)
    return bitmap
  }

  private fun packageInfoFlags(): Long {
    return PackageManager.GET_ACTIVITIES.toLong() or PackageManager.MATCH_DISABLED_COMPONENTS.toLong()
  }

  /**
   * MATCH_DIRECT_BOOT_AWARE with MATCH_DIRECT_BOOT_UNAWARE returns components whatever their
   * direct-boot state. MATCH_DISABLED_COMPONENTS adds disabled ones, which
   * collectFromLauncherIntent drops by the app's enabled flag.
   */
  private fun resolveFlags(): Long {
    return PackageManager.MATCH_DISABLED_COMPONENTS.toLong() or
      PackageManager.MATCH_ALL.toLong() or
      PackageManager.MATCH_DIRECT_BOOT_AWARE.toLong() or
      PackageManager.MATCH_DIRECT_BOOT_UNAWARE.toLong()
  }
}
