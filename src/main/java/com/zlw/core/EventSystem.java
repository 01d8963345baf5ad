/*
 * Event payloads for EventBus: one carries whether the app went to the background, and the other
 * only signals that an order message arrived.
 */
package com.zlw.core;

import java.io.Serializable;

/**
 * 应用内事件 (posted on EventBus)
 */
public class EventSystem implements Serializable {

    /** 应用前后台切换 */
    public static class RunningStatusChange implements Serializable {
        public boolean isBackgroundRunning;
    }

    /** 收到订单消息 */
    public static class OrderMsg implements Serializable {
    }
}
