/*
 * Static JNI bridge to the native hev-socks5-tunnel library, which is loaded when this class first
 * initializes.
 */
package com.alrerio.vpn;

public final class HevTun2Socks {

    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    private HevTun2Socks() {
    }

    /**
     * Takes a config file path and an int file descriptor and returns a boolean result.
     */
    public static native boolean TProxyStartService(String configPath, int fd);

    public static native boolean TProxyStopService();

    public static native long[] TProxyGetStats();

    public static native boolean TProxyIsRunning();
}
