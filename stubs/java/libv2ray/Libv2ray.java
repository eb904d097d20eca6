/*
 * Stand-in for the entry points of the Xray core binding (libv2ray), a Go library that no registry
 * serves. See CoreController for what the stand-in engine does.
 */
package libv2ray;

public final class Libv2ray {
    static volatile String assetDir = "";

    private Libv2ray() {
    }

    public static void initCoreEnv(String assetPath, String key) {
        assetDir = assetPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static String checkVersionX() {
        return "Lib v0 (stand-in core, no Xray)";
    }
}
