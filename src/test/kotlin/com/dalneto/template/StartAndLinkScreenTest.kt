/*
 * Checks that Robolectric creates TemplateAppContext as the application, so its lifecycle tracking
 * follows LinkWebViewActivity through setup and pause. It also checks that the link screen trims
 * its URL, loads it in a WebView, and finishes either from its close button or at once when the
 * URL is blank.
 */
package com.dalneto.template

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAndLinkScreenTest {

    /**
     * The URL travels as the EXTRA_URL extra; a null URL is passed as given.
     */
    private fun linkScreen(url: String?) =
        Robolectric.buildActivity(LinkWebViewActivity::class.java, Intent().putExtra(LinkWebViewActivity.EXTRA_URL, url))

    @Test
    fun hostCreatesTheAppContextAndTracksTheResumedActivity() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TemplateAppContext)
        assertSame(app, TemplateAppContext.get())

        val controller = linkScreen("https://example.com/").setup()
        assertSame(controller.get(), TemplateAppContext.activityOrAppContext())
        controller.pause()
        assertSame(app, TemplateAppContext.activityOrAppContext())
    }

    @Test
    fun linkScreenLoadsTheUrlAndCloseButtonFinishes() {
        val controller = linkScreen(" https://example.com/page ").setup()
        val activity = controller.get()
        // The content view's first child is the WebView and its second is the close button, so
        // reordering that layout breaks these casts.
        val root = shadowOf(activity).contentView as ViewGroup
        val webView = root.getChildAt(0) as WebView
        assertEquals("https://example.com/page", shadowOf(webView).lastLoadedUrl)

        val close = root.getChildAt(1) as TextView
        assertEquals("✕", close.text.toString())
        close.performClick()
        assertTrue(activity.isFinishing)
        controller.pause()
    }

    @Test
    fun blankUrlFinishesAtOnceWithoutAView() {
        val activity = linkScreen("  ").create().get()
        assertTrue(activity.isFinishing)
        // create alone is enough here: the activity finishes during onCreate and never sets a
        // content view.
        assertNull(shadowOf(activity).contentView)
    }
}
