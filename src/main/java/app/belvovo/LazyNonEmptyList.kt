package app.belvovo

import app.elements.Element
import app.storage.StorageManager

class LazyNonEmptyList(
    storageManager: StorageManager,
    compute: () -> List<Element>,
) : LazyList(storageManager, compute) {
    override fun isEmpty(): Boolean = false
}
