package eu.dorretix.advertisingtv.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView für Web-Inhalte, abgeschottet:
 *
 *   - kein Touch / kein Fokus / kein Scroll / keine Fensteröffnung / kein Zoom
 *   - kein Datei-/Content-Zugriff, keine Geolocation, keine Berechtigungen
 *   - nur http(s)-Navigation wird in der View geladen
 *
 * Fehler im Hauptdokument (Netz, HTTP, SSL) werden über [Listener.onFailed]
 * gemeldet; [Listener.onLoaded] meldet das erste fertige Laden.
 */
@SuppressLint("SetJavaScriptEnabled")
class WebPageView(context: Context) : WebView(context) {

    interface Listener {
        /** Das erste Hauptdokument ist fertig geladen. */
        fun onLoaded()

        /** Hauptdokument nicht ladbar. */
        fun onFailed(reason: String)
    }

    var listener: Listener? = null

    private var loadedOnce = false

    init {
        setBackgroundColor(Color.BLACK)
        // ── versiegeln ───────────────────────────────────────────────────
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = false
        isLongClickable = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // Kein Touch an die Seite: ein Werbeobjekt hat keine Bedienung.
        setOnTouchListener { _, _ -> true }

        settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false                // keine file://-Reise
            allowContentAccess = false
            setSupportMultipleWindows(false)       // kein window.open
            javaScriptCanOpenWindowsAutomatically = false
            setGeolocationEnabled(false)
            // The page is laid out at its own viewport width and scaled to fit the view.
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
        }

        webChromeClient = object : WebChromeClient() {
            // Keine Berechtigungen von einer fremden Seite (Kamera, Mikro …).
            override fun onPermissionRequest(request: PermissionRequest?) {
                request?.deny()
            }
        }

        webViewClient = object : WebViewClient() {

            /**
             * Nur http(s) lässt die View selbst laden. Alles andere (intent://,
             * market://, tel: …) wird blockiert.
             */
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Returning true blocks the load. A request without a scheme is blocked too.
                val scheme = request?.url?.scheme?.lowercase() ?: return true
                return scheme != "http" && scheme != "https"
            }

            /** Meldet nur das erste fertige Laden, und keines nach einem Fehler. */
            override fun onPageFinished(view: WebView?, url: String?) {
                // loadedOnce is never reset, so reloads and later navigations do not call onLoaded
                // again.
                if (!loadedOnce) {
                    loadedOnce = true
                    listener?.onLoaded()
                }
            }

            /**
             * Nur Fehler des HAUPTDOKUMENTS werden gemeldet; Fehler von
             * Unterressourcen der Seite nicht.
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Failed subresources such as images or scripts do not count as a failure of the
                // page.
                if (request?.isForMainFrame == true) {
                    loadedOnce = true   // the page-finished callback that follows reports no load
                    listener?.onFailed("web_error: ${error?.errorCode} (${request.url?.host})")
                }
            }

            /** HTTP-Fehler am Hauptdokument. */
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                if (request?.isForMainFrame == true) {
                    loadedOnce = true
                    listener?.onFailed("web_error: HTTP ${errorResponse?.statusCode} (${request.url?.host})")
                }
            }

            /** Kein Weiterladen trotz kaputtem Zertifikat — und es ist ein Scheitern. */
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                // cancel() stops the load, so a page with a bad certificate is never shown.
                handler?.cancel()
                loadedOnce = true
                // The host may be null if the error carries no parseable URL.
                listener?.onFailed("web_error: SSL ${error?.primaryError} (${error?.url?.let { Uri.parse(it).host }})")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}
        }
    }

    /**
     * Listener abmelden, Laden stoppen, Seite leeren und View zerstören;
     * Fehler dabei werden ignoriert.
     */
    fun release() {
        // The listener is cleared first, so callbacks raised during teardown reach nobody.
        listener = null
        // Errors during teardown, for example on an already destroyed view, are swallowed.
        runCatching {
            stopLoading()
            // Loading about:blank unloads the current page before the view is destroyed.
            loadUrl("about:blank")
            destroy()
        }
    }
}
