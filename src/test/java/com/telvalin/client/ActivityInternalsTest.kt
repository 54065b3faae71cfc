package com.telvalin.client

import androidx.activity.ActivityLambda
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModel

import factory.InitializerFactory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

import viewmodel.EmptyExtras
import viewmodel.ModelInitializer

@RunWith(RobolectricTestRunner::class)
class ActivityInternalsTest {

    @Test
    fun fullyDrawnIsReportedOnceTheLastReporterIsRemoved() {
        val reporter = launch().fullyDrawnReporter
        reporter.addReporter()
        reporter.addReporter()
        reporter.removeReporter()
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

        callback.isEnabled = false
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, handled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dispatcherBuiltOffTheMainThreadGetsItsObserverOnTheMainLooper() {
        val activity = launch()
        val lifecycle = activity.lifecycle as LifecycleRegistry
        val before = lifecycle.observerCount
        val worker = Thread { ActivityLambda(activity, 2)() }
        worker.start()
        worker.join()
        assertEquals(before, lifecycle.observerCount)
        ShadowLooper.idleMainLooper()
        assertEquals(before + 1, lifecycle.observerCount)
    }

    @Test
    fun savedStateHandlesModelIsOneEntryUnderTheFixedKey() {
        val activity = launch()
        val model = ActivityLambda(activity, 3)()
        assertSame(model, ActivityLambda(activity, 3)())
        assertSame(model, activity.viewModelStore["androidx.lifecycle.internal.SavedStateHandlesVM"])
    }

    class OtherModel : ViewModel()

    @Test
    fun factoryRefusesAClassWithoutInitializer() {
        val factory = InitializerFactory(ModelInitializer(SavedStateHandlesVM::class.java))
        assertThrows(IllegalArgumentException::class.java) { factory.create(OtherModel::class.java, EmptyExtras) }
    }
}
