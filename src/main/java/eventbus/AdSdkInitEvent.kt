package eventbus

/** Event key: the ad SDK finished starting; the value is true on success. */
object AdSdkInitEvent
