// Stand-in for the native emulator core and its renderer, which can't run here. It loads the game
// file (a missing file fails, as a load would) and shows, on one solid colour, the core's name and
// the file's name and size.
package emulator.core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import java.io.File

class EmulatorView(context: Context, coreName: String, gameFile: File) : TextView(context) {

    init {
        val size = gameFile.readBytes().size
        setBackgroundColor(Color.rgb(26, 35, 126))
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        text = "$coreName\n${gameFile.name}\n$size bytes"
    }
}
