package com.zenlerex.library.bluetooth.rxbus;

/**
 * An event posted on the RxBus that carries an enum constant and its data; it reaches the
 * subscriber methods marked with {@link RxSubscribeEnum}.
 */
public class RxEvent {
    /**
     * Read by RxBus's filter; an event with a null type never reaches a subscriber.
     */
    final Enum<?> type;
    final Object data;

    private RxEvent(Enum<?> type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * 创建枚举事件
     */
    public static RxEvent createEnumEvent(Enum<?> type, Object data) {
        return new RxEvent(type, data);
    }
}
