/*
 * Checks AdManager against the ad SDK stub. A loaded banner lands in its container and makes it
 * visible. An interstitial calls back only once the ad closes, while a show within the cooldown
 * calls back at once without the ad.
 */
package com.pelreno.lemuroid.app.shared.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadedBannerSitsInItsContainerWhichTurnsVisible() {
        AdManager.init(activity)
        // Starting hidden shows that the banner load is what makes the container visible.
        val container = FrameLayout(activity).apply { visibility = View.GONE }

        val banner = AdManager.loadBanner(activity, container)
        idle()

        assertSame(banner, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        AdManager.destroyBanner(banner)
    }

    // The cooldown runs on the wall clock, and each test class gets a fresh process (surefire's
    // reuseForks), so the first show here is past it.
    @Test
    fun interstitialShowsPastTheCooldownAndNotWithinIt() {
        AdManager.init(activity)
        AdManager.loadInterstitial()
        idle()
        var completed = 0

        AdManager.showInterstitial(activity) { completed++ }
        assertEquals("the callback waits for the ad to close", 0, completed)
        // The stub posts open, show and close in one task, so one idle runs the callback.
        idle()
        assertEquals(1, completed)

        AdManager.showInterstitial(activity) { completed++ }
        assertEquals("within the cooldown the callback runs at once", 2, completed)
        // Still ready, since the stub's show would have cleared the flag.
        assertTrue("no ad was used", IronSource.isInterstitialReady())
    }
}
