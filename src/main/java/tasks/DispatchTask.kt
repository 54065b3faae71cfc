/*
 * Runnable that, for id 4, registers the observer handing over the back dispatcher; the tests show
 * this waits until the main looper runs.
 */
package tasks

import androidx.activity.BackDispatcherObserver
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher

/** The id picks what run() does: 4 registers the dispatcher's BackDispatcherObserver with the activity's lifecycle. */
internal class DispatchTask(val id: Int, val activity: ComponentActivity, val dispatcher: OnBackPressedDispatcher) : Runnable
{
    override fun run()
    {
        if (id == 4) {
            // addObserver must run on the main thread and brings a new observer up to the current
            // state, so an already created activity fires ON_CREATE at once.
            activity.lifecycle.addObserver(BackDispatcherObserver(dispatcher, activity))
        }
    }
}
