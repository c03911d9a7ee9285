/*
 * Callbacks an unlock attempt reports through: start, success, failure with a timeout flag, and
 * invalid.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

public interface OpenListener {
    /**
     * 开锁开始
     */
    void open_start();

    /**
     * 开锁成功
     */
    void open_success();

    /**
     * 开锁失败
     */
    void open_failure(boolean isTimeout);

    /**
     * 开锁无效
     */
    void open_invalid();

}
