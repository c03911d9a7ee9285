/*
 * Holds a gateway host and port, both fixed at construction.
 */
package com.dalretec.miaodou.sdk.core.http;

/**
 * 网关的 TCP 连接参数
 */
public class SocketClient {
    private final String host;
    private final int port;

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
