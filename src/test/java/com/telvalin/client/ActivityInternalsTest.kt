/*
 * Robolectric tests of what ActivityLambda builds for the activity under ids 1 to 3: the fully
 * drawn reporter, the back dispatcher and the saved-state handles model, plus InitializerFactory
 * refusing an unknown class. Each test starts from launch in MainActivityTest.kt, which idles the
 * main looper after setup. Some checks read a field by name through ReflectionHelpers or use a
 * fixed ViewModelStore key, so renaming those breaks the tests.
 */
package com.telvalin.client

import androidx.activity.ActivityLambda
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import factory.InitializerFactory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

import viewmodel.ModelInitializer

@RunWith(RobolectricTestRunner::class)
class ActivityInternalsTest {

    @Test
    fun fullyDrawnIsReportedOnceTheLastReporterIsRemoved() {
        val reporter = launch().fullyDrawnReporter
        reporter.addReporter()
        reporter.addReporter()
        reporter.removeReporter()
        // The looper is idled after each removal because the report may run as posted work; with
        // one reporter left, nothing is reported.
        ShadowLooper.idleMainLooper()
        assertFalse(reporter.isFullyDrawnReported)
        reporter.removeReporter()
        ShadowLooper.idleMainLooper()
        assertTrue(reporter.isFullyDrawnReported)
    }

    @Test
    fun backPressFinishesUnlessAnEnabledCallbackTakesIt() {
        val activity = launch()
        var handled = 0
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handled++
            }
        }
        activity.backDispatcher.addCallback(callback)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, handled)
        assertFalse(activity.isFinishing)

        // Once disabled, the callback no longer takes presses, so the dispatcher's fallback
        // finishes the activity and handled stays at 1.
        callback.isEnabled = false
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, handled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dispatcherBuiltOffTheMainThreadGetsTheWindowsBackDispatcherOnTheMainLooper() {
        val activity = launch()
        lateinit var dispatcher: Any
        // Built on a worker thread, the dispatcher has no back-invocation dispatcher until the
        // main looper runs.
        val worker = Thread { dispatcher = ActivityLambda(activity, 2)() }
        worker.start()
        worker.join()
        assertNull(ReflectionHelpers.getField(dispatcher, "invokedDispatcher"))
        ShadowLooper.idleMainLooper()
        assertSame(activity.onBackInvokedDispatcher, ReflectionHelpers.getField(dispatcher, "invokedDispatcher"))
    }

    @Test
    fun savedStateHandlesModelIsOneEntryUnderTheFixedKey() {
        val activity = launch()
        val model = ActivityLambda(activity, 3)()
        // Two calls give one object, stored under the fixed key, so there is one per
        // ViewModelStore.
        assertSame(model, ActivityLambda(activity, 3)())
        assertSame(model, activity.viewModelStore["androidx.lifecycle.internal.SavedStateHandlesVM"])
    }

    class OtherModel : ViewModel()

    @Test
    fun factoryRefusesAClassWithoutInitializer() {
        val factory = InitializerFactory(ModelInitializer(SavedStateHandlesVM::class.java))
        /**
         * Only SavedStateHandlesVM is listed, so OtherModel is refused with
         * IllegalArgumentException.
         */
        assertThrows(IllegalArgumentException::class.java) { factory.create(OtherModel::class.java, CreationExtras.Empty) }
    }
}
