package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

/** Calls its callbacks on the main thread once a wait ends; each setTimeOut starts the wait again. */
class TimeOut<T>(private val identifier: T?) : Runnable {
    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = ArrayList<(T?) -> Unit>()

    fun addCallback(callback: (T?) -> Unit) {
        callbacks += callback
    }

    fun setTimeOut(milliseconds: Int) {
        handler.removeCallbacks(this)
        handler.postDelayed(this, milliseconds.toLong())
    }

    override fun run() = callbacks.forEach { it(identifier) }
}
