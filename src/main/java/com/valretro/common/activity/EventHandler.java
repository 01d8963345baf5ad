/*
 * Single-method callback through which each posted event object reaches its handler.
 */
package com.valretro.common.activity;

/**
 * EventBus事件处理，在UI线程回调
 */
public interface EventHandler {
    void onEventPost(Object event);
}
