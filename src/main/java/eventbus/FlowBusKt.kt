/*
 * Converts an event key to a name and forwards to FlowBus: a String is used as given, and any
 * other object yields its class's simple name.
 */
package eventbus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 *  观察事件
 *  [dispatcher] 在此调度器上允许回调业务代码,默认在主线程执行
 *  [minActiveState] event监听器, 当处于设置状态时响应事件,处于其他状态时跳过事件
 *  [sticky] true表示是粘性事件,observeEvent时会收到历史postEvent最近的事件
 */
inline fun LifecycleOwner.observeEvent(
    event: Any,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    sticky: Boolean = false,
    noinline onReceived: (Any) -> Unit
) {
    // For example, "login" stays "login", while an instance of LoginEvent maps to "LoginEvent", so
    // every instance of a class shares one event.
    val eventName = if (event is String) event else event::class.java.simpleName
    FlowBus.observeEvent(this, eventName, minActiveState, dispatcher, sticky, onReceived)
}

/**
 *  发送事件
 *  [delay] 事件延迟发额,单位毫秒,默认不延迟,立即发送
 */
inline fun postEvent(
    event: Any, value: Any? = null,
    delay: Long = 0
) {
    // The same key rule as observeEvent, so a poster and an observer match only when their keys
    // map to the same name.
    val eventName = if (event is String) event else event::class.java.simpleName
    FlowBus.postEvent(eventName, value, delay)
}
