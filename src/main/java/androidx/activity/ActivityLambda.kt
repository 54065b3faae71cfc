/*
 * Creates one of four activity objects chosen by id: 0 reports the activity fully drawn, 1 builds
 * a FullyDrawnReporter around that same action, 2 builds the back-press dispatcher, and any other
 * id fetches the SavedStateHandlesVM from the owner's view-model store. Ids 0 to 2 cast the owner
 * to BaseActivity and throw ClassCastException for any other owner.
 */
package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

import base.BaseActivity

import factory.InitializerFactory

import provider.ModelProvider

import tasks.DispatchTask

import viewmodel.ModelInitializer

import kotlin.jvm.internal.Lambda

internal class ActivityLambda(val owner: ViewModelStoreOwner, val id: Int) : Lambda<Any>(0), () -> Any
{
    override fun invoke(): Any
    {
        when (id)
        {
            0 -> {
                (owner as BaseActivity).reportFullyDrawn()
                return Unit
            }
            1 -> {
                val activity = owner as BaseActivity
                val executor = activity.reportFullyDrawnExecutor
                @Suppress("UNCHECKED_CAST")
                val onReport = ActivityLambda(activity, 0) as () -> Unit
                return FullyDrawnReporter(executor, onReport)
            }
            2 ->
            {
                val activity = owner as BaseActivity
                // ActivityRunnable with id 1 is the fallback the dispatcher runs when no
                // registered callback handles a back press.
                val dispatcher = OnBackPressedDispatcher(ActivityRunnable(activity, 1))

                // Below API 33 nothing is registered. Off the main thread, DispatchTask 4 is
                // posted to the main looper, and the dispatcher is returned before that task runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Tiramisu and above, also register the dispatcher with the activity lifecycle.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // If not on the main thread, register on the main thread.
                        Handler(Looper.getMainLooper()).post(
                            DispatchTask(4, activity, dispatcher)
                        )
                    } else {
                        // If on the main thread, register right away.
                        activity.lifecycle.addObserver(
                            BackDispatcherObserver(dispatcher, activity)
                        )
                    }
                }
                return dispatcher
            }
            else -> {
                val factory = InitializerFactory(ModelInitializer(SavedStateHandlesVM::class.java))
                val store = owner.viewModelStore
                // Owners without a default factory get CreationExtras.Empty, so the factory
                // receives no owner-supplied extras.
                val extras = if (owner is HasDefaultViewModelProviderFactory) {
                    owner.defaultViewModelCreationExtras
                } else {
                    CreationExtras.Empty
                }
                return ModelProvider(store, factory, extras)
                    .get(SavedStateHandlesVM::class.java, "androidx.lifecycle.internal.SavedStateHandlesVM")
            }
        }
    }
}
