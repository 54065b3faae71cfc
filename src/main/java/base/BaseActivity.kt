/*
 * Base activity that creates its fully drawn reporter and back dispatcher lazily, on first read,
 * and routes every back press through that dispatcher: an enabled callback takes the press,
 * otherwise the activity finishes, as ActivityInternalsTest shows.
 */
package base

import android.os.Handler
import android.os.Looper

import androidx.activity.ActivityLambda
import androidx.activity.ComponentActivity
import androidx.activity.FullyDrawnReporter
import androidx.activity.OnBackPressedDispatcher

import java.util.concurrent.Executor

/** The app's base activity: its fully drawn reporter and back dispatcher are built by ActivityLambda. */
open class BaseActivity : ComponentActivity() {

    /** Runs the fully drawn report on the main thread. */
    val reportFullyDrawnExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }

    /**
     * The cast fails at first read if ActivityLambda with id 1 gives anything but a
     * FullyDrawnReporter.
     */
    override val fullyDrawnReporter: FullyDrawnReporter by lazy { ActivityLambda(this, 1)() as FullyDrawnReporter }

    val backDispatcher: OnBackPressedDispatcher by lazy { ActivityLambda(this, 2)() as OnBackPressedDispatcher }

    @Deprecated("Hands the press to backDispatcher")
    override fun onBackPressed() {
        backDispatcher.onBackPressed()
    }
}
