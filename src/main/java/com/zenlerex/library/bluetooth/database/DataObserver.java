/*
 * Receives the three change kinds that a DataObservable broadcasts for an item.
 */
package com.zenlerex.library.bluetooth.database;

public interface DataObserver<T> {
    /**
     * 设备更新
     */
    void onDataUpdated(T data);

    /**
     * 设备添加
     */
    void onDataAdded(T data);

    /**
     * 设备删除
     */
    void onDataRemoved(T data);
}
