/*
 * Loads the engine_spawn library on the first spawn call, at most once, and forwards the command
 * to its native spawn. A load or call failure yields null.
 */
package com.syvora.game;

/**
 * 通过 engine_spawn 原生库启动引擎进程。
 * 原生库未加载或启动失败时返回 null。
 */
public final class EngineSpawn {

    private static boolean sTriedLoad;
    private static boolean sNativeReady;

    private EngineSpawn() {}

    private static synchronized void ensureLoaded() {
        if (sTriedLoad) return;
        sTriedLoad = true;
        try {
            System.loadLibrary("engine_spawn");
            sNativeReady = true;
        } catch (Throwable t) {
            sNativeReady = false;
        }
    }

    /** 调用原生 spawn，返回原生层给出的整数数组；失败返回 null。 */
    public static int[] spawn(String cmd) {
        ensureLoaded();
        if (!sNativeReady) return null;
        try {
            return nativeSpawn(cmd);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The returned array is handed back unchanged; this class never inspects it.
     */
    private static native int[] nativeSpawn(String cmd);
}
