package com.pelreno.lemuroid

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's start command. It serves stubs/update-server/versions.json as the update
 * feed, starts the app's launcher activity as a user does, and follows the app to the screen it
 * ends on.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {

    @Test
    fun start() {
        val splash = launchAppWithShippedFeed()
        val next = shadowOf(splash).nextStartedActivity
        if (next == null) {
            println("\n== ${splash.javaClass.simpleName}: the update screen ==")
            show(splash)
            splash.findViewById<View>(R.id.btn_update).performClick()
            println("Tapping Update opens: ${shadowOf(splash).nextStartedActivity?.dataString}")
            return
        }
        println("\nThe splash finished (${splash.isFinishing}) and started ${next.component!!.className}")
        val screen = startActivity(next)
        shadowOf(Looper.getMainLooper()).idle()
        println("\n== ${screen.javaClass.simpleName}: the game screen ==")
        show(screen)
    }

    /** Prints each shown view of the activity, with its id and text. */
    private fun show(activity: Activity) {
        fun walk(view: View, depth: Int) {
            if (view.visibility != View.VISIBLE) return
            val id = if (view.id > 0) activity.resources.getResourceEntryName(view.id) else ""
            val text = (view as? TextView)?.text?.toString()?.replace("\n", " | ") ?: ""
            println("  ".repeat(depth) + "${view.javaClass.simpleName} $id ${view.width}x${view.height} $text".trimEnd())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
        }
        walk(activity.findViewById(android.R.id.content), 0)
    }
}
