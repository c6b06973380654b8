/*
 * Bridges a Godot game to the Pikafish chess engine on Android. Godot calls queue analysis or move
 * requests, a single daemon worker thread takes them off a blocking queue one at a time, and the
 * finished results wait in deques until Godot polls them. Each uncancelled request first runs
 * through the in-process native library. If that throws, the request falls back to an engine
 * service in a separate process over Messenger IPC, and the worker waits on a latch that the reply
 * handler or a disconnect callback counts down. The NNUE network file is copied from the APK
 * assets before every analysis, unless a copy with the expected size and the recorded version
 * already exists.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

public class EngineBridgePlugin extends GodotPlugin {
    private static final String TAG = "EngineBridge", NNUE_ASSET_PATH = "pikafish.nnue";
    /**
     * Expected byte length of the extracted network; extractNnue treats any other length as a
     * partial or bad copy.
     */
    private static final long NNUE_SIZE = 53212941L;
    /**
     * Stored in SharedPreferences only after a successful copy; changing this value forces
     * re-extraction even when the size already matches.
     */
    private static final String NNUE_VERSION = "2026-01-31-direct-20261011";
    /**
     * Static, so tokens are unique across plugin instances; the token goes to the native cancel
     * call and to the service, so a stale reply for a reused id can be told apart.
     */
    private static final AtomicLong NEXT_TOKEN = new AtomicLong();
    /**
     * Only the worker takes from this queue; cancel_analysis removes requests the worker has not
     * taken yet.
     */
    private final BlockingQueue<PikafishCandidateParser.Request> queue = new LinkedBlockingQueue<>();
    private final Object resultLock = new Object();
    /**
     * Guarded by resultLock and keyed by caller id. An entry lives until its result is polled or a
     * cancel removes it, and any entry not yet completed makes is_busy true.
     */
    private final Map<Integer, PikafishCandidateParser.Request> requests = new HashMap<>();
    private final ArrayDeque<PikafishCandidateParser.Result> results = new ArrayDeque<>();
    /**
     * Holds results of request_move calls, kept apart so poll_analysis_result never returns them.
     */
    private final ArrayDeque<PikafishCandidateParser.Result> legacyResults = new ArrayDeque<>();
    /**
     * Guarded by ipcLock; set for each service call and counted down by a matching reply or a
     * disconnect.
     */
    private CountDownLatch engineRequestLatch;
    private Thread worker;
    /**
     * Ids for request_move start at the minimum int and count upward, skipping any id still
     * tracked.
     */
    private int legacyId = Integer.MIN_VALUE;
    private volatile String lastError = "";
    private final List<String> errorLog = new CopyOnWriteArrayList<>();
    private volatile String activeBackendName = "未启动";
    /**
     * Volatile because the worker sets it and the main thread counts it down in
     * onServiceConnected.
     */
    private volatile CountDownLatch engineBindLatch;
    /**
     * Written by main-thread callbacks and read by the worker; null means the next service call
     * must bind again.
     */
    private volatile Messenger isolatedEngine;
    /**
     * Touched only from the worker thread, except that onMainDestroy clears serviceBound. Only one
     * worker runs at a time, so these need no lock. Once serviceExecUnsupported is set it stays
     * set, and the service fallback is skipped from then on.
     */
    private boolean serviceBound, serviceExecUnsupported, isolatedPermanentFailure;
    /**
     * The request awaiting a service reply, guarded by ipcLock; replies for any other request are
     * dropped.
     */
    private PikafishCandidateParser.Request isolatedRequest;
    private volatile String isolatedError = "";
    private final Object ipcLock = new Object();
    private String isolatedJson = "";
    /**
     * These callbacks run on the main thread while the worker blocks on the latches.
     */
    private final ServiceConnection engineConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isolatedEngine = new Messenger(service);
            // Reads the field once so a latch replaced by the worker mid-callback is not touched
            // twice.
            CountDownLatch latch = engineBindLatch;
            if (latch != null) latch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the messenger so the next call rebinds, and wakes the waiting worker;
            // isolatedJson stays empty, so that call returns null.
            synchronized (ipcLock) {
                isolatedEngine = null;
                isolatedError = "独立引擎进程异常退出";
                if (engineRequestLatch != null) engineRequestLatch.countDown();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            onServiceDisconnected(name);
        }
    };
    /**
     * Replies are handled on the main looper, so they arrive even while the worker thread is
     * blocked.
     */
    private final Messenger engineReply = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what != PikafishEngineService.MSG_RESULT && message.what != PikafishEngineService.MSG_ERROR) return;
            Bundle data = message.getData();
            synchronized (ipcLock) {
                // Drops replies with missing keys or a mismatched id or token, for example a late
                // answer to a request that already timed out.
                if (isolatedRequest == null || !data.containsKey("request_id") || !data.containsKey("token")
                        || isolatedRequest.id != data.getInt("request_id") || isolatedRequest.token != data.getLong("token")) return;
                // An error reply leaves the JSON empty, which makes the worker return null for
                // this request.
                isolatedJson = message.what == PikafishEngineService.MSG_RESULT
                        ? data.getString("result", "") : "";
                isolatedError = data.getString("error", "");
                // Read by the worker after the latch fires; a true value disables the service
                // fallback for good.
                isolatedPermanentFailure = data.getBoolean("permanent_exec_failure", false);
                if (engineRequestLatch != null) engineRequestLatch.countDown();
            }
        }
    });
    public EngineBridgePlugin(Godot godot) { super(godot); }
    @Override
    public String getPluginName() { return "PikafishEngine"; }
    @Override
    public List<String> getPluginMethods() {
        // The names exposed to Godot; each one matches a public method below.
        return Arrays.asList("request_analysis", "poll_analysis_result", "cancel_analysis",
                "request_move", "poll_move_result", "is_busy", "get_last_error", "get_error_log",
                "get_app_version_name", "get_engine_backend", "is_sandbox_environment");
    }
    @Override
    public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(new SignalInfo("ai_move_ready", String.class)));
    }

    @Override
    public void onMainDestroy() {
        // The isolated service binding is released with the activity that holds it.
        Activity activity = getActivity();
        // The flag guards the unbind, because unbinding a connection that is not registered throws
        // IllegalArgumentException.
        if (serviceBound && activity != null) activity.unbindService(engineConnection);
        serviceBound = false;
        isolatedEngine = null;
    }

    @UsedByGodot public String get_last_error(){return lastError;}
    @UsedByGodot public String get_engine_backend(){return activeBackendName;}
    /**
     * Returns an empty string when no activity exists or the lookup fails.
     */
    @UsedByGodot public String get_app_version_name() {
        try {
            Activity a=getActivity(); if(a==null) return "";
            PackageInfo i=a.getPackageManager().getPackageInfo(a.getPackageName(),0);
            return i.versionName;
        } catch(Throwable e){return "";}
    }
    /**
     * Checks the APK path and native library path, then each line of this process's memory map,
     * for fixed marker substrings in any letter case; any error yields false.
     */
    @UsedByGodot public boolean is_sandbox_environment() {
        try {
            Activity a=getActivity(); if(a!=null) {
                ApplicationInfo i=a.getApplicationInfo();
                if(i!=null) {
                    String src=String.valueOf(i.sourceDir).toLowerCase(),
                            nat=String.valueOf(i.nativeLibraryDir).toLowerCase();
                    if(src.contains("taptap")||nat.contains("taptap")
                            ||src.contains("virtualapp")||nat.contains("virtualapp")) return true;
                }
            }
            BufferedReader r=new BufferedReader(new FileReader("/proc/self/maps"));
            String line; while((line=r.readLine())!=null){
                String l=line.toLowerCase();
                if(l.contains("taptap")||l.contains("va_core")||l.contains("virtualapp")){
                    r.close(); return true;
                }
            }
            r.close(); return false;
        } catch(Throwable e){return false;}
    }
    /**
     * Builds a text report of device, ABI, dotprod support, backend, build identifiers and engine
     * files, followed by up to the last 20 errors; trim drops the final newline.
     */
    @UsedByGodot public String get_error_log() {
        StringBuilder s = new StringBuilder("== 设备信息 ==\nAndroid ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\nABI: ")
                .append(Arrays.toString(Build.SUPPORTED_ABIS)).append("\n支持 dotprod 指令: ")
                .append(supportsDotprod()).append("\n当前后端: ").append(activeBackendName)
                .append("\n安装包版本: ").append(get_app_version_name())
                .append("\n原生构建标识: ").append(EngineLib.getRevision())
                .append("\n引擎文件: ").append(engineFileInfo()).append("\n");
        if (!isolatedError.isEmpty()) s.append("独立进程状态: ").append(isolatedError).append("\n");
        s.append("\n== 最近错误 ==\n");
        if (errorLog.isEmpty()) s.append("(暂无)");
        else for (String e : errorLog) s.append(e).append("\n");
        return s.toString().trim();
    }
    /**
     * Lists files starting with libpikafish in the native library directory with their sizes, plus
     * the extracted NNUE size.
     */
    private String engineFileInfo() {
        try {
            Activity a = getActivity(); if (a == null) return "activity 不可用";
            StringBuilder s = new StringBuilder();
            String nativeDir = a.getApplicationInfo().nativeLibraryDir;
            File[] files = new File(nativeDir).listFiles();
            if (files != null) for (File f : files)
                if (f.getName().startsWith("libpikafish")) s.append(f.getName()).append(" ").append(f.length()).append("B; ");
            File n = new File(a.getFilesDir(), NNUE_ASSET_PATH);
            s.append("nnue: ").append(n.exists() ? n.length() + "B" : "未提取");
            return s.toString();
        } catch (Exception e) { return "读取失败: " + e.getMessage(); }
    }
    /**
     * Keeps only the 20 newest entries, so a 21st add drops the oldest. The copy-on-write list
     * lets get_error_log iterate while the worker appends.
     */
    private void logError(String message) {
        errorLog.add(new Date().toString() + " | " + message);
        while (errorLog.size() > 20) errorLog.remove(0);
        Log.e(TAG, message);
    }

    @UsedByGodot public boolean request_analysis(String fen,int movetimeMs,int threads,int multipv,int id){
        synchronized(resultLock){return enqueue(fen,movetimeMs,threads,multipv,id,false);}
    }
    /**
     * Returns false when the id is already tracked, or when the Request constructor rejects the
     * arguments; in that case its message is kept in lastError.
     */
    private boolean enqueue(String fen,int ms,int threads,int multipv,int id,boolean legacy){
        // A duplicate is rejected even when its earlier result is only waiting to be polled.
        if(requests.containsKey(id))return false;
        try{
            PikafishCandidateParser.Request r=new PikafishCandidateParser.Request(fen,ms,threads,multipv,id,
                    NEXT_TOKEN.incrementAndGet(),legacy);
            // Called under resultLock on every enqueue; startWorker only starts a thread when none
            // is alive.
            requests.put(id,r);queue.add(r);startWorker();return true;
        }catch(IllegalArgumentException e){
            lastError=e.getMessage();return false;
        }
    }
    /**
     * Returns an empty string when nothing is ready; polling removes the entry, so the id can be
     * used again.
     */
    @UsedByGodot public String poll_analysis_result(){synchronized(resultLock){PikafishCandidateParser.Result r=results.pollFirst();if(r==null)return"";requests.remove(r.requestId);return r.json();}}
    @UsedByGodot public void cancel_analysis(int id){
        // Marks the request cancelled, asks the native library to stop that token, and drops any
        // ready results for the id.
        synchronized(resultLock){PikafishCandidateParser.Request r=requests.get(id);if(r==null)return;r.cancelled=true;
            EngineLib.cancelAnalysis(r.token);results.removeIf(x->x.requestId==id);legacyResults.removeIf(x->x.requestId==id);
            // The entry is removed at once only if it is completed or was still queued; a request
            // in progress is removed by the worker when it finishes.
            if(r.completed||queue.remove(r))requests.remove(id);}
    }
    // The third argument is accepted but not used.
    @UsedByGodot public boolean request_move(String position,int timeMs,int unused,int threads){
        synchronized(resultLock){if(busyLocked())return false;
            while(!legacyResults.isEmpty())requests.remove(legacyResults.removeFirst().requestId);
            while(requests.containsKey(legacyId))legacyId++;
            // A string already starting with "position " passes unchanged; a bare FEN "X" becomes
            // "position fen X".
            String fen=position!=null&&position.trim().startsWith("position ")?position:"position fen "+position;
            return enqueue(fen,Math.max(100,timeMs),Math.max(1,threads),1,legacyId++,true);}
    }
    /**
     * Returns only the move field of the result, or an empty string when none is ready.
     */
    @UsedByGodot public String poll_move_result(){synchronized(resultLock){PikafishCandidateParser.Result r=legacyResults.pollFirst();if(r==null)return"";requests.remove(r.requestId);return r.move;}}
    /**
     * The caller must hold resultLock.
     */
    private boolean busyLocked(){for(PikafishCandidateParser.Request r:requests.values())if(!r.completed)return true;return false;}
    @UsedByGodot public boolean is_busy(){synchronized(resultLock){return busyLocked();}}
    /**
     * Synchronized on the plugin, not resultLock; it starts a new thread if the previous worker
     * has died.
     */
    private synchronized void startWorker(){
        if(worker!=null&&worker.isAlive())return;worker=new Thread(this::workerLoop,"PikafishWorker");
        worker.setDaemon(true);worker.start();
    }
    private void workerLoop(){while(!Thread.currentThread().isInterrupted()){PikafishCandidateParser.Request r;try{r=queue.take();}catch(InterruptedException e){Thread.currentThread().interrupt();return;}
        PikafishCandidateParser.Result out;
        // A request cancelled before it starts gets a failure without touching the engine; any
        // Throwable becomes a failure result, so the loop keeps running.
        try{out=r.cancelled?PikafishCandidateParser.Result.failure(r.id,"请求已取消"):doAnalysis(r);}
        catch(Throwable t){lastError="Android Pikafish 桥接异常: "+t;logError(lastError);out=PikafishCandidateParser.Result.failure(r.id,lastError);}
        // Completion is set under resultLock so is_busy and cancel_analysis see a consistent
        // state. A cancelled request's result is discarded, and its entry is removed only if it
        // still maps to this same object.
        synchronized(resultLock){r.completed=true;if(r.cancelled)requests.remove(r.id,r);else if(r.legacy)legacyResults.addLast(out);else results.addLast(out);}
    }}
    /**
     * The IOException from extractNnue propagates to workerLoop. Any throwable from the direct
     * path triggers the service fallback, unless the request was cancelled or the service was
     * marked unsupported.
     */
    private PikafishCandidateParser.Result doAnalysis(PikafishCandidateParser.Request request)
            throws IOException {
        lastError = "";
        String nnuePath = extractNnue();
        try {
            PikafishCandidateParser.Result result =
                    calculateInProcessLibrary(request, nnuePath);
            activeBackendName = "Pikafish 进程内直连";
            lastError = result.error;
            return result;
        } catch (Throwable direct) {
            String directError = "Pikafish 直连失败: " + direct;
            logError(directError);
            if (request.cancelled) return PikafishCandidateParser.Result.failure(request.id, "请求已取消");
            if (!serviceExecUnsupported) {
                PikafishCandidateParser.Result serviceResult = calculateInIsolatedService(request, nnuePath);
                if (request.cancelled) return PikafishCandidateParser.Result.failure(request.id, "请求已取消");
                // Null covers bind failure, timeout, cancel, disconnect and error replies; a
                // result whose backend is "none" is also refused here.
                if (serviceResult != null && !"none".equals(serviceResult.backend)) {
                    activeBackendName = "Pikafish 独立进程";
                    lastError = serviceResult.error;
                    return serviceResult;
                }
            }
            // Example: "Pikafish 直连失败: X | 独立引擎计算超时" when both paths fail.
            lastError = directError + (isolatedError.isEmpty() ? "" : " | " + isolatedError);
            activeBackendName = "none";
            logError(lastError);
            return PikafishCandidateParser.Result.failure(request.id, lastError);
        }
    }

    private PikafishCandidateParser.Result calculateInProcessLibrary(
            PikafishCandidateParser.Request request, String nnuePath) throws IOException {
        // Serialize access to the native engine library.
        synchronized (EngineLib.class) {
            Activity activity = getActivity();
            if (activity == null) throw new IOException("Activity 不可用");
            // Runs on every call, with the app's native library directory.
            EngineLib.init(activity.getApplicationInfo().nativeLibraryDir);
            return PikafishCandidateParser.parseDirectOutput(EngineLib.analyze(request, nnuePath), request);
        }
    }

    /**
     * Returns null on every failure and puts the reason in isolatedError, which lets doAnalysis
     * fall back to a failure result.
     */
    private PikafishCandidateParser.Result calculateInIsolatedService(
            PikafishCandidateParser.Request request, String nnuePath) {
        Activity activity = getActivity();
        if (activity == null) {
            isolatedError = "Activity 不可用";
            return null;
        }
        try {
            // Binds only when no messenger exists; a stale binding is released first, so the same
            // connection is never bound twice.
            if (isolatedEngine == null) {
                if (serviceBound) {
                    activity.unbindService(engineConnection);
                    serviceBound = false;
                }
                engineBindLatch = new CountDownLatch(1);
                serviceBound = activity.bindService(new Intent(activity,
                        PikafishEngineService.class), engineConnection, Context.BIND_AUTO_CREATE);
                // Waits up to 5 seconds for onServiceConnected.
                if (!serviceBound || !engineBindLatch.await(5, TimeUnit.SECONDS)
                        || isolatedEngine == null) {
                    isolatedError = "独立引擎服务连接失败或超时";
                    return null;
                }
            }
            if (request.cancelled) return null;
            CountDownLatch latch = new CountDownLatch(1);
            // State is reset under ipcLock before sending, so a reply cannot arrive before the
            // request is registered.
            synchronized (ipcLock) {
                isolatedRequest = request;
                engineRequestLatch = latch;
                isolatedJson = "";
                isolatedError = "";
                isolatedPermanentFailure = false;
            }
            Bundle bundle = new Bundle();
            bundle.putString("position_command", request.position);
            bundle.putString("nnue", nnuePath);
            bundle.putInt("movetime", request.movetime);
            bundle.putInt("threads", request.threads);
            bundle.putInt("multipv", request.multiPv);
            bundle.putInt("request_id", request.id);
            bundle.putLong("token", request.token);
            Message message = Message.obtain(null, PikafishEngineService.MSG_CALCULATE);
            message.setData(bundle);
            message.replyTo = engineReply;
            isolatedEngine.send(message);
            long cancelSentAt = 0L;
            // The deadline is movetime plus 60 s in nanoseconds; for a movetime of 1000 ms that is
            // 61_000_000_000 ns from now.
            long cancelForceDeadline = System.nanoTime() + (request.movetime + 60_000L) * 1_000_000L;
            while (true) {
                // The 50 ms wait bounds how long a cancel goes unnoticed.
                if (latch.await(50L, TimeUnit.MILLISECONDS)) break;
                // Once cancelled, the service gets a fixed grace period to answer.
                if (request.cancelled && cancelSentAt == 0L) {
                    sendServiceCancel(request);
                    cancelSentAt = System.nanoTime();
                    // A cancel replaces the deadline with 60 s from the moment it is sent.
                    cancelForceDeadline = cancelSentAt + 60_000_000_000L;
                }
                if (System.nanoTime() >= cancelForceDeadline) {
                    // On timeout without an earlier cancel, one cancel is still sent before giving
                    // up.
                    if (cancelSentAt == 0L) sendServiceCancel(request);
                    isolatedError = "独立引擎计算超时";
                    return null;
                }
            }
            synchronized (ipcLock) {
                // Once the service reports a permanent exec failure, the flag sticks for the
                // plugin's lifetime.
                if (isolatedPermanentFailure) serviceExecUnsupported = true;
                if (request.cancelled || isolatedJson.isEmpty()) return null;
                PikafishCandidateParser.Result result = decodeServiceResult(isolatedJson, request);
                // A result with backend "none" is still returned, but its error is copied so
                // doAnalysis can include it in the combined message.
                if ("none".equals(result.backend)) isolatedError = result.error;
                return result;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            isolatedError = "等待引擎时被中断";
            return null;
        } catch (Throwable t) {
            isolatedError = "独立引擎 IPC 异常: " + t;
            return null;
        } finally {
            synchronized (ipcLock) {
                // Clears the state only if no newer request replaced it, so any late reply is
                // dropped by the handler.
                if (isolatedRequest == request) {
                    isolatedRequest = null;
                    engineRequestLatch = null;
                }
            }
        }
    }
    /**
     * Does nothing when the service is not connected.
     */
    private void sendServiceCancel(PikafishCandidateParser.Request request) throws RemoteException {
        Messenger service = isolatedEngine;
        if (service == null) return;
        Message cancel = Message.obtain(null, PikafishEngineService.MSG_CANCEL);
        Bundle cancelBundle = new Bundle();
        cancelBundle.putInt("request_id", request.id);
        cancelBundle.putLong("token", request.token);
        cancel.setData(cancelBundle);
        service.send(cancel);
    }

    /**
     * Any violation throws, and calculateInIsolatedService turns that into an IPC error and a null
     * result. Each candidate needs exactly one of cp or mate, depth of at least 1, and a rank from
     * 1 to multiPv, so rank 4 with multiPv 3 is rejected.
     */
    private PikafishCandidateParser.Result decodeServiceResult(String json, PikafishCandidateParser.Request request) throws Exception {
        JSONObject o = new JSONObject(json);
        if (o.getInt("request_id") != request.id) throw new IOException("服务结果 request_id 不匹配");
        String backend = o.getString("backend");
        if (!"service".equals(backend) && !"none".equals(backend)) throw new IOException("服务后端标记非法");
        String best = o.getString("move");
        if (!PikafishCandidateParser.isMove(best) && !PikafishCandidateParser.NONE.equals(best)) throw new IOException("服务着法非法");
        List<PikafishCandidateParser.Candidate> candidates = new ArrayList<>();
        JSONArray array = o.getJSONArray("candidates");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            boolean hasCp = item.has("cp"), hasMate = item.has("mate");
            if (hasCp == hasMate) throw new IOException("服务候选评分非法");
            String move = item.getString("move");
            int depth = item.getInt("depth"), rank = item.getInt("rank");
            if (!PikafishCandidateParser.isMove(move) || depth < 1 || rank < 1 || rank > request.multiPv) {
                throw new IOException("服务候选非法");
            }
            candidates.add(new PikafishCandidateParser.Candidate(move, hasCp ? "cp" : "mate",
                    item.getInt(hasCp ? "cp" : "mate"), depth, rank));
        }
        return new PikafishCandidateParser.Result(request.id, best, candidates, o.getString("error"), backend);
    }

    /**
     * Looks for the asimddp feature flag in /proc/cpuinfo; a read error yields false.
     */
    private boolean supportsDotprod(){try(BufferedReader r=new BufferedReader(new FileReader("/proc/cpuinfo"))){String l;while((l=r.readLine())!=null)if(l.contains("asimddp"))return true;}catch(IOException e){}return false;}

    /**
     * Copies into a .tmp file, syncs it, checks its size, replaces the old file and only then
     * records the version, so a copy interrupted at any step is redone on the next call.
     */
    private String extractNnue() throws IOException {
        Activity a = getActivity();
        if (a == null)
            throw new IOException("activity 上下文不可用");
        File nnue = new File(a.getFilesDir(), NNUE_ASSET_PATH);
        SharedPreferences prefs = a.getSharedPreferences("pikafish_engine", Context.MODE_PRIVATE);
        String installedVersion = prefs.getString("nnue_version", "");
        if (nnue.exists() && nnue.length() == NNUE_SIZE && NNUE_VERSION.equals(installedVersion))
            return nnue.getAbsolutePath();

        File temporary = new File(a.getFilesDir(), NNUE_ASSET_PATH + ".tmp");
        // Removes a leftover temporary file from an interrupted earlier copy.
        if (temporary.exists() && !temporary.delete())
            throw new IOException("无法清理旧 NNUE 临时文件");
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = a.getAssets().open(NNUE_ASSET_PATH);
            out = new FileOutputStream(temporary);
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            // Forces the data to disk before the rename makes the file visible under its final
            // name.
            out.getFD().sync();
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
        // A truncated copy is deleted and reported with both sizes.
        if (temporary.length() != NNUE_SIZE) {
            temporary.delete();
            throw new IOException("NNUE 大小不匹配: " + temporary.length() + " / " + NNUE_SIZE);
        }
        // The old file is deleted before the rename; if that fails, the temporary copy is removed
        // too.
        if (nnue.exists() && !nnue.delete()) {
            temporary.delete();
            throw new IOException("无法替换旧 NNUE: " + nnue.getAbsolutePath());
        }
        if (!temporary.renameTo(nnue))
            throw new IOException("NNUE 原子替换失败: " + nnue.getAbsolutePath());
        // apply writes asynchronously; the file itself is already in place by this point.
        prefs.edit().putString("nnue_version", NNUE_VERSION).apply();
        Log.i(TAG, "NNUE 已升级到 " + NNUE_VERSION + ": " + nnue.length() + " bytes");
        return nnue.getAbsolutePath();
    }
}
