/*
 * Checks what the splash does with the update feed. With the shipped feed it copies the rio.nds
 * asset to rio.sfc in the files dir and starts GameActivity on it. A version code 2 entry for the
 * app's package shows the update screen instead, whose button opens that entry's download URL. A
 * feed that can't be reached or that answers with an error status lets the game start all the
 * same. Feeds are temp JSON files served by UpdateServer.
 */
package com.pelreno.lemuroid.app.mobile.feature.splash

import android.content.Intent
import android.net.Uri
import android.view.View
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.feature.game.GameActivity
import com.pelreno.lemuroid.launchApp
import com.pelreno.lemuroid.launchAppWithShippedFeed
import com.pelreno.lemuroid.lib.library.SystemCoreConfig
import com.pelreno.lemuroid.lib.library.db.entity.Game
import java.io.File
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private var server: UpdateServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Example: one entry gives {"versions":[{...}]} in a temp file, and the return value is the
     * local server's URL for that file.
     */
    private fun feed(vararg entries: String): String {
        val file = Files.createTempFile("versions", ".json")
        Files.writeString(file, """{"versions":[${entries.joinToString(",")}]}""")
        return UpdateServer(file).also { server = it }.url()
    }

    private fun entry(pkg: String, code: Int, url: String) =
        """{"package":"$pkg","version_code":$code,"download_url":"$url"}"""

    private fun assertGameStarted(splash: SplashActivity) {
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component!!.className)
        val game = started.getSerializableExtra("GAME") as Game
        val romFile = File(RuntimeEnvironment.getApplication().filesDir, "rio.sfc")
        assertEquals("file://${romFile.absolutePath}", game.fileUri)
        assertEquals("snes", game.systemId)
        val config = started.getSerializableExtra("EXTRA_SYSTEM_CORE_CONFIG") as SystemCoreConfig
        assertEquals("snes9x", config.coreName)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun currentVersionInstallsTheGameFileAndStartsTheGame() {
        val splash = launchAppWithShippedFeed() as SplashActivity
        assertGameStarted(splash)
        // Compared byte for byte, so the install copies the asset unchanged under the new name.
        val asset = splash.assets.open("rio.nds").use { it.readBytes() }
        assertArrayEquals(asset, File(splash.filesDir, "rio.sfc").readBytes())
    }

    @Test
    fun otherVersionShowsTheUpdateScreenWhoseButtonOpensTheDownload() {
        val url = "https://updates.example/new.apk"
        val splash = launchApp(feed(entry("com.examplestudio.wordturtleisland", 2, url))) as SplashActivity

        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.update_container).visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.splash_logo).visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.splash_loading).visibility)
        splash.findViewById<View>(R.id.btn_update).performClick()
        val opened = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(url), opened.data)
    }

    @Test
    fun onlyTheFirstEntryForThisPackageDecides() {
        // Only entries for the app's package count. The first of them, version 1 with an empty
        // URL, wins over the later version 2, so the game starts.
        val splash = launchApp(
            feed(
                entry("com.other.app", 7, "https://updates.example/other.apk"),
                entry("com.examplestudio.wordturtleisland", 1, ""),
                entry("com.examplestudio.wordturtleisland", 2, "https://updates.example/new.apk"),
            )
        ) as SplashActivity
        assertGameStarted(splash)
    }

    @Test
    fun unreachableFeedFailsOpenAndStartsTheGame() {
        // Port 0 gives a free port, which is closed again at once, so most likely nothing listens
        // there and the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val splash = launchApp("http://127.0.0.1:$port/versions/raw/") as SplashActivity
        assertGameStarted(splash)
    }

    @Test
    fun failedStatusFailsOpenAndClosesTheConnection() {
        ServerSocket(0).use { listener ->
            var closedByApp = false
            // A one-shot feed: it reads the request headers, answers 503 with a four-byte body,
            // then waits up to 5 s for the app to close its end.
            val feed = thread {
                listener.accept().use { socket ->
                    socket.soTimeout = 5000
                    val request = socket.getInputStream().bufferedReader()
                    while (request.readLine().isNotEmpty()) {}
                    socket.getOutputStream()
                        .write("HTTP/1.1 503 Unavailable\r\nContent-Length: 4\r\n\r\nbusy".toByteArray())
                    // read gives -1 once the app has closed the connection; a timeout counts as
                    // the connection left open.
                    closedByApp = try { request.read() == -1 } catch (e: SocketTimeoutException) { false }
                }
            }
            val splash = launchApp("http://127.0.0.1:${listener.localPort}/versions/raw/") as SplashActivity
            // Joining makes the thread's write to closedByApp visible before the assert reads it.
            feed.join()
            assertGameStarted(splash)
            assertTrue("the app closed the feed's connection", closedByApp)
        }
    }
}
