/*
 * Shows an animated splash screen, prepares a bundled ROM and the first core configuration of the
 * snes system, asks a remote JSON feed whether this build is outdated, then either shows an update
 * screen or starts GameActivity. onCreate does the slow work on one background thread: it fills
 * coreConfig and gameFile, stores the result of checkForUpdate in updateUrl, waits for the logo
 * animation to end and then hands control to the UI thread. launchGame needs coreConfig and
 * gameFile set first and starts the game at most once per instance. showUpdateScreen swaps the
 * splash views for the update container and opens the download link on tap.
 */
package com.pelreno.lemuroid.app.mobile.feature.splash

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.feature.game.GameActivity
import com.pelreno.lemuroid.lib.library.GameSystem
import com.pelreno.lemuroid.lib.library.SystemCoreConfig
import com.pelreno.lemuroid.lib.library.db.entity.Game
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class SplashActivity : Activity() {

    companion object {
        /**
         * ROM_ASSET is the name read from assets, while ROM_FILENAME is the name the copy gets
         * under filesDir and the file name stored in the Game.
         */
        private const val ROM_ASSET = "rio.nds"
        private const val ROM_FILENAME = "rio.sfc"
        private const val SYSTEM_ID = "snes"
        private const val GAME_TITLE = "Rival Turf SNES"
        private const val TAG = "RioSplash"
        private const val UPDATE_JSON_URL =
            "https://updates.example/versions/raw/"
    }

    /**
     * Both are set on the background thread in onCreate; launchGame returns without doing anything
     * while either is still null.
     */
    private var gameFile: File? = null
    private var coreConfig: SystemCoreConfig? = null
    /**
     * Once set to true it never goes back to false, so repeated calls to launchGame start
     * GameActivity only once.
     */
    @Volatile private var gameLaunched = false

    // Version check results — null = no check done / matched / check failed
    private var updateUrl: String? = null
    private var versionCheckDone = false
    private var versionMatch = false

    /**
     * Checks the remote update JSON for a version/package mismatch.
     * If the app's package is listed with the same versionCode, or is not listed at all → returns null (launch game).
     * If the app's package is listed with a different versionCode → returns the download URL string.
     * On any error (no internet, bad JSON, timeout) → returns null (launch game — fail open).
     */
    private fun checkForUpdate(): String? {
        // Every failure inside the try, such as a bad URL, a timeout, a missing key or a package
        // lookup error, lands in the catch and yields null, so the game launches.
        return try {
            // Append a timestamp to bypass any CDN caching on the raw URL; the system property
            // update_json_url points the check at another feed.
            val feedUrl = System.getProperty("update_json_url") ?: UPDATE_JSON_URL
            // For example, a feed URL ending in "raw/" and a clock reading of 12345 give a request
            // ending in "raw/?t=12345", so each call asks for a distinct URL.
            val bustedUrl = "$feedUrl?t=${System.currentTimeMillis()}"
            val url = URL(bustedUrl)
            val conn = url.openConnection() as HttpURLConnection
            // The connect and the reads each wait up to 10 seconds, which the splash thread blocks
            // on before it can show anything else.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.requestMethod = "GET"
            // Prevent the HTTP client from caching the response
            conn.setRequestProperty("Cache-Control", "no-cache")

            // Any status other than 200 ends the check with null, the same outcome as a matching
            // version.
            if (conn.responseCode != 200) {
                Log.w(TAG, "Version check failed: HTTP ${conn.responseCode}")
                conn.disconnect()
                return null
            }

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            val json = JSONObject(body)
            // getJSONArray throws when "versions" is missing or is not an array, which the catch
            // turns into null.
            val versions = json.getJSONArray("versions")
            val currentPackage = packageName
            val currentVersionCode = packageManager.getPackageInfo(packageName, 0).versionCode

            // LOG DEBUG: Stampa info versione
            Log.d(TAG, "Package: $currentPackage, VersionCode: $currentVersionCode")
            Log.d(TAG, "JSON has ${versions.length()} entries")

            var foundMatch = false

            // Only the first entry whose package equals this app's package decides; later entries
            // for the same package are never read.
            for (i in 0 until versions.length()) {
                val entry = versions.getJSONObject(i)
                val packageName = entry.optString("package")
                // A missing version_code reads as -1, so such an entry counts as a mismatch unless
                // the installed versionCode is also -1.
                val versionCode = entry.optInt("version_code", -1)
                val downloadUrl = entry.optString("download_url")

                // Controlla se il package corrisponde
                if (packageName == currentPackage) {
                    Log.d(TAG, "Found in JSON: package=$packageName, version=$versionCode")
                    
                    // With an installed versionCode of 12, an entry of 12 breaks out and returns
                    // null, while an entry of 13 returns that entry's download_url at once.
                    if (versionCode == currentVersionCode) {
                        Log.d(TAG, "Version matches - continuing")
                        foundMatch = true
                        break
                    } else {
                        Log.w(TAG, "Version mismatch! App=$currentVersionCode, Remote=$versionCode")
                        return downloadUrl
                    }
                }
            }

            // foundMatch only changes the log line; both a match and an unlisted package return
            // null below.
            if (!foundMatch) {
                Log.w(TAG, "Package not found in JSON - continuing")
            }

            null
        } catch (e: Exception) {
            Log.w(TAG, "Version check error: ${e.message}")
            null  // Fail open - continua il gioco
        }
    }

    private fun launchGame() {
        if (gameLaunched) return
        val file = gameFile ?: return
        val config = coreConfig ?: return

        gameLaunched = true

        try {
            val fileUri = "file://${file.absolutePath}"

            // Arguments are passed by position, so their order has to follow Game's constructor.
            val game = Game(
                0,
                ROM_FILENAME,
                fileUri,
                GAME_TITLE,
                SYSTEM_ID,
                "Sample Developer",
                null,
                System.currentTimeMillis(),
            )

            val intent = Intent(this, GameActivity::class.java).apply {
                putExtra("GAME", game)
                putExtra("LOAD_SAVE", true)
                putExtra("LEANBACK", false)
                putExtra("EXTRA_SYSTEM_CORE_CONFIG", config)
                putExtra("AUTO_LAUNCH", true)
            }

            startActivity(intent)
            // Finishing removes the splash from the back stack, so leaving the game does not
            // return here.
            finish()

        } catch (e: Exception) {
            Log.e(TAG, "Launch error: ${e.message}", e)
            Toast.makeText(this, "Launch error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Touches views, so it must run on the UI thread; onCreate calls it through runOnUiThread.
     */
    private fun showUpdateScreen(downloadUrl: String) {
        val logo = findViewById<ImageView>(R.id.splash_logo)
        val loading = findViewById<ProgressBar>(R.id.splash_loading)
        val updateContainer = findViewById<View>(R.id.update_container)
        val updateBtn = findViewById<Button>(R.id.btn_update)

        logo.visibility = View.GONE
        loading.visibility = View.GONE
        updateContainer.visibility = View.VISIBLE

        // Each tap starts a new ACTION_VIEW intent; the screen itself stays up.
        updateBtn.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(downloadUrl)
            )
            startActivity(intent)
        }

        // Icon pulse
        val pulse = AnimationUtils.loadAnimation(this, R.anim.update_icon_pulse)
        findViewById<ImageView>(R.id.update_icon).startAnimation(pulse)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        Log.w(TAG, "onCreate started")

        val logo = findViewById<ImageView>(R.id.splash_logo)
        val loading = findViewById<ProgressBar>(R.id.splash_loading)
        val anim = AnimationUtils.loadAnimation(this, R.anim.splash_logo_anim)
        logo.startAnimation(anim)
        logo.alpha = 1f

        // Network access and the file copy run off the main thread; every view change from here
        // goes through runOnUiThread.
        Thread {
            try {
                val system = GameSystem.findById(SYSTEM_ID)
                // Only the first configuration of the system is used; with none, a toast is shown
                // and the thread ends, leaving the splash up with no launch.
                coreConfig = system.systemCoreConfigs.firstOrNull()

                if (coreConfig == null) {
                    Log.e(TAG, "No core config for $SYSTEM_ID!")
                    runOnUiThread { Toast.makeText(this, "Core not found", Toast.LENGTH_LONG).show() }
                    return@Thread
                }

                val romFile = File(filesDir, ROM_FILENAME)
                // The asset is copied only when the file is missing, so an existing copy is reused
                // as is.
                if (!romFile.exists()) {
                    assets.open(ROM_ASSET).use { input ->
                        FileOutputStream(romFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }

                gameFile = romFile

                // Check the remote update JSON before launching
                Log.d(TAG, "Starting version check...")
                // Blocks this thread for as long as checkForUpdate takes, up to its timeouts.
                updateUrl = checkForUpdate()
                versionCheckDone = true
                Log.d(TAG, "Version check done. updateUrl=$updateUrl")

                // Wait for the logo animation to finish before proceeding
                while (!anim.hasEnded()) {
                    Thread.sleep(50)
                }

                runOnUiThread {
                    if (updateUrl != null) {
                        Log.w(TAG, "UPDATE REQUIRED: $updateUrl")
                        showUpdateScreen(updateUrl!!)
                    } else {
                        Log.i(TAG, "Version OK - launching game")
                        loading.visibility = View.VISIBLE
                        launchGame()
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error: ${e.message}", e)
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
