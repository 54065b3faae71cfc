package viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

/** Creation extras that hold nothing, for an owner without a default factory. */
val EmptyExtras: CreationExtras = CreationExtras.Empty
