package com.zenlerex.library.bluetooth.database;

import java.util.List;

/**
 * 操作本地数据库的接口
 */
public interface DBImpl {

    /**
     * 写数据
     */
    <T> void set(String key, T value);

    /**
     * 读数据
     */
    <T> T get(String key);

    /**
     * 读数据并设置默认值
     */
    <T> T get(String key, T defaultObject);

    /**
     * 删除某条数据
     */
    void remove(String key);

    /**
     * 清空数据
     */
    void clear();

    /**
     * 获取全部键
     */
    List<String> allKeys();

    /**
     * 查询某条数据是否存在
     */
    boolean contains(String key);
}
