/*
 * ViewModelProvider.Factory that ignores the creation extras and builds through the first
 * initializer whose class matches the request.
 */
package factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import viewmodel.ModelInitializer

/** Makes a model through the initializer given for its class. */
class InitializerFactory(vararg val initializers: ModelInitializer) : ViewModelProvider.Factory
{
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T
    {
        // Exact class match: with duplicates the first one wins, and a subclass of a listed class
        // is refused.
        val initializer = initializers.firstOrNull { it.modelClass == modelClass }
            ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        return modelClass.cast(initializer.create())
    }
}
