/*
 * Runs one game: it reads the game and its core config from the starting intent, puts an emulator
 * view for the game's file into the game container, and loads a banner ad into the banner
 * container. AdManager calls follow the lifecycle: init and banner load in onCreate, then resume,
 * pause, and banner teardown in onDestroy. Back leaves only through the interstitial, whose
 * callback finishes the activity.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.shared.ads.AdManager
import com.pelreno.lemuroid.lib.library.SystemCoreConfig
import com.pelreno.lemuroid.lib.library.db.entity.Game
import emulator.core.EmulatorView
import java.io.File

class GameActivity : Activity() {

    companion object {
        private const val TAG = "RioGame"
    }

    private var banner: IronSourceBannerLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        // A missing extra gives null and the cast throws, so whatever starts this activity must
        // set both extras.
        val game = intent.getSerializableExtra("GAME") as Game
        val config = intent.getSerializableExtra("EXTRA_SYSTEM_CORE_CONFIG") as SystemCoreConfig
        val gameFile = File(Uri.parse(game.fileUri).path!!)

        // A failed load is logged and shown as a toast; the screen stays open and the ad setup
        // below still runs.
        try {
            findViewById<FrameLayout>(R.id.game_container)
                .addView(EmulatorView(this, config.coreName, gameFile))
            Log.i(TAG, "Running ${game.title} (${gameFile.name}) on ${config.coreName}")
        } catch (e: Exception) {
            Log.e(TAG, "Game load error: ${e.message}", e)
            Toast.makeText(this, "Game load error: ${e.message}", Toast.LENGTH_LONG).show()
        }

        AdManager.init(this)
        banner = AdManager.loadBanner(this, findViewById(R.id.banner_container))
    }

    override fun onResume() {
        super.onResume()
        AdManager.resume(this)
    }

    override fun onPause() {
        AdManager.pause(this)
        super.onPause()
    }

    override fun onDestroy() {
        AdManager.destroyBanner(banner)
        super.onDestroy()
    }

    override fun onBackPressed() {
        AdManager.showInterstitial(this) { finish() }
    }
}
