/*
 * Wraps the ironSource SDK as one process-wide object that initializes once, keeps an interstitial
 * preloaded and keeps one bottom banner alive in a caller's FrameLayout. init must succeed before
 * the load and show methods do anything, and loadBanner called earlier reposts itself every 2
 * seconds. All timers run on a Handler bound to the main looper: a refresh timer rebuilds the
 * banner 30 seconds after each load, and a watchdog checks every 30 seconds that the banner is
 * loaded or its container visible. currentActivity and currentContainer keep the last banner
 * target, so refresh, retries and resume can rebuild it until destroyBanner clears them.
 */
package com.pelreno.lemuroid.app.shared.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener

object AdManager {

    private const val TAG             = "IronAds"
    private const val APP_KEY         = "YOUR_IRONSOURCE_APP_KEY"
    private const val INTERSTITIAL_ID = "YOUR_INTERSTITIAL_PLACEMENT"
    private const val BANNER_ID       = "YOUR_BANNER_PLACEMENT"
    /**
     * Minimum gap between shown interstitials, measured from the last successful show.
     */
    private const val COOLDOWN_MS     = 30_000L

    private const val BANNER_REFRESH_MS  = 30_000L
    /**
     * Also used as the delay before reloading a failed interstitial.
     */
    private const val BANNER_RETRY_MS    = 10_000L
    private const val BANNER_WATCHDOG_MS = 30_000L

    private var initialized = false
    private var lastInterstitialTime = 0L
    /**
     * The caller's continuation for the interstitial being shown; it runs once on close or on show
     * failure and is then cleared.
     */
    private var pendingCallback: (() -> Unit)? = null

    private var currentBanner: IronSourceBannerLayout? = null
    private var currentActivity: Activity? = null
    private var currentContainer: FrameLayout? = null
    private var bannerLoaded = false

    /**
     * Bound to the main looper, so every posted retry and timer runs on the UI thread where
     * container visibility may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ─── Destroy solo il banner ───────────────────────────────────────────────
    private fun destroyCurrentBanner() {
        currentBanner?.let {
            try { IronSource.destroyBanner(it) } catch (_: Exception) {}
        }
        currentBanner = null
        bannerLoaded = false
    }

    // ─── Timer periodico ogni 30 secondi ─────────────────────────────────────
    private val refreshRunnable = object : Runnable {
        // Does not repost itself; the next refresh is scheduled only by the next successful load,
        // and nothing happens once destroyBanner has cleared the target.
        override fun run() {
            Log.w(TAG, "🔄 Periodic banner refresh")
            val activity = currentActivity ?: return
            val container = currentContainer ?: return
            destroyCurrentBanner()
            loadBanner(activity, container)
        }
    }

    // ─── Watchdog ogni 30 secondi ─────────────────────────────────────────────
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            val container = currentContainer
            // A reload happens only when no banner has loaded and the container is either unset or
            // not VISIBLE.
            val isVisible = bannerLoaded ||
                (container != null && container.visibility == View.VISIBLE)
            if (!isVisible) {
                Log.w(TAG, "🐕 Watchdog: banner not visible — force reload")
                val activity = currentActivity
                if (activity != null && container != null) {
                    destroyCurrentBanner()
                    loadBanner(activity, container)
                }
            }
            // Reposts itself on every run, target or not, until a removeCallbacks stops it.
            handler.postDelayed(this, BANNER_WATCHDOG_MS)
        }
    }

    private val interstitialListener = object : LevelPlayInterstitialListener {
        override fun onAdReady(adInfo: AdInfo) { Log.w(TAG, "✅ Interstitial READY") }
        override fun onAdLoadFailed(error: IronSourceError) {
            Log.e(TAG, "❌ Interstitial FAILED: ${error.errorCode}")
            // A failed interstitial load retries after 10 seconds and keeps retrying on each
            // further failure.
            handler.postDelayed({ loadInterstitial() }, BANNER_RETRY_MS)
        }
        override fun onAdOpened(adInfo: AdInfo) { Log.w(TAG, "📤 Interstitial OPENED") }
        override fun onAdClosed(adInfo: AdInfo) {
            Log.w(TAG, "📥 Interstitial CLOSED")
            pendingCallback?.invoke()
            pendingCallback = null
            loadInterstitial()
        }
        override fun onAdShowSucceeded(adInfo: AdInfo) {
            Log.w(TAG, "✅ Interstitial SHOWN")
            // The cooldown starts here, at a successful show, not when the ad closes.
            lastInterstitialTime = System.currentTimeMillis()
        }
        override fun onAdShowFailed(error: IronSourceError, adInfo: AdInfo) {
            Log.e(TAG, "❌ Interstitial SHOW FAILED")
            pendingCallback?.invoke()
            pendingCallback = null
            loadInterstitial()
        }
        override fun onAdClicked(adInfo: AdInfo) { Log.w(TAG, "👆 Interstitial CLICKED") }
    }

    private fun scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, BANNER_REFRESH_MS)
        handler.removeCallbacks(watchdogRunnable)
        handler.postDelayed(watchdogRunnable, BANNER_WATCHDOG_MS)
    }

    /**
     * Stops both timers and lets go of currentActivity and currentContainer, so a later resume
     * builds no banner until loadBanner registers a container again.
     */
    fun destroyBanner(banner: IronSourceBannerLayout?) {
        handler.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(watchdogRunnable)
        banner?.let {
            try { IronSource.destroyBanner(it) } catch (_: Exception) {}
        }
        currentBanner = null
        currentActivity = null
        currentContainer = null
        bannerLoaded = false
    }

    /**
     * Returns at once after a successful init; after a failure initialized stays false, so a later
     * call tries again.
     */
    fun init(activity: Activity) {
        if (initialized) return
        Log.w(TAG, "══════ ironSource INIT ══════")
        try {
            IronSource.setConsent(true)
            IronSource.setMetaData("do_not_sell", "false")
            IronSource.setMetaData("is_child_directed", "false")
            IronSource.setMetaData("Google_EPas", "tf")
            IronSource.setLevelPlayInterstitialListener(interstitialListener)
            // Consent, metadata and the interstitial listener are all set before this call, and
            // the first interstitial load follows right after it.
            IronSource.init(activity, APP_KEY, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)
            initialized = true
            Log.w(TAG, "✅ INIT SUCCESS")
            loadInterstitial()
        } catch (e: Exception) {
            Log.e(TAG, "❌ INIT FAILED: ${e.message}", e)
        }
    }

    /**
     * Returns the new banner layout, or null when not initialized or when creation fails; both
     * null cases post a retry with the same activity and container.
     */
    fun loadBanner(activity: Activity, container: FrameLayout): IronSourceBannerLayout? {
        if (!initialized) {
            Log.e(TAG, "Not initialized — retrying in 2s")
            handler.postDelayed({ loadBanner(activity, container) }, 2000)
            return null
        }
        currentActivity = activity
        currentContainer = container
        // Each call replaces any earlier banner, so at most one banner is tracked at a time.
        destroyCurrentBanner()
        Log.w(TAG, "🔄 Creating banner...")
        val banner = IronSource.createBanner(activity, ISBannerSize.BANNER)
        if (banner == null) {
            Log.e(TAG, "❌ Banner creation failed — retrying in 10s")
            handler.postDelayed({ loadBanner(activity, container) }, BANNER_RETRY_MS)
            return null
        }
        currentBanner = banner
        bannerLoaded = false
        banner.setLevelPlayBannerListener(object : LevelPlayBannerListener {

            // A successful load restarts both timers, so the refresh comes a full 30 seconds after
            // this load.
            override fun onAdLoaded(adInfo: AdInfo) {
                Log.w(TAG, "✅ Banner LOADED")
                bannerLoaded = true
                handler.removeCallbacks(refreshRunnable)
                handler.removeCallbacks(watchdogRunnable)
                container.visibility = View.VISIBLE
                handler.postDelayed(refreshRunnable, BANNER_REFRESH_MS)
                handler.postDelayed(watchdogRunnable, BANNER_WATCHDOG_MS)
            }

            // Hides the container and stops both timers; the retry reads the current target when
            // it fires, so one cleared by destroyBanner in the meantime stops it.
            override fun onAdLoadFailed(error: IronSourceError?) {
                Log.e(TAG, "❌ Banner FAILED: ${error?.errorCode}")
                bannerLoaded = false
                container.visibility = View.GONE
                handler.removeCallbacks(refreshRunnable)
                handler.removeCallbacks(watchdogRunnable)
                handler.postDelayed({
                    val a = currentActivity ?: return@postDelayed
                    val c = currentContainer ?: return@postDelayed
                    destroyCurrentBanner()
                    loadBanner(a, c)
                }, BANNER_RETRY_MS)
            }

            override fun onAdClicked(adInfo: AdInfo) { Log.w(TAG, "👆 Banner CLICKED") }

            // Both timers stop while the ad's full screen is showing, so no refresh rebuilds the
            // banner underneath it.
            override fun onAdScreenPresented(adInfo: AdInfo) {
                Log.w(TAG, "📤 Banner PRESENTED")
                container.visibility = View.VISIBLE
                handler.removeCallbacks(refreshRunnable)
                handler.removeCallbacks(watchdogRunnable)
            }

            // Rebuilds right away when an activity is known; otherwise only the timers are
            // restarted.
            override fun onAdScreenDismissed(adInfo: AdInfo) {
                Log.w(TAG, "📥 Banner DISMISSED — reload")
                container.visibility = View.VISIBLE
                handler.removeCallbacks(refreshRunnable)
                handler.removeCallbacks(watchdogRunnable)
                val a = currentActivity
                if (a != null) {
                    destroyCurrentBanner()
                    loadBanner(a, container)
                } else {
                    handler.postDelayed(refreshRunnable, BANNER_REFRESH_MS)
                    handler.postDelayed(watchdogRunnable, BANNER_WATCHDOG_MS)
                }
            }

            override fun onAdLeftApplication(adInfo: AdInfo) { Log.w(TAG, "🔗 Banner LEFT APP") }
        })
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        )
        // Clears the container first so only this banner sits in it, placed at index 0 and pinned
        // to the bottom.
        container.removeAllViews()
        container.addView(banner, 0, lp)
        IronSource.loadBanner(banner, BANNER_ID)
        return banner
    }

    fun loadInterstitial() {
        if (!initialized) return
        IronSource.loadInterstitial()
    }

    /**
     * onComplete runs at once when not initialized, within the cooldown or with no ad ready;
     * otherwise it runs later from the listener. For example, a show at 100000 ms and a call at
     * 120000 ms differ by 20000, which is under 30000, so no ad is shown. With
     * lastInterstitialTime still 0, the first call is never inside the cooldown.
     */
    fun showInterstitial(activity: Activity, onComplete: (() -> Unit)? = null) {
        if (!initialized) { onComplete?.invoke(); return }
        if (System.currentTimeMillis() - lastInterstitialTime < COOLDOWN_MS) {
            onComplete?.invoke(); return
        }
        if (IronSource.isInterstitialReady()) {
            pendingCallback = onComplete
            IronSource.showInterstitial(INTERSTITIAL_ID)
        } else {
            onComplete?.invoke()
            loadInterstitial()
        }
    }

    fun pause(activity: Activity) {
        if (initialized) IronSource.onPause(activity)
    }

    /**
     * Besides forwarding the lifecycle, this rebuilds the banner for the passed activity whenever
     * a container is still registered.
     */
    fun resume(activity: Activity) {
        if (initialized) {
            IronSource.onResume(activity)
            val container = currentContainer
            if (container != null) {
                Log.w(TAG, "🔄 Resume: reloading banner")
                destroyCurrentBanner()
                loadBanner(activity, container)
            }
        }
    }
}
