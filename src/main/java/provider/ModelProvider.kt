/*
 * Wraps one ViewModelProvider, made once from the given store, factory and extras.
 */
package provider

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras

/** Returns the model under a key in [store], made by [factory] when missing. */
class ModelProvider(store: ViewModelStore, factory: ViewModelProvider.Factory, extras: CreationExtras)
{
    private val provider = ViewModelProvider(store, factory, extras)

    /**
     * The key alone names the entry; an entry of another class is replaced by a new model.
     */
    fun <T : ViewModel> get(modelClass: Class<T>, key: String): T = provider[key, modelClass]
}
