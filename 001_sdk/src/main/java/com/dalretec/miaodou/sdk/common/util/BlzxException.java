/*
 * Checked exception that can carry a numeric status code along with its message or cause.
 */
package com.dalretec.miaodou.sdk.common.util;

public class BlzxException extends Exception {
    /**
     * Stays -1 unless one of the constructors taking statusCode is used.
     */
    private int statusCode = -1;

    public BlzxException(String msg) {
        super(msg);
    }

    public BlzxException(Exception cause) {
    	super(cause);
    }


    public BlzxException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public BlzxException(String msg, Exception cause) {
        super(msg, cause);
    }

    public BlzxException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
