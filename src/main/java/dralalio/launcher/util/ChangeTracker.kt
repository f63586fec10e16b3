package dralalio.launcher.util

import androidx.lifecycle.MutableLiveData

/**
 * Live value that observers follow; [add] publishes a change from any thread.
 */
open class ChangeTracker<T> : MutableLiveData<T>() {

    fun add(item: T) {
        postValue(item)
    }
}
