package com.pelreno.lemuroid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import updateserver.UpdateServer
import java.nio.file.Paths
import java.time.Duration

/** Runs the main looper in 50 ms steps until [done] holds, for 30 s of real time at the most. */
fun idleMainUntil(done: () -> Boolean) {
    repeat(600) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** Creates, starts and resumes the activity that [intent] names, with that intent. */
fun startActivity(intent: Intent): Activity {
    val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/**
 * Starts the manifest's launcher activity, as a user does, with the update check pointed at
 * [feedUrl], and follows it until it has finished or shows its update screen.
 */
fun launchApp(feedUrl: String): Activity {
    System.setProperty("update_json_url", feedUrl)
    val app = RuntimeEnvironment.getApplication()
    val activity = startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    idleMainUntil {
        activity.isFinishing ||
            activity.findViewById<View>(R.id.update_container).visibility == View.VISIBLE
    }
    return activity
}

/** [launchApp] with the update feed serving stubs/update-server/versions.json as shipped. */
fun launchAppWithShippedFeed(): Activity {
    val server = UpdateServer(Paths.get("stubs/update-server/versions.json"))
    return try { launchApp(server.url()) } finally { server.stop() }
}
