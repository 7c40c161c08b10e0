/*
 * Runs work on the main thread or on a single background worker. syncWithMainThread blocks its
 * caller on a ThreadSync latch until the main thread has run the block and stored its value. When
 * called from the main thread, the block runs inline and the latch is already down when waited on.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

object ThreadUtils {
    class ThreadSync {
        private var latch = CountDownLatch(1)
        private var result: Any? = null

        fun startJob() {
            // Each job needs a fresh latch, since a CountDownLatch cannot be reset once it has
            // counted down.
            latch = CountDownLatch(1)
        }

        fun jobDone(result: Any?) {
            this.result = result
            latch.countDown()
        }

        fun waitForJob(): Any? {
            latch.await()
            return result
        }
    }

    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    /** Runs the block on the main thread and hands its value back to the calling thread. */
    fun <T> syncWithMainThread(block: () -> T): T {
        val sync = ThreadSync()
        runOnMainThread { sync.jobDone(block()) }
        @Suppress("UNCHECKED_CAST")
        return sync.waitForJob() as T
    }

    fun getWorker() = Worker

    /** One background thread; its tasks run in order, and a replace task waits at most once per id. */
    object Worker {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "ImgLyWorker").apply { isDaemon = true } }
        private val waiting = HashMap<String, ReplaceThreadRunnable>()

        fun addTask(task: SequencedThreadRunnable) = synchronized(waiting) {
            if (task !is ReplaceThreadRunnable) {
                executor.execute(task)
            } else if (waiting.put(task.id, task) == null) {
                // Only the first waiting task of an id schedules a run. Later tasks replace it in
                // waiting, and the run takes whichever one is there. Example: three adds of id "a"
                // before the worker reaches it run only the third, and only once.
                executor.execute { synchronized(waiting) { waiting.remove(task.id) }?.run() }
            }
        }
    }

    abstract class SequencedThreadRunnable(val id: String) : Runnable

    abstract class ReplaceThreadRunnable(id: String) : SequencedThreadRunnable(id) {
        operator fun invoke() = getWorker().addTask(this)
    }
}
