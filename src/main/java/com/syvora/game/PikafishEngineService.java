/*
 * Runs the native chess engine as a child process and serves move searches to bound clients over a
 * Messenger. The main-looper handler hands each MSG_CALCULATE to a new worker thread, which calls
 * analyze when a position_command is present and calculate otherwise. Both methods are
 * synchronized, so searches run one at a time and share the single process, its reader and its
 * writer. ensureEngineProcess starts the binary lazily and performs the handshake, send and
 * awaitLine carry the line protocol, and stopEngineProcess tears the process down after a failure
 * so the next request starts fresh.
 */
package com.syvora.game;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 引擎服务
 *
 * 职责：启动 Pikafish 原生可执行文件，通过 UCI 协议收发命令，
 *       搜索在 worker 线程完成；搜索结束后通过
 *       replyTo Messenger 把走法回传调用方。
 */
public final class PikafishEngineService extends Service {
    /**
     * Clients send MSG_CALCULATE and MSG_CANCEL; replies carry MSG_RESULT, or MSG_ERROR, which
     * only analyze sends.
     */
    public static final int MSG_CALCULATE = 1;
    public static final int MSG_RESULT = 2;
    public static final int MSG_CANCEL = 3;
    public static final int MSG_ERROR = 4;

    /**
     * The process and its two pipes are created together in ensureEngineProcess and cleared
     * together in stopEngineProcess; while the writer is null, send throws.
     */
    private Process engineProcess;
    private BufferedReader engineReader;
    private BufferedWriter engineWriter;
    /**
     * Holds engine output collected by awaitLine and is quoted in startup and exit errors; it is
     * reset each time a process starts.
     */
    private String startupOutput = "";
    /**
     * Set only by onDestroy, under the lock; once true, ensureEngineProcess refuses to start a
     * process.
     */
    private boolean destroyed;
    /**
     * awaitLine feeds it every line read from the engine, and it is passed to each analyze search.
     */
    private final PikafishCandidateParser.Options options = new PikafishCandidateParser.Options();
    /**
     * Holds the request of the analyze call now running, or null; it is volatile because cancel
     * and onDestroy read it on the main thread while a worker sets it.
     */
    private volatile PikafishCandidateParser.Request inFlight;
    /**
     * Lets the parser's search drive the same process: sends go through send, and read returns the
     * next line of any kind, because an empty prefix matches every line, or null on timeout; any
     * failure is rewrapped as an IOException.
     */
    private final PikafishCandidateParser.Transport transport = new PikafishCandidateParser.Transport() {
        @Override public void send(String command) throws IOException {
            try { PikafishEngineService.this.send(command); } catch (Exception e) { throw new IOException(e.getMessage(), e); }
        }

        @Override public String read(long timeoutMillis) throws IOException {
            try { return awaitLine("", timeoutMillis); } catch (Exception e) { throw new IOException(e.getMessage(), e); }
        }
    };
	
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            if (msg.what == MSG_CANCEL) { cancel(msg.getData()); return; }
            // A MSG_CALCULATE without replyTo, and any other code, goes to the default handler and
            // gets no reply.
            if (msg.what != MSG_CALCULATE || msg.replyTo == null) { super.handleMessage(msg); return; }
            // The bundle and replyTo are captured before the thread starts because the Message is
            // recycled once handleMessage returns.
            final Bundle args = msg.getData();
            final Messenger reply = msg.replyTo;
            // 搜索在独立 worker 线程跑，主线程 handler 立即返回
            new Thread(() -> { if (args.containsKey("position_command")) analyze(args, reply); else calculate(args, reply); },
                "PikafishIsolatedWorker").start();
        }
    });

    /**
     * Clients bind to get the Messenger's binder and talk to the service only through messages.
     */
    @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }

    /** 桥接协议：分析 position_command，回传 Result JSON（MSG_RESULT）或执行错误（MSG_ERROR），带回 request_id 与 token */
    private synchronized void analyze(Bundle args, Messenger reply) {
	// request_id and token are echoed in every reply, success or error, so the caller can match
	// replies to requests; absent keys read as 0.
	int id = args.getInt("request_id");
	long token = args.getLong("token");
	// Starts as MSG_RESULT and is switched to MSG_ERROR only when something throws.
	Message msg = Message.obtain(null, MSG_RESULT);
	Bundle data = new Bundle();
	try {
	    PikafishCandidateParser.Request request = new PikafishCandidateParser.Request(args.getString("position_command"),
		    args.getInt("movetime"), args.getInt("threads"), args.getInt("multipv"), id, token, false);
	    // Published before the engine starts, so a cancel that arrives during startup can already
	    // mark it.
	    inFlight = request;
	    ensureEngineProcess(args.getString("nnue", ""));
	    // The parser runs the search over transport; the reply carries its JSON and its error
	    // text.
	    PikafishCandidateParser.Result result = PikafishCandidateParser.search(transport, options, request, "service");
	    data.putString("result", result.json());
	    data.putString("error", result.error);
	} catch (Throwable throwable) {
	    // After any throwable the process state is unknown, so it is stopped and the next request
	    // starts a new one.
	    stopEngineProcess();
	    String error = "子进程不可用: " + throwable;
	    msg.what = MSG_ERROR;
	    data.putString("error", error);
	    // The parser decides from the message text whether the failure is permanent.
	    data.putBoolean("permanent_exec_failure", PikafishCandidateParser.isPermanentExecFailure(error));
	} finally {
	    // Cleared on every path, so a cancel that arrives later matches nothing.
	    inFlight = null;
	}
	data.putInt("request_id", id);
	data.putLong("token", token);
	msg.setData(data);
	try { reply.send(msg); } catch (RemoteException ignored) {}
    }

    private void cancel(Bundle args) {
	PikafishCandidateParser.Request request = inFlight;
	if (request != null && request.id == args.getInt("request_id") && request.token == args.getLong("token")) request.cancelled = true;
    }

    /** 在 worker 线程上执行完整 UCI 搜索流程并通过 replyTo 回传结果 */
    private synchronized void calculate(Bundle args, Messenger reply) {
	String fen = args.getString("fen", "");
	String nnuePath = args.getString("nnue", "");
	// Inputs are clamped: movetime to at least 100 ms (default 1000), threads to 1..2 and skill to
	// -1..20, where -1 skips the Skill Level option; for example, threads 8 becomes 2 and skill 30
	// becomes 20.
	int moveTime = Math.max(100, args.getInt("movetime", 1000));
	int threads = Math.max(1, Math.min(2, args.getInt("threads", 1)));
	int skill = Math.max(-1, Math.min(20, args.getInt("skill", 20)));
	String bestMove = null;
	String failure = "";
	String error = "";
	try {
	    ensureEngineProcess(nnuePath);
	    send("setoption name Threads value " + threads);
	    if (skill >= 0) send("setoption name Skill Level value " + skill);
	    send("setoption name UCI_LimitStrength value false");
	    // isready after the options has the engine apply them before the position is set; with no
	    // readyok within 15 s the call aborts with the collected output.
	    send("isready");
	    if (!await("readyok", 15000L)) throw new IllegalStateException("Pikafish 未响应 readyok: " + startupOutput);
	    send("position fen " + fen);
	    send("go movetime " + moveTime);
	    // Waits for the bestmove line for movetime plus 8 s, capped at 15 s: movetime 1000 waits 9
	    // s, movetime 10000 waits 15 s.
	    String line = awaitLine("bestmove", Math.min(moveTime + 8000L, 15000L));
	    // The move is the second whitespace-separated token, so "bestmove h2e2 ponder h9g7" gives
	    // h2e2; a line with only one token gives null.
	    bestMove = line == null ? null : line.trim().split("\\s+").length >= 2 ? line.trim().split("\\s+")[1] : null;
	    // A missing, empty or NONE move leaves the engine state in doubt, so the process is
	    // stopped.
	    if (bestMove == null || bestMove.isEmpty() || PikafishCandidateParser.NONE.equals(bestMove)) {
		failure = "Pikafish 子进程未返回合法着法";
		stopEngineProcess();
	    }
	} catch (Throwable throwable) {
	    error = "子进程不可用: " + throwable;
	    stopEngineProcess();
	}
	// With no usable move, the error is the caught exception text or a generic message; with a
	// move, it is failure, which is empty on that path.
	if (bestMove == null || bestMove.isEmpty() || PikafishCandidateParser.NONE.equals(bestMove)) {
	    if (error.isEmpty()) error = "Pikafish 未返回合法着法";
	} else {
	    error = failure;
	}
	Message msg = Message.obtain(null, MSG_RESULT);
	Bundle data = new Bundle();
	// The reply always has a move key, set to NONE when no move was found.
	data.putString("move", bestMove == null ? PikafishCandidateParser.NONE : bestMove);
	data.putString("error", error);
	msg.setData(data);
	try { reply.send(msg); } catch (RemoteException ignored) {}
    }

    private void ensureEngineProcess(String nnuePath) throws Exception {
	// A live process is reused with the network and options it already loaded, so nnuePath takes
	// effect only when a new process starts.
	if (engineProcess != null && engineProcess.isAlive()) return;
	// Clears the pipes of a dead process before the destroyed check, so no old reader stays
	// behind.
	stopEngineProcess();
	if (destroyed) throw new IllegalStateException("引擎服务已销毁");
	// Uses the dotprod build when the CPU reports that feature and the generic build otherwise;
	// both are looked up in the app's native library dir.
	String binaryName = supportsDotprod() ? "libpikafish_dotprod.so" : "libpikafish.so";
	File binary = new File(getApplicationInfo().nativeLibraryDir, binaryName);
	if (!binary.exists()) throw new IllegalStateException("引擎文件不存在: " + binary.getAbsolutePath());
	startupOutput = "";
	// stderr is merged into stdout, so error output also reaches the reader and startupOutput.
	ProcessBuilder pb = new ProcessBuilder(binary.getAbsolutePath()).redirectErrorStream(true);
	String libDir = getApplicationInfo().nativeLibraryDir;
	String old = pb.environment().get("LD_LIBRARY_PATH");
	// Prepends the native library dir to LD_LIBRARY_PATH so the binary can load libraries packaged
	// beside it.
	pb.environment().put("LD_LIBRARY_PATH", libDir + (old == null || old.isEmpty() ? "" : ":" + old));
	engineProcess = pb.start();
	engineReader = new BufferedReader(new InputStreamReader(engineProcess.getInputStream()), 65536);
	engineWriter = new BufferedWriter(new OutputStreamWriter(engineProcess.getOutputStream()), 4096);
	// Handshake order: uci until uciok, then EvalFile and Hash 64, then isready until readyok,
	// which waits for the network to load.
	send("uci");
	if (!await("uciok", 8000L)) throw new IllegalStateException("Pikafish 未响应 uciok: " + startupOutput);
	send("setoption name EvalFile value " + nnuePath);
	send("setoption name Hash value 64");
	send("isready");
	if (!await("readyok", 12000L)) throw new IllegalStateException("Pikafish 加载 NNUE 失败: " + startupOutput);
    }

    /**
     * True when any line of /proc/cpuinfo contains asimddp; a file that cannot be read counts as
     * false.
     */
    private boolean supportsDotprod() {
	try {
	    BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"));
	    String line;
	    while ((line = r.readLine()) != null) {
		if (line.contains("asimddp")) { r.close(); return true; }
	    }
	    r.close();
	} catch (Exception ignored) {}
	return false;
    }

    private void send(String command) throws Exception {
	if (engineWriter == null) throw new IllegalStateException("引擎输入管道未建立");
	engineWriter.write(command);
	engineWriter.newLine();
	// Flushed after each command because the engine acts on complete lines.
	engineWriter.flush();
    }

    private boolean await(String prefix, long timeout) throws Exception {
	return awaitLine(prefix, timeout) != null;
    }

    /**
     * Polls every 10 ms until the deadline and reads only while ready() reports buffered input.
     * Lines before the match are consumed, so they remain only in options and startupOutput.
     * Returns null on timeout and throws once the process has exited.
     */
    private String awaitLine(String prefix, long timeout) throws Exception {
	long deadline = System.currentTimeMillis() + timeout;
	while (System.currentTimeMillis() < deadline) {
	    if (engineProcess == null || !engineProcess.isAlive()) throw new IllegalStateException("Pikafish 已退出: " + startupOutput);
	    while (engineReader != null && engineReader.ready()) {
		String line = engineReader.readLine();
		if (line == null) break;
		options.accept(line);
		// Output is appended only while the log is shorter than 3000 characters, which keeps it
		// bounded for error messages.
		if (startupOutput.length() < 3000) startupOutput += (startupOutput.isEmpty() ? "" : "\n") + line;
		// An empty prefix matches any line.
		if (line.startsWith(prefix)) return line;
	    }
	    Thread.sleep(10);
	}
	return null;
    }

    /**
     * Asks the engine to quit and then destroys it if it is still alive; errors while sending quit
     * are ignored, and the fields are cleared even when there is no process.
     */
    private void stopEngineProcess() {
	if (engineProcess != null) {
	    try { if (engineProcess.isAlive() && engineWriter != null) send("quit"); } catch (Throwable ignored) {}
	    if (engineProcess.isAlive()) engineProcess.destroy();
	}
	engineProcess = null;
	engineReader = null;
	engineWriter = null;
    }

    @Override public void onDestroy() {
	// The search in flight is cancelled so that it ends soon; the engine is then stopped under the
	// workers' lock, and a worker that runs later starts no new one.
	PikafishCandidateParser.Request request = inFlight;
	if (request != null) request.cancelled = true;
	synchronized (this) { destroyed = true; stopEngineProcess(); }
	super.onDestroy();
    }
}
