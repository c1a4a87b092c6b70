/*
 * Shows the URL passed in the "url" extra full screen in a WebView with JavaScript and DOM storage
 * enabled. A 44dp close button overlaid in the top-start corner finishes the activity. A missing
 * or blank URL finishes the activity before any view is built.
 */
package com.dalneto.template

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

class LinkWebViewActivity : Activity() {
  companion object {
    const val EXTRA_URL = "url"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val url = intent?.getStringExtra(EXTRA_URL)?.trim().orEmpty()
    if (url.isEmpty()) {
      finish()
      return
    }

    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.parseColor("#0A0E14"))
    }
    val webView = WebView(this).apply {
      setBackgroundColor(Color.parseColor("#0A0E14"))
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
      // another app.
      webViewClient = WebViewClient()
    }
    root.addView(webView, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))

    val closeButton = TextView(this).apply {
      text = "✕"
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
      setBackgroundColor(Color.parseColor("#CC1A2433"))
    }
    // Converts dp to pixels for the current density; at density 2.0, 44dp gives 88 px and 12dp
    // gives 24 px.
    val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, resources.displayMetrics).toInt()
    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
    // FrameLayout draws later children on top, so adding the button after the WebView overlays it.
    root.addView(closeButton, FrameLayout.LayoutParams(size, size).apply {
      gravity = Gravity.START or Gravity.TOP
      setMargins(margin, margin, 0, 0)
    })
    closeButton.setOnClickListener { finish() }

    setContentView(root)
    webView.loadUrl(url)
  }
}
