/*
 * Wraps a shared engine library that is loaded lazily at most once, behind a synchronized guard.
 * Wrappers that call ensureLoaded, or that check sReady, reach a native method only after the load
 * has succeeded; otherwise they return a failure value. The reasons a load failed collect in
 * sLoadError. The outcome of the latest calculate or analyze call goes to sRuntimeError, which is
 * cleared on success. Native results that start with "ERR:" count as failures, and the text after
 * the prefix becomes the message. init must run before the first load attempt, or the fallback
 * directory is never used.
 */
package com.syvora.game;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 进程内加载 pikafish_lib 共享库，并对外包装原生引擎接口。
 * 所有入口在库未加载成功时直接返回失败值，不抛出链接错误。
 */
public final class EngineLib {

    /**
     * Read without locking by getRevision, cancelAnalysis, send, pollLine and stop, which never
     * call ensureLoaded, so they report "not loaded" until some other entry point has triggered
     * the load.
     */
    private static volatile boolean sReady;
    /**
     * Once set, no later call retries the load, even after a failure.
     */
    private static boolean sTried;
    private static String sLoadError = "";
    private static String sNativeLibDir = "";
    private static String sRuntimeError = "";

    private EngineLib() {}

    /** 传入 nativeLibraryDir，作为 System.loadLibrary 失败后的显式加载路径，
     *  只接受第一次传入的非空目录。 */
    public static void init(String nativeLibDir) {
        // Only an empty value is replaced, so a null or empty argument leaves room for a later
        // call to set the directory.
        if (sNativeLibDir.isEmpty()) {
            sNativeLibDir = nativeLibDir == null ? "" : nativeLibDir;
        }
        // The directory must be in place before this first attempt; a directory supplied after an
        // earlier load attempt is never used.
        ensureLoaded();
    }

    private static synchronized void ensureLoaded() {
        if (sTried) return;
        sTried = true;
        sReady = tryLoad("pikafish_lib");
    }

    /** 先按库名用 System.loadLibrary，失败再用绝对路径兜底。
     *  失败原因记入 sLoadError。 */
    private static boolean tryLoad(String libName) {
        // For example, "pikafish_lib" becomes "libpikafish_lib.so".
        String fileName = "lib" + libName + ".so";
        try {
            System.loadLibrary(libName);
            return true;
        } catch (Throwable t) {
            // Catching Throwable turns a link error or a security exception into a plain false
            // result instead of a crash.
            sLoadError = libName + " loadLibrary失败: " + t;
        }
        if (!sNativeLibDir.isEmpty()) {
            try {
                // Avoids a doubled slash: "dir/" and "dir" both give "dir/libpikafish_lib.so".
                String path = sNativeLibDir.endsWith("/") ? (sNativeLibDir + fileName)
                                                          : (sNativeLibDir + "/" + fileName);
                System.load(path);
                return true;
            } catch (Throwable t) {
                // Appends rather than overwrites, so both causes stay visible, joined by " | ".
                sLoadError = sLoadError + " | 显式路径加载失败: " + t;
            }
        }
        return false;
    }

    /** 最近一次加载共享库的失败原因。 */
    public static String getLoadError() {
        // Asking for the error also triggers the first load attempt if none has happened yet.
        ensureLoaded();
        return sLoadError;
    }

    /** 检测 CPU 是否支持 ARM dotprod 指令（/proc/cpuinfo 中的 asimddp）。 */
    private static boolean supportsDotprod() {
        // Any read failure, including a missing file, counts as no support. The search is a
        // substring match anywhere in the file.
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("asimddp")) {
                    reader.close();
                    return true;
                }
            }
            reader.close();
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isReady() {
        ensureLoaded();
        return sReady;
    }

    /** 启动原生引擎，返回值为 0 才算成功。 */
    public static boolean start() {
        ensureLoaded();
        if (!sReady) return false;
        try {
            // Any Throwable from the native side, including a missing symbol, is reported as
            // false.
            return nativeStart() == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 同步计算最佳着。成功返回原生结果，失败返回 null 并记录 sRuntimeError。 */
    public static String calculate(String fen, String level, int time_ms, int ponder) {
        ensureLoaded();
        if (!sReady) {
            // Copies the load failure into the runtime error so that getRuntimeError alone
            // explains why the call returned null.
            sRuntimeError = sLoadError.isEmpty() ? "引擎共享库未加载" : sLoadError;
            return null;
        }
        try {
            String result = nativeCalculate(fen, level, time_ms, ponder);
            if (result == null || result.startsWith("ERR:")) {
                // Strips the four-character "ERR:" prefix, so "ERR:bad fen" records "bad fen".
                sRuntimeError = result == null ? "原生引擎未返回结果" : result.substring(4);
                return null;
            }
            // Cleared on success so that the error always describes the latest call only.
            sRuntimeError = "";
            return result;
        } catch (Throwable t) {
            sRuntimeError = "原生直连异常: " + t;
            return null;
        }
    }

    /** 最近一次 calculate/analyze 失败的详细原因。 */
    public static String getRuntimeError() {
        return sRuntimeError;
    }

    /** 共享库自报的版本标识。 */
    public static String getRevision() {
        if (!sReady) return "共享库未加载";
        try {
            return nativeGetRevision();
        } catch (UnsatisfiedLinkError e) {
            return "旧共享库：缺少 Zstd 兼容标识";
        }
    }

    /**
     * Unlike calculate, reports failures by throwing IOException. Cancellation is checked once,
     * before the blocking native call. The request token is passed down so that cancelAnalysis,
     * called from another thread with the same token, can target this search. A load failure
     * throws without touching sRuntimeError, and only UnsatisfiedLinkError is converted; other
     * runtime exceptions propagate.
     */
    public static String analyze(PikafishCandidateParser.Request request, String nnuePath)
            throws IOException {
        ensureLoaded();
        if (!sReady) {
            throw new IOException("共享库加载失败: " + sLoadError);
        }
        if (request.cancelled) {
            throw new IOException("请求已取消");
        }
        try {
            String result = nativeAnalyze(
                request.position, nnuePath, request.movetime, request.threads, request.multiPv, request.token);
            if (result == null || result.startsWith("ERR:")) {
                sRuntimeError = result == null ? "原生直连未返回分析" : result.substring(4);
                throw new IOException(sRuntimeError);
            }
            sRuntimeError = "";
            return result;
        } catch (UnsatisfiedLinkError e) {
            throw new IOException(
                "共享库版本不匹配，缺少 nativeAnalyze 接口，请重新导出 APK", e);
        }
    }

    public static void cancelAnalysis(long token) {
        if (!sReady) return;
        try {
            // Expects the same value as the Request token passed to nativeAnalyze. A library
            // lacking this symbol makes the call a silent no-op.
            nativeCancelAnalysis(token);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /** 向原生引擎发送一行命令。 */
    public static void send(String cmd) {
        if (!sReady) return;
        try {
            // The native status code is discarded, and failures are swallowed, so callers cannot
            // tell whether the command was delivered.
            nativeSend(cmd);
        } catch (Throwable ignored) {}
    }

    /** 取下一行引擎输出；无数据或出错时返回 null。 */
    public static String pollLine(long timeoutMs) {
        if (!sReady) return null;
        try {
            return nativePollLine(timeoutMs);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 停止原生引擎。 */
    public static void stop() {
        if (!sReady) return;
        try {
            nativeStop();
        } catch (Throwable ignored) {}
    }

    /**
     * Bound by JNI naming to the library loaded above. Calling one before a successful load throws
     * UnsatisfiedLinkError, which the wrappers catch.
     */
    private static native String nativeCalculate(String fen, String level, int time_ms, int ponder);
    private static native String nativeAnalyze(
        String position, String nnuePath, int movetime, int threads, int multiPv, long token);
    private static native void nativeCancelAnalysis(long token);
    private static native int nativeStart();
    private static native String nativeGetRevision();
    private static native int nativeSend(String cmd);
    private static native String nativePollLine(long timeoutMs);
    private static native int nativeStop();
}
