/*
 * Plays one YouTube video inside a WebView by loading a generated HTML page that embeds the iframe
 * API player, with the nocookie origin as the page's base URL. play filters the ID, clamps the
 * start second and passes the mute flag into that page. The page's event handlers call the Bridge
 * object registered under BRIDGE, which posts to the main thread and forwards playing, ended and
 * error states to listener. The WebViewClient refuses navigation to hosts that isYouTubeHost
 * rejects. release ends with destroy, so it is meant as the last call on the view.
 */
package eu.dorretix.advertisingtv.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import eu.dorretix.advertisingtv.core.AppLog

/**
 * Spielt ein YouTube-Video über den eingebetteten iframe-Player (youtube-nocookie.com) ab.
 * Die Zustände des Players werden über die JS-API an den [Listener] gemeldet.
 * Die Ansicht nimmt keine Berührungen und keinen Fokus an.
 */
@SuppressLint("SetJavaScriptEnabled")
class YouTubeView(context: Context) : WebView(context) {

    /**
     * Bridge posts every callback through main, so these methods always run on the main thread.
     */
    interface Listener {
        fun onPlaying()
        fun onEnded()
        fun onError(code: Int)
    }

    /**
     * release sets this to null, so events already posted to main after that reach no one.
     */
    var listener: Listener? = null

    /**
     * JavascriptInterface methods are called on a WebView background thread, so Bridge hands its
     * work to this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    init {
        setBackgroundColor(Color.BLACK)
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = false
        isLongClickable = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // Consuming every touch event, together with pointer-events:none on the iframe, keeps the
        // player from reacting to input.
        setOnTouchListener { _, _ -> true }

        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets autoplay and the playVideo call in onReady start sound and video without a tap,
            // which this view cannot receive anyway.
            mediaPlaybackRequiresUserGesture = false
        }
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val host = request?.url?.host
                // Returning true cancels the load, so a link to any other host, or a request with
                // no host, leaves the page where it is.
                return !isYouTubeHost(host) // Embed-Seite bleibt drin, alles andere nicht
            }
        }
        // Registered before any page loads; the name must match the $BRIDGE identifier written
        // into the page script.
        addJavascriptInterface(Bridge(), BRIDGE)
    }

    /**
     * @param videoId YouTube-Video-ID; alles außer Buchstaben, Ziffern, '-' und '_' wird entfernt.
     * @param startSeconds ab welcher Sekunde (negative Werte werden zu 0).
     * @param mute ob der Player stumm startet.
     */
    fun play(videoId: String, startSeconds: Int, mute: Boolean) {
        // Keeps quotes and other characters out of the JS string literal in html, e.g. "ab'c;d"
        // becomes "abcd"; isLetterOrDigit also accepts non-ASCII letters.
        val safeId = videoId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        // A start of -5 becomes 0.
        val start = startSeconds.coerceAtLeast(0)
        val html = html(safeId, start, mute)
        // The ORIGIN base URL makes the page's origin equal to the origin and host values passed
        // to the player.
        loadDataWithBaseURL("$ORIGIN/", html, "text/html", "UTF-8", null)
    }

    /**
     * Clears listener before teardown; runCatching swallows any exception, and the remaining steps
     * are skipped once one throws.
     */
    fun release() {
        listener = null
        runCatching {
            stopLoading()
            loadUrl("about:blank")
            removeJavascriptInterface(BRIDGE)
            destroy()
        }
    }

    /**
     * The iframe_api script calls the global onYouTubeIframeAPIReady, which creates the player.
     * Each JS call is wrapped in try, so one failing call does not stop the next.
     * Number(e.data)||-1 turns a missing, NaN or 0 error code into -1.
     */
    private fun html(videoId: String, start: Int, mute: Boolean) =
        """
        <!doctype html><html><head>
        <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
        <style>html,body,#player{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}
        iframe{width:100%!important;height:100%!important;border:0;pointer-events:none}</style>
        <script src="https://www.youtube.com/iframe_api"></script>
        </head><body><div id="player"></div><script>
        var player=null, started=false;
        function onYouTubeIframeAPIReady(){
          player=new YT.Player('player',{
            height:'100%',width:'100%',host:'$ORIGIN',videoId:'$videoId',
            playerVars:{origin:'$ORIGIN',autoplay:1,controls:0,disablekb:1,fs:0,iv_load_policy:3,
                        modestbranding:1,rel:0,playsinline:1,start:$start,mute:${if (mute) 1 else 0},enablejsapi:1},
            events:{
              onReady:function(e){
                try{ ${if (mute) "e.target.mute();" else "e.target.unMute(); e.target.setVolume(100);"} }catch(x){}
                try{ e.target.setPlaybackQuality('hd1080'); }catch(x){}
                try{ e.target.playVideo(); }catch(x){}
              },
              onStateChange:function(e){ try{ $BRIDGE.onState(Number(e.data)); }catch(x){} },
              onError:function(e){ try{ $BRIDGE.onError(Number(e.data)||-1); }catch(x){} }
            }});
        }
        </script></body></html>
    """.trimIndent()

    /**
     * Inner class, so it can reach listener and main of the enclosing view.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun onState(state: Int) {
            main.post {
                // In the iframe API, 1 means playing and 0 means ended.
                when (state) {
                    1 -> listener?.onPlaying()
                    0 -> listener?.onEnded()
                    // Andere Zustände werden ignoriert.
                }
            }
        }

        @JavascriptInterface
        fun onError(code: Int) {
            main.post {
                // Logged on the main thread before the listener is called.
                AppLog.w("YouTube meldet Fehler $code")
                listener?.onError(code)
            }
        }
    }

    companion object {
        /**
         * The name under which Bridge is visible to the page's JavaScript.
         */
        private const val BRIDGE = "ImAdTvYouTube"
        private const val ORIGIN = "https://www.youtube-nocookie.com"

        fun isYouTubeHost(host: String?): Boolean {
            if (host == null) return false
            val h = host.lowercase()
            return listOf("youtube.com", "youtube-nocookie.com", "youtu.be",
                          "googlevideo.com", "ytimg.com", "google.com", "gstatic.com")
                .any { h == it || h.endsWith(".$it") }
        }
    }
}
