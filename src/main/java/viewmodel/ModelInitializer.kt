/*
 * Reflects on each call, so every create gives a new instance, and a class without an accessible
 * no-argument constructor throws.
 */
package viewmodel

import androidx.lifecycle.ViewModel

/** Makes new instances of [modelClass] through its no-argument constructor. */
class ModelInitializer(val modelClass: Class<out ViewModel>)
{
    fun create(): ViewModel = modelClass.getDeclaredConstructor().newInstance()
}
