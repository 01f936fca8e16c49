/*
 * Subject half of a pair with DataObserver: implementations keep registered observers and pass
 * each update, addition or removal of an item to them.
 */
package com.zenlerex.library.bluetooth.database;

public interface DataObservable<T> {

    /**
     * 注册观察者
     */
    void register(DataObserver<T> observer);

    /**
     * 取消注册观察者
     */
    void unregister(DataObserver<T> observer);

    /**
     * 通知所有已注册的观察者设备更新
     */
    void notifyDataUpdated(T data);

    /**
     * 通知所有已注册的观察者新设备添加
     */
    void notifyDataAdded(T data);

    /**
     * 通知所有已注册的观察者设备删除
     */
    void notifyDataRemove(T data);
}
