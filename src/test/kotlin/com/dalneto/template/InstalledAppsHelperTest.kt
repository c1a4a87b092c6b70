/*
 * Tests InstalledAppsHelper against Robolectric's package manager. The launcher list comes back as
 * a JSON array of label, packageName and iconUrl, sorted by label without regard to case, and each
 * icon is saved as a PNG under cacheDir/launcher_icons. The list is cached in
 * launcher_apps_list.json and reused until forceRefresh is set, or until a stale, unreadable or
 * iconless cache forces a rebuild. launchPackage starts a package's launcher activity.
 */
package com.dalneto.template

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstalledAppsHelperTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The cache file that the helper writes; the tests read and damage it directly.
     */
    private val cacheFile = File(app.cacheDir, "launcher_apps_list.json")

    /**
     * Installs a package with an icon and a MAIN/LAUNCHER activity, so it counts as launchable.
     * With enabled set to false, the package must be left out of the list.
     */
    private fun install(pkg: String, label: String, enabled: Boolean = true) {
        val appInfo = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            this.enabled = enabled
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = appInfo
        })
        shadowOf(app.packageManager).setApplicationIcon(pkg, ColorDrawable(Color.RED))
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun labels(json: String): List<String> =
        JSONArray(json).let { apps -> (0 until apps.length()).map { apps.getJSONObject(it).getString("label") } }

    @Before
    fun installApps() {
        install("com.example.zebra", "Zebra")
        install("com.example.apple", "apple")
        install("com.example.mango", "Mango")
        install("com.example.off", "Disabled", enabled = false)
    }

    @Test
    fun listsLauncherAppsSortedByLabelWithCachedIcons() {
        assertFalse(InstalledAppsHelper.hasCache(app))
        val apps = JSONArray(InstalledAppsHelper.listLauncherAppsJson(app, false))

        // apple sorts first despite its lower-case letter, so the sort ignores case; the disabled
        // package does not appear.
        assertEquals(listOf("apple", "Mango", "Zebra"), labels(apps.toString()))
        assertEquals("com.example.apple", apps.getJSONObject(0).getString("packageName"))
        for (i in 0 until apps.length()) {
            val iconUrl = apps.getJSONObject(i).getString("iconUrl")
            assertTrue(iconUrl, iconUrl.startsWith("file://") && iconUrl.endsWith(".png"))
            val icon = File(iconUrl.removePrefix("file://"))
            assertEquals(File(app.cacheDir, "launcher_icons"), icon.parentFile)
            // Bytes 1 to 3 of every PNG file spell PNG, after the signature's first byte.
            assertEquals("PNG", String(icon.readBytes(), 1, 3, Charsets.US_ASCII))
        }
        assertTrue(InstalledAppsHelper.hasCache(app))
    }

    @Test
    fun secondCallIsServedFromTheCacheAndForceRefreshRebuildsIt() {
        InstalledAppsHelper.listLauncherAppsJson(app, false)
        install("com.example.banana", "Banana")

        // Banana was installed after the first call, so its absence shows that the cache was used
        // without asking the package manager.
        assertEquals(listOf("apple", "Mango", "Zebra"), labels(InstalledAppsHelper.listLauncherAppsJson(app, false)))
        assertEquals(listOf("apple", "Banana", "Mango", "Zebra"), labels(InstalledAppsHelper.listLauncherAppsJson(app, true)))
        // The forced rebuild rewrote the cache, so a plain call now includes Banana.
        assertEquals(listOf("apple", "Banana", "Mango", "Zebra"), labels(InstalledAppsHelper.listLauncherAppsJson(app, false)))
    }

    @Test
    fun oldVersionBrokenOrIconlessCacheIsRebuilt() {
        InstalledAppsHelper.listLauncherAppsJson(app, false)
        install("com.example.banana", "Banana")
        val withBanana = listOf("apple", "Banana", "Mango", "Zebra")
        val current = cacheFile.readText()

        // Each of three damages must be noticed: a version other than 2, JSON cut short by one
        // character, and a missing icon folder. The rebuilt list containing Banana proves each
        // rebuild.
        cacheFile.writeText(current.replace("\"version\":2", "\"version\":1"))
        assertEquals(withBanana, labels(InstalledAppsHelper.listLauncherAppsJson(app, false)))

        cacheFile.writeText(current.dropLast(1))
        assertEquals(withBanana, labels(InstalledAppsHelper.listLauncherAppsJson(app, false)))

        cacheFile.writeText(current)
        File(app.cacheDir, "launcher_icons").deleteRecursively()
        assertEquals(withBanana, labels(InstalledAppsHelper.listLauncherAppsJson(app, false)))
    }

    @Test
    fun launchPackageStartsItsLaunchActivityInANewTask() {
        // The package name is trimmed before the lookup.
        assertTrue(InstalledAppsHelper.launchPackage(app, " com.example.mango "))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.example.mango", "com.example.mango.Main"), started.component)
        // The start is made from the application context rather than an activity, and Android
        // needs FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun launchPackageRejectsBlankOrUnknownPackages() {
        assertFalse(InstalledAppsHelper.launchPackage(app, "  "))
        assertFalse(InstalledAppsHelper.launchPackage(app, "com.example.missing"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
