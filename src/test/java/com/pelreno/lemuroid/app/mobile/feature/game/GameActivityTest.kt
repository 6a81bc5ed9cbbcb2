/*
 * Follows GameActivity through one session, started with the intent the splash sends under the
 * shipped feed. It checks the core, file name and size on screen, the banner in its container, and
 * that back goes through the interstitial to finishing. It also checks that, after destroy, later
 * ad work puts no banner back.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.shared.ads.AdManager
import com.pelreno.lemuroid.launchAppWithShippedFeed
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    @Test
    fun runsTheGameShowsTheBannerAndLeavesThroughTheInterstitial() {
        val intent = shadowOf(launchAppWithShippedFeed()).nextStartedActivity

        val controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        val game = controller.get()
        val screen = game.findViewById<FrameLayout>(R.id.game_container).getChildAt(0) as TextView
        // Reads the size of the file the splash installed, so the expected text holds for any
        // asset length.
        val size = File(game.filesDir, "rio.sfc").length()
        assertEquals("snes9x\nrio.sfc\n$size bytes", screen.text.toString())

        // The stub reports the banner load in a posted task, so the banner is in place only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle()
        val bannerContainer = game.findViewById<FrameLayout>(R.id.banner_container)
        assertTrue(bannerContainer.getChildAt(0) is IronSourceBannerLayout)
        assertEquals(View.VISIBLE, bannerContainer.visibility)

        assertTrue(IronSource.isInterstitialReady())
        game.onBackPressed()
        assertFalse("the interstitial was shown", IronSource.isInterstitialReady())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(game.isFinishing)

        controller.pause().stop().destroy()
        val shown = bannerContainer.getChildAt(0)
        // Resumes through AdManager with a fresh activity and then idles, so any posted banner
        // work runs while this screen is destroyed.
        AdManager.resume(Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(Looper.getMainLooper()).idle()
        assertSame("no banner goes into the destroyed screen", shown, bannerContainer.getChildAt(0))
    }
}
