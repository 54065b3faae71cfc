/*
 * Lifecycle observer that passes the platform back-invocation dispatcher to an
 * OnBackPressedDispatcher; DispatchTask with id 4 adds it to the activity's lifecycle.
 */
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** On ON_CREATE hands the dispatcher the activity's OnBackInvokedDispatcher (API 33 and up). */
internal class BackDispatcherObserver(val dispatcher: OnBackPressedDispatcher, val activity: ComponentActivity) :
    LifecycleEventObserver
{
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event)
    {
        // Every other event is ignored, so the hand-over happens only at creation.
        if (event == Lifecycle.Event.ON_CREATE) {
            dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
        }
    }
}
