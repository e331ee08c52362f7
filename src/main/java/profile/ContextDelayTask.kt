package profile

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/** Tagged runnable for delayed work on a context; type 0 writes the app's profile. */
class ContextDelayTask(@JvmField val context: Context, @JvmField val taskType: Int) : Runnable {
    override fun run() {
        // Any type other than 0 does nothing.
        if (taskType == 0) ProfileInstaller.writeProfile(context)
    }
}
