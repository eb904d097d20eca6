/*
 * Stand-in for the callback interface of the Xray core binding (libv2ray), which no registry
 * serves.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String status);

    long startup();

    long shutdown();
}
