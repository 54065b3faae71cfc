/*
 * Only logs one info line under its tag; it builds nothing itself.
 */
package setup

import android.util.Log

/** Called right before a missing notification channel is built. */
object ChannelSetup {
    fun prepare() {
        Log.i("VoxChannels", "Setting up a notification channel")
    }
}
