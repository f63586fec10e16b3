package dralalio.launcher.util

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.purchase.HomeAction

/**
 * Hands each sent action once to the observing activity (a single-shot LiveData).
 */
class ActionQueue {
    private val data = MutableLiveData<HomeAction?>()

    fun observe(owner: LifecycleOwner, handler: (HomeAction) -> Unit) {
        data.observe(owner) { action ->
            if (action != null) {
                data.value = null
                handler(action)
            }
        }
    }

    /** Hands [action] to the observer (the queue keeps none: a delivered action is removed). */
    fun send(action: HomeAction) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = action else data.postValue(action)
    }
}
