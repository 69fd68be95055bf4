/*
 * Routes named events from posters to lifecycle-bound observers through one SharedFlow per name,
 * kept in a plain map and a sticky map. postEvent emits into both flows for the name, while
 * observeEvent collects only one, chosen by its sticky flag. Observers receive values only while
 * their owner is at least minState, and their callbacks run on the given dispatcher.
 */
package eventbus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import logging.Logger

/**
 * 基于SharedFlow的事件总线
 * eg.监听事件:observeEvent(this, "eventName"){ ... }
 * 发送事件:postEvent("eventName", value)
 * stickyEvent 会向新的观察者重放最近一次发送的事件
 */
object FlowBus {

    //空消息
    private val nullValue = Any()

    /**
     * Delayed posts run here on the main dispatcher, independent of any observer's lifecycle.
     */
    private val scope = MainScope()
    /**
     * 普通事件
     */
    private val events = HashMap<String, MutableSharedFlow<Any>>()
    /**
     * 黏性事件
     */
    private val stickyEvents = HashMap<String, MutableSharedFlow<Any>>()

    private fun <T> invokeReceived(value: Any, action: (T) -> Unit?) {
        try {
            // The cast is unchecked, so a type mismatch surfaces inside action and is logged below
            // like any other exception.
            action.invoke(value as T)
        } catch (e: Exception) {
            Logger.d(e)
        }
    }

    /**
     * 获取事件
     */
    @Synchronized
    fun getOrCreateEvent(eventName: String, sticky: Boolean): MutableSharedFlow<Any> {
        val events = if (sticky) stickyEvents else events
        // Replay 1 hands a sticky flow's last value to each new collector; one extra slot with
        // DROP_OLDEST keeps emit from suspending, so a slow collector loses older values.
        return events[eventName] ?: MutableSharedFlow<Any>(
            replay = if (sticky) 1 else 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        ).also {
            events[eventName] = it
        }
    }

    /**
     * 观察事件
     */
    fun <T> observeEvent(
        lifecycleOwner: LifecycleOwner,
        eventName: String,
        minState: Lifecycle.State,
        dispatcher: CoroutineDispatcher,
        sticky: Boolean,
        onReceived: ((T) -> Unit?)
    ) {
        Logger.verbose("observe Event:$eventName")
        // 生命周期感知协程,界面销毁时自动取消协程,达到指定状态时才会处理消息
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.lifecycle.whenStateAtLeast(minState) {
                // 自定义event事件
                getOrCreateEvent(eventName, sticky).collect {
                    // A posted null travels as the sentinel and is filtered out here, so callbacks
                    // never see it.
                    if (it != nullValue) {
                        // A child coroutine per value lets collection continue while the callback
                        // runs.
                        launch(dispatcher) {
                            //指定工作线程 线程调度协程
                            invokeReceived(it, onReceived)
                        }
                    }
                }
            }
        }
    }

    /**
     *  发送事件
     */
    fun postEvent(eventName: String, value: Any?, delay: Long) {
        Logger.verbose("post Event:$eventName , value = $value, delay = $delay")
        // Emitting into both flows reaches plain and sticky observers alike, and leaves the value
        // stored for later sticky observers.
        arrayOf(getOrCreateEvent(eventName, false), getOrCreateEvent(eventName, true)).forEach {
            scope.launch {
                //延迟发送
                delay(delay)
                //防止value为null,造成不发出数据,收集失败
                it.emit(value ?: nullValue)
            }
        }
    }
}
