/*
 * Loads a set of ads for one ad-space request and reports the outcome to a listener on the main
 * thread. The constructor checks that the SDK is set up and the Activity is alive, then builds the
 * first Sirius decision context. run() fetches the space config, merges the response parameters
 * into that context and calls loadAds. loadAds builds one adapter runnable per code-bit config and
 * splits them into RTB, waterfall and a single assure runnable, each reporting through its own
 * LoadBridge. When each bridge has finished, tryCallback either starts the assure runnable or
 * calls callback. callback delivers the ads filled into the shared adsPool, or a failure, at most
 * once.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.tapad.group.ads.ABDirichletAd;
import com.tapsdk.tapad.group.ads.AdsPool;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityRegistry;
import com.tapsdk.tapad.group.config.AdSpaceConfig;
import com.tapsdk.tapad.group.config.ConfigHelper;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.DirichletThreadFactory;
import com.tapsdk.tapad.group.config.MediaConfig;
import com.tapsdk.tapad.group.config.MediationDynamicParamManager;
import com.tapsdk.tapad.group.config.SiriusDecisionContext;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.http.DirichletEventHelper;
import com.tapsdk.tapad.group.http.RequestInfo;
import com.tapsdk.tapad.group.http.SpaceConfigRequestCallback;
import com.tapsdk.tapad.group.http.infos.DeviceInfo;
import com.tapsdk.tapad.group.http.infos.DirichletRequest;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.group.utils.ActivityUtil;
import com.tapsdk.tapad.group.utils.ApplicationLifecycleMonitor;
import com.tapsdk.tapad.MessageFormatter;
import com.tapsdk.tapad.StackTraceFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 加载广告集合
 */
public class AdsLoadRunnable<T extends DirichletAd<T, B>, B extends ABDirichletAd<T, B>> implements Runnable {

    /**
     * Clamps the processor count into 4..16: 2 cores give 4 threads, 8 give 8, 32 give 16.
     */
    static final int MAX_RTB_THREADS      = Math.max(4, Math.min(Runtime.getRuntime().availableProcessors(), 16));
    /**
     * Clamps the processor count into 2..8: 12 cores give 8 coordinator threads.
     */
    static final int MAX_COORDINATOR_THREADS = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 8));
    /**
     * Queue bound for both shared pools. Once every thread is busy and 64 tasks are queued,
     * AbortPolicy throws RejectedExecutionException, which the submit helpers report and count as
     * a finished load.
     */
    static final int MAX_RTB_QUEUE_CAPACITY = 64;

    /**
     * Static, so the RTB tasks and coordinators of all concurrent requests compete for the same
     * threads.
     */
    private static final ThreadPoolExecutor SHARED_RTB_EXECUTOR = createRtbExecutor();
    private static final ThreadPoolExecutor SHARED_COORDINATOR_EXECUTOR = createCoordinatorExecutor();

    /**
     * Null until a config listener fills it from configHelper. loadAds is only reached once both
     * callbacks have checked that it is non-null.
     */
    AdSpaceConfig adSpaceConfig;
    ConfigHelper configHelper;
    /**
     * Starts empty and is replaced by the helper's list in onSuccess or onFail. Its order fixes
     * both the attempt ids and the order of the request info lists.
     */
    List<AdCodeBitConfig> codeBitConfigs;
    //请求信息
    RequestInfo requestInfo;

    //RTB 执行器与调度执行器
    final ThreadPoolExecutor executor;
    final ThreadPoolExecutor coordinatorExecutor;
    /**
     * Synchronized list. trackRtbTask and cancelRequestTasks also lock on the list itself, so
     * adding a future and cancelling all futures cannot interleave.
     */
    private final List<Future<?>> rtbTaskFutures;


    /**
     * Cleared when a constructor check fails, after the listener has already been told. run() then
     * does nothing.
     */
    boolean valid;

    AdsLoadRunnable<T, B>.LoadBridge rtb_loadBridge;

    /**
     * Holds every built runnable whose bidding type is neither REVEAL nor WATERFALL.
     */
    List<AdLoadRunnable<T, B>> rtb_list = new ArrayList<>();

    AdsLoadRunnable<T, B>.LoadBridge waterfall_loadBridge;

    /**
     * Created per request inside loadWaterfallAds. It stays null if the waterfall never starts,
     * which is why cancelRequestTasks checks for null.
     */
    ThreadPoolExecutor waterfall_executor;
    //瀑布流代码位，加载前排序
    List<AdLoadRunnable<T, B>> waterfall_list = new ArrayList<>();

    //兜底
    AdLoadRunnable<T, B> assureRunnable;
    /**
     * Finished at once in loadAds when there is no assure runnable, so tryCallback never waits on
     * it.
     */
    AdsLoadRunnable<T, B>.LoadBridge assureBridge;
    // Set under tryCallback's lock when the assure ad is launched, so it is launched once.
    private boolean assureStarted;

    private final IAdIpc.IAdsLoadListener<T> listener;
    private final AdType adType;
    private final DirichletAdRequest adRequest;
    private final long startTime;
    /**
     * Flips once in callback. trackRtbTask reads it to cancel late futures, and
     * trySendRequestFillEvent reads it to send the fill event only after delivery.
     */
    AtomicBoolean isCallback = new AtomicBoolean(false);
    /**
     * Lets only the first terminal outcome of this request reach experiment tracking.
     */
    private final AtomicBoolean experimentTerminalOutcomeReported = new AtomicBoolean(false);

    AtomicBoolean sendFillEvent = new AtomicBoolean(false);
    /**
     * Weak, so the request does not keep the Activity alive. Once the referent is gone, the submit
     * helpers refuse every new task.
     */
    WeakReference<Context> contextRef;
    AdsPool<T, B> adsPool;
    String requestId = "";
    /**
     * Volatile because the config listener replaces it while getLogMap reads it from loading
     * threads.
     */
    private volatile SiriusDecisionContext siriusDecisionContext = SiriusDecisionContext.empty();
    /**
     * Device-level decisions captured at construction. Each merge falls back to this snapshot when
     * the merged context is invalid.
     */
    private SiriusDecisionContext siriusDeviceSnapshot = SiriusDecisionContext.empty();
    /**
     * The device snapshot merged with the dynamic parameters. It is restored when the config
     * request fails and stands in when a merged response context is invalid.
     */
    private SiriusDecisionContext siriusPreRequestContext = SiriusDecisionContext.empty();
    /**
     * Unmodifiable copy made at construction, so later changes in the parameter manager do not
     * affect this request. Response parameters are layered over it.
     */
    private Map<String, String> siriusDeviceFallbackParams = Collections.emptyMap();
    private String originMediaId = "";
    private String originAdnDid = "";

    /**
     * Gate result for one ad network. buildNetworkGateSnapshot sets either mediaConfig with a null
     * skipReason, or a skipReason with a null mediaConfig.
     */
    public static final class NetworkGateSnapshot {
        public final MediaConfig mediaConfig;
        public final String skipReason;

        public NetworkGateSnapshot(MediaConfig mediaConfig, String skipReason) {
            this.mediaConfig = mediaConfig;
            this.skipReason = skipReason;
        }
    }

    /**
     * Cancels with interruption so running RTB adapters are asked to stop. Clearing the list under
     * its lock lets trackRtbTask cancel anything added later.
     */
    public static void cancelRequestTasks(List<Future<?>> task, ThreadPoolExecutor executor) {
        synchronized (task) {
            //终止rtb任务
            for (Future<?> future : task) {
                future.cancel(true);
            }
            task.clear();
        }

        //终止瀑布流任务
        if (executor != null) {
            // shutdownNow also drops waterfall runnables still waiting in the priority queue.
            executor.shutdownNow();
        }
    }

    /**
     * Only 200002 counts as no_fill. 200001 and -1 both map to "error".
     */
    public static String canonicalLoadResultForErrorCode(int errorCode) {
        return errorCode == 200002 ? "no_fill" : "error";
    }

    /**
     * Fixed size with core-thread timeout, so after 60 s with no work the pool holds no threads.
     */
    public static ThreadPoolExecutor createCoordinatorExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_COORDINATOR_THREADS, MAX_COORDINATOR_THREADS,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(MAX_RTB_QUEUE_CAPACITY),
                new DirichletThreadFactory("dirichlet_load_coordinator"),
                new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Same shape as the coordinator pool but sized by MAX_RTB_THREADS. Tasks come in through
     * submit, so each one yields a cancellable Future.
     */
    public static ThreadPoolExecutor createRtbExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_RTB_THREADS, MAX_RTB_THREADS,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(MAX_RTB_QUEUE_CAPACITY),
                new DirichletThreadFactory("dirichlet_rtb"),
                new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Clamped at zero, so a start value above the current reading gives a delay of 0 rather than a
     * negative one.
     */
    private static long elapsedForegroundTime(long startTimeMillis) {
        return Math.max(0L, foregroundElapsedTime() - startTimeMillis);
    }

    /**
     * Every delay in the class comes from this clock, so it shares one base with startTime and
     * with each bridge's start time.
     */
    private static long foregroundElapsedTime() {
        return ApplicationLifecycleMonitor.getInstance().getForegroundElapsedTimeMillis();
    }

    /**
     * 回调给业务方
     */
    private void callback() {
        // tryCallback can reach here several times as bridges finish on different threads. The
        // compareAndSet lets only the first caller deliver.
        if (isCallback.compareAndSet(false, true)) {
            // Stops RTB and waterfall work before the pool is read, so no adapter keeps loading
            // after the result has been sent.
            shutDownRequestTasks();

            //上报请求填充事件
            trySendRequestFillEvent();

            //判断无合理代码位的情况
            if (rtb_list.isEmpty() && waterfall_list.isEmpty() && assureRunnable == null) {
                // Reached when every code bit was skipped or failed to build. Code 200002 makes
                // the canonical result no_fill.
                onLoadFail(
                        200002,
                        MessageFormatter.format(new StringBuilder().append(TrackingManager.getInstance().getSessionId()).append(","), requestId, ", 无合理代码位")
                );
                return;
            }

            // The ads come from the shared pool, which the adapters filled during RTB, waterfall
            // or assure loading. An empty result is reported as no fill.
            List<T> ads = adsPool.pollAdsFromLua(requestInfo, adSpaceConfig, codeBitConfigs);
            if (!ads.isEmpty()) {
                onLoadSuccess(ads);
            } else {
                onLoadFail(
                        200002,
                        MessageFormatter.format(new StringBuilder().append(TrackingManager.getInstance().getSessionId()).append(","), requestId, ", 无填充广告")
                );
            }
        }
    }

    private void initAdsRunnable() {
        Context context = this.contextRef.get();
        // If the Activity was collected, nothing is built. loadAds then finds all lists empty,
        // finishes all three bridges and callback reports 200002.
        if (context == null) return;
        // One capability snapshot covers the whole loop, so every code bit of a network sees the
        // same state.
        AdNetworkCapabilityRegistry.Snapshot capabilitySnapshot =
                AdNetworkCapabilityRegistry.getInstance().snapshot();
        // Per-network gate cache: three code bits on one network cause a single
        // buildNetworkGateSnapshot call.
        EnumMap<AdNetworkType, NetworkGateSnapshot> networkGateSnapshots =
                new EnumMap<>(AdNetworkType.class);
        // Incremented for every config, skipped ones included, so an id matches the position in
        // codeBitConfigs: the third config gets 3 even if the second was skipped.
        long attemptId = 1L;
        for (AdCodeBitConfig config : codeBitConfigs) {
            long currentAttemptId = attemptId++;
            AdNetworkType adnKey = config.getAdNetworkType();
            String packageName = configHelper.getAdNetworkPackageMap().get(adnKey);
            // Adapter class name is package + ".Tap" + network name + ad type name +
            // "LoadRunnable". A network missing from the package map yields a name starting with
            // "null", which Class.forName cannot load, so it is skipped as AD_TYPE_UNSUPPORTED.
            String clsName = packageName + ".Tap" + adnKey.getName() + adType.getName() + "LoadRunnable";

            Map<String, Object> logMap = new HashMap<>();
            logMap.put("ad_type", config.getAdType().getName());
            logMap.put("ad_request_id", requestId);
            logMap.put("ad_space_id", adRequest.spaceId);
            logMap.put("ad_codebit_id", config.getNetworkSpaceId());
            logMap.put("ad_network_type", adnKey.getValue());
            logMap.put("price", config.getAfterRebatePrice());
            logMap.put("bidding_type", config.getBiddingType().name());
            logMap.put("ad_space_type", adType.name());
            logMap.put("attempt_id", currentAttemptId);
            // Reads requestInfo, so initRequestInfo must already have run, as it does in loadAds.
            requestInfo.addSiriusTelemetryFields(logMap);

            NetworkGateSnapshot gateSnapshot = networkGateSnapshots.get(adnKey);
            if (gateSnapshot == null) {
                gateSnapshot = buildNetworkGateSnapshot(adnKey, capabilitySnapshot);
                networkGateSnapshots.put(adnKey, gateSnapshot);
            }
            // A skipped code bit is reported and joins no list, so it never counts toward any
            // bridge's loadSize.
            String skipReason = gateSnapshot.skipReason;
            if (skipReason != null) {
                reportCodebitSkipped(logMap, skipReason);
                continue;
            }

            // Binds the media config only after the gate passes, so skipped configs stay unbound.
            config.bindMediaConfig(gateSnapshot.mediaConfig);

            try {
                Class<?> cls = Class.forName(clsName);
                // Needs a public no-arg constructor. Instantiation or access errors land in the
                // generic Exception branch as a BUILD_FAIL event with code 3006.
                Object obj = cls.newInstance();
                if (!(obj instanceof AdLoadRunnable)) {
                    // build-gate: AD_TYPE_UNSUPPORTED — Adapter 类存在但类型不匹配
                    reportCodebitSkipped(logMap, "AD_TYPE_UNSUPPORTED");
                    continue;
                }
                AdLoadRunnable<T, B> loadRunnable = (AdLoadRunnable<T, B>) obj;
                // If several configs are REVEAL, each one is initialised but the last one built
                // becomes the assure runnable.
                if (config.getBiddingType() == BiddingType.REVEAL) {
                    this.assureRunnable = loadRunnable;
                    loadRunnable.init(context, config, assureBridge, adsPool, adRequest, requestInfo, currentAttemptId);
                } else if (config.getBiddingType() == BiddingType.WATERFALL) {
                    loadRunnable.init(context, config, waterfall_loadBridge, adsPool, adRequest, requestInfo, currentAttemptId);
                    waterfall_list.add(loadRunnable);
                } else {
                    // Any other bidding type is treated as RTB and shares rtb_loadBridge.
                    loadRunnable.init(context, config, rtb_loadBridge, adsPool, adRequest, requestInfo, currentAttemptId);
                    rtb_list.add(loadRunnable);
                }
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_CODEBIT_BUILD_SUCCESS, logMap);
            } catch (ClassNotFoundException e) {
                // build-gate: AD_TYPE_UNSUPPORTED — Adapter 类不存在
                reportCodebitSkipped(logMap, "AD_TYPE_UNSUPPORTED");
            } catch (Exception e) {
                // A failed build is logged as BUILD_FAIL rather than skipped. The code bit still
                // joins no list.
                e.printStackTrace();
                logMap.put("error_code", 3006);
                logMap.put("error_msg", e.getMessage());
                logMap.put("error_stack_trace", StackTraceFormatter.format(e));
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_CODEBIT_BUILD_FAIL, logMap);
            } catch (LinkageError e) {
                // build-gate: ADAPTER_NOT_INTEGRATED — Adapter 依赖未集成
                adnKey.toString();
                e.toString();
                // LinkageError is not an Exception, so errors such as NoClassDefFoundError from a
                // missing adapter dependency reach this branch.
                reportCodebitSkipped(logMap, "ADAPTER_NOT_INTEGRATED");
            }
        }
    }

    /**
     * Checks media config, then capability, then network initialisation, and returns the first
     * failing reason. For example, a network that has a media config but reports as unavailable
     * gets ADAPTER_NOT_INTEGRATED.
     */
    private NetworkGateSnapshot buildNetworkGateSnapshot(AdNetworkType adNetworkType,
                                                         AdNetworkCapabilityRegistry.Snapshot capabilitySnapshot) {
        MediaConfig mediaConfig = configHelper.getMediaConfig(adNetworkType);
        if (mediaConfig == null) {
            return new NetworkGateSnapshot(null, "MEDIA_CONFIG_MISSING");
        }

        AdNetworkCapabilityDetector.Capability capability = capabilitySnapshot.get(adNetworkType);
        if (capability == null || !capability.isAvailable()) {
            return new NetworkGateSnapshot(null, "ADAPTER_NOT_INTEGRATED");
        }
        if (!configHelper.isAdNetworkInitialized(adNetworkType)) {
            return new NetworkGateSnapshot(null, "INIT_FAILED");
        }
        return new NetworkGateSnapshot(mediaConfig, null);
    }

    private void reportCodebitSkipped(Map<String, Object> logMap, String skipReason) {
        logMap.put("skip_reason", skipReason);
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_CODEBIT_SKIPPED, logMap);
    }

    /**
     * Adds the error and task details to the caller's log map. Coordinator runnables carry only
     * the label and index, while adapter runnables also add network, code bit, bidding type and
     * attempt id.
     */
    private void reportRejectedTask(Map<String, Object> logMap, Runnable task,
                                    String taskLabel, int index, RejectedExecutionException e) {
        e.printStackTrace();
        logMap.put("error_code", -1);
        logMap.put("error_msg", e.getMessage());
        logMap.put("error_stack_trace", StackTraceFormatter.format(e));
        logMap.put("extra", taskLabel);
        logMap.put("offset", index);
        try {
            // Any exception while reading adapter details is swallowed, so the rejection event
            // itself is always sent.
            if (task instanceof AdLoadRunnable) {
                @SuppressWarnings("unchecked")
                AdLoadRunnable<T, B> loadRunnable = (AdLoadRunnable<T, B>) task;
                logMap.put("ad_network_type", loadRunnable.getAdNetworkType());
                logMap.put("ad_codebit_id", loadRunnable.getConfig().getNetworkSpaceId());
                logMap.put("bidding_type", loadRunnable.getConfig().getBiddingType().name());
                logMap.put("attempt_id", loadRunnable.getAttemptId());
            }
        } catch (Exception ignored) {
        }
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_REJECT, logMap);
    }

    /**
     * Passes an empty id, so the main constructor generates one.
     */
    public AdsLoadRunnable(Context context, AdType type, DirichletAdRequest adRequest,
                           IAdIpc.IAdsLoadListener<T> listener, AdsPool<T, B> adsPool) {
        this(context, type, adRequest, listener, adsPool, "");
    }
    /**
     * @param mediaRequestId 请求 id；为空时由 DirichletRequest.createRequestId 生成
     */
    public AdsLoadRunnable(Context context, AdType adType,
                           DirichletAdRequest adRequest, IAdIpc.IAdsLoadListener<T> listener,
                           AdsPool<T, B> adsPool, String mediaRequestId) {
        // The request id, start time and request fields are set before the checks below because
        // onLoadFail builds its log map from them.
        this.configHelper = DirichletSdkImpl.getInstance().configHelper;
        this.codeBitConfigs = new ArrayList<>();
        this.rtbTaskFutures = Collections.synchronizedList(new ArrayList<Future<?>>());
        this.valid = true;
        this.rtb_loadBridge = new LoadBridge(BiddingType.RTB);
        this.waterfall_loadBridge = new LoadBridge(BiddingType.WATERFALL);
        this.assureBridge = new LoadBridge(BiddingType.REVEAL);
        this.executor = SHARED_RTB_EXECUTOR;
        this.coordinatorExecutor = SHARED_COORDINATOR_EXECUTOR;
        this.listener = listener;
        this.adType = adType;
        this.adRequest = adRequest;
        this.originMediaId = String.valueOf(DirichletSdkImpl.getInstance().mMediaId);
        // 优先使用传入的 requestId，为空时自动生成
        this.requestId = !TextUtils.isEmpty(mediaRequestId) ? mediaRequestId
                : DirichletRequest.createRequestId(DirichletSdkImpl.getInstance().mMediaId, adRequest.spaceId + "");
        this.startTime = foregroundElapsedTime();

        // Each failed check posts onLoadFail to the listener and clears valid. The instance is
        // then left with no contextRef or pool, and run() skips all work.
        if (this.configHelper == null || this.configHelper.config == null) {
            onLoadFail(
                    -1,
                    "请初始化 sdk"
            );
            this.valid = false;
            return;
        }

        if (!(context instanceof Activity)) {
            onLoadFail(-1, "context 必须是 Activity");
            this.valid = false;
            return;
        }
        // An Activity that is finishing or destroyed fails here, before any network work starts.
        if (ActivityUtil.isActivityNotAlive((Activity) context)) {
            onLoadFail(-1, "activity已被销毁");
            this.valid = false;
            return;
        }

        // Static field, so the mina id of the most recently constructed request is the one that
        // remains.
        DirichletSdkImpl.minaId = adRequest.minaId;

        this.contextRef = new WeakReference<>(context);
        this.adsPool = adsPool;

        // Any failure leaves the id empty, and getLogMap then omits adn_did.
        try {
            this.originAdnDid = DeviceInfo.newInstance().getAdnDid();
        } catch (Throwable ignore) {
            this.originAdnDid = "";
        }
        this.siriusDeviceSnapshot = TrackingManager.getInstance().snapshotSiriusDeviceDecisions();
        this.siriusDeviceFallbackParams = Collections.unmodifiableMap(
                new LinkedHashMap<>(MediationDynamicParamManager.getInstance().getAllParams())
        );
        // Merges the dynamic parameters over the device snapshot. If the result is invalid, the
        // device snapshot alone becomes the pre-request context.
        this.siriusPreRequestContext = siriusDeviceSnapshot.merge(
                SiriusDecisionContext.fromParams(
                        new LinkedHashMap<>(siriusDeviceFallbackParams)
                )
        );
        if (!siriusPreRequestContext.isValid()) {
            siriusPreRequestContext = siriusDeviceSnapshot;
        }
        this.siriusDecisionContext = siriusPreRequestContext;
        // 请求配置前先以当前 requestId 注册设备级与动态参数合并后的 context
        TrackingManager.getInstance().registerSiriusDecisions(this.requestId, this.siriusDecisionContext);

        long mediaId = DirichletSdkImpl.getInstance().mMediaId;
        // The DIRICHLET_AD_LOAD event carries the accepted express view width and height on top of
        // the common fields.
        Map<String, Object> logMap = getLogMap();
        logMap.put("width", adRequest.expressViewAcceptedWidth);
        logMap.put("height", adRequest.expressViewAcceptedHeight);
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_LOAD, logMap);
    }

    /**
     * Builds a fresh map on each call and omits empty ids. The origin fields come from the current
     * decision context, so events sent before and after the config response can differ.
     */
    private Map<String, Object> getLogMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("ad_space_type", this.adType.getName());
        if (!TextUtils.isEmpty(this.requestId)) {
            map.put("ad_request_id", this.requestId);
        }
        map.put("ad_space_id", adRequest.spaceId);
        if (!TextUtils.isEmpty(this.originMediaId)) {
            map.put("media_id", this.originMediaId);
        }
        if (!TextUtils.isEmpty(this.originAdnDid)) {
            map.put("adn_did", this.originAdnDid);
        }
        // Reads the volatile context once per map, so every field in one map comes from the same
        // context.
        siriusDecisionContext.addOriginTelemetryFields(map);
        return map;
    }

    /**
     * Fills parallel lists of code-bit ids and network types in config order. It requires a
     * non-null adSpaceConfig, which both callers check first.
     */
    private void initRequestInfo() {
        List<String> codeIdList = new ArrayList<>();
        List<AdNetworkType> typeList = new ArrayList<>();
        for (AdCodeBitConfig config : codeBitConfigs) {
            codeIdList.add(config.getNetworkSpaceId());
            typeList.add(config.getAdNetworkType());
        }
        // originMediaId is String.valueOf of a long, so the parse returns the same number.
        requestInfo = new RequestInfo.Builder()
                .withMediaId(Long.parseLong(originMediaId))
                .withAdnDid(originAdnDid)
                .withSpaceId(this.adSpaceConfig.getSpaceId())
                .withRequestId(requestId)  // 从构造时生成的 id 透传
                .withGroupId(this.adSpaceConfig.getGroupId())
                .withCodeIdList(codeIdList)
                .withTypeList(typeList)
                .withAdType(adType)
                .withSiriusDecisionContext(siriusDecisionContext)
                .build();
    }

    /**
     * 请求代码位配置成功，开始请求广告
     */
    private void loadAds() {
        this.adSpaceConfig.getSpaceId();

        // Request info must exist first, because both the skip telemetry and each adapter's init
        // use it.
        initRequestInfo();
        initAdsRunnable();

        // Orders the waterfall by AdLoadRunnable's own ordering. Submission and
        // tryFinishWaterfall's scan for the first incomplete code bit both follow this order.
        Collections.sort(waterfall_list);

        //无对应代码位的流程直接结束
        if (rtb_list.isEmpty()) {
            // Each empty group finishes at once. Every setFinish calls tryCallback, which only
            // delivers once all three groups have finished.
            rtb_loadBridge.setFinish();
        }
        if (waterfall_list.isEmpty()) {
            waterfall_loadBridge.setFinish();
        }
        if (assureRunnable == null) {
            assureBridge.setFinish();
        }
        // With all groups empty, the third setFinish above has already called back with 200002, so
        // nothing is left to start.
        if (rtb_list.isEmpty() && waterfall_list.isEmpty() && assureRunnable == null) {
            return;
        }
        rtb_list.size();
        waterfall_list.size();

        //开启RTB请求，被拒绝时结束RTB
        if (!rtb_list.isEmpty() && executeExecutorTaskAndHandleRejection(coordinatorExecutor, new Runnable() {
            @Override
            public void run() {
                loadRTBAds();
            }
        }, "加载实时竞价广告", 0)) {
            // The helper returns true when the coordinator task did not start. RTB is then
            // finished without start(), so startTime stays 0 and no RTB_COMPLETE event is sent.
            rtb_loadBridge.setFinish();
        }

        // Waterfall loading runs on its own coordinator thread, in parallel with RTB.
        if (!waterfall_list.isEmpty() && executeExecutorTaskAndHandleRejection(coordinatorExecutor, new Runnable() {
            @Override
            public void run() {
                loadWaterfallAds();
            }
        }, "加载瀑布流广告", 0)) {
            // Same rule as for RTB: a rejected coordinator task finishes the waterfall group
            // without a start event.
            waterfall_loadBridge.setFinish();
        }
    }

    /**
     * Runs on a coordinator thread and blocks it until RTB finishes or the RTB timeout passes.
     */
    private void loadRTBAds() {
        // Sets loadSize to the number of RTB runnables before anything is submitted, so each later
        // loadEnd counts down from that total.
        rtb_loadBridge.start();

        for (int i = 0; i < rtb_list.size(); i++) {
            AdLoadRunnable<T, B> adLoadRunnable = rtb_list.get(i);
            Future<?> future = submitRtbTaskAndHandleRejection(adLoadRunnable, i);
            if (future == null) {
                // A rejected task will never call loadEnd, so its slot is removed here. For
                // example, with 3 runnables and 1 rejected, loadSize drops to 2 and the two
                // remaining loadEnd calls reach zero.
                if (rtb_loadBridge.loadSize.decrementAndGet() == 0) {
                    rtb_loadBridge.setFinish();
                }
            } else {
                trackRtbTask(future);
            }
        }
        // A non-positive timeout is clamped to 0 in awaitFinish, which then only checks the latch.
        long rtbTimeout = adSpaceConfig.getRtbTimeout();
        try {
            if (!rtb_loadBridge.awaitFinish(rtbTimeout)) {
                adSpaceConfig.getRtbTimeout();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag after finishing RTB, so callers on this thread still see
            // the interruption.
            rtb_loadBridge.setFinish();
            Thread.currentThread().interrupt();
        } finally {
            // Always finishes RTB, so a timeout ends the group even while adapters are still
            // loading. setFinish is idempotent, so their later loadEnd calls do not finish it
            // again.
            rtb_loadBridge.setFinish();
        }
    }

    private void loadWaterfallAds() {
        waterfall_loadBridge.start();

        // Core and maximum size are both the concurrent count. A count of 0 makes the
        // ThreadPoolExecutor constructor throw. With a count of 2 and 5 code bits, the first two
        // start threads directly and the other three wait in the priority queue, ordered by the
        // runnables' own comparison.
        waterfall_executor = new ThreadPoolExecutor(adSpaceConfig.getConcurrentCount(), adSpaceConfig.getConcurrentCount(),
                60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                new DirichletThreadFactory("dirichlet_waterfall"), new ThreadPoolExecutor.AbortPolicy());
        for (int i = 0; i < waterfall_list.size(); i++) {
            AdLoadRunnable<T, B> runnable = waterfall_list.get(i);
            if (executeExecutorTaskAndHandleRejection(waterfall_executor, runnable, "2", i)) {
                if (waterfall_loadBridge.loadSize.decrementAndGet() == 0) {
                    waterfall_loadBridge.setFinish();
                }
            }
        }
        // shutdown lets queued waterfall tasks run but accepts no new ones. Termination therefore
        // means every submitted task has ended.
        waterfall_executor.shutdown();
        // The loop waits on the pool within the waterfall timeout. It stops once the budget is
        // used, the bridge has finished, or a wait times out.
        long remainTimeout = adSpaceConfig.getWaterfallTimeout();
        long startAt = System.currentTimeMillis();
        boolean interrupted = false;
        try {
            while (remainTimeout > 0 && !waterfall_loadBridge.isFinish.get()) {
                boolean isCompleted;
                try {
                    // An interrupt is recorded and the wait is retried. The flag is restored in
                    // the finally block.
                    isCompleted = waterfall_executor.awaitTermination(remainTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // 记录中断并继续等待，结束后恢复中断状态
                    interrupted = true;
                    continue;
                }
                if (!isCompleted) {
                    adSpaceConfig.getWaterfallTimeout();
                    break;
                }
                long nowAt = System.currentTimeMillis();
                // Takes the time spent from the remaining budget. For example, 3000 ms with 1200
                // ms spent leaves 1800 ms.
                remainTimeout -= (nowAt - startAt);
                startAt = nowAt;
            }
        } finally {
            // Always finishes the waterfall group, so tryCallback can proceed even if some
            // runnables are still running.
            waterfall_loadBridge.setFinish();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 主线程回调 加载广告失败
     *
     * @param errorCode 失败码
     * @param reason    失败原因
     */
    private void onLoadFail(final int errorCode, final String reason) {
        // The experiment outcome is reported before the status event, and the listener call is
        // posted to the main looper. The caller may run on any thread.
        Map<String, Object> logMap = getLogMap();
        logMap.put("error_code", errorCode);
        logMap.put("error_msg", reason);
        logMap.put("delay", elapsedForegroundTime(startTime));
        reportTerminalExperimentOutcome(
                canonicalLoadResultForErrorCode(errorCode),
                errorCode,
                logMap
        );
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_ON_LOAD_FAIL, logMap);
        // The listener always runs on the main thread, after the events have been sent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadFail(errorCode, reason);
            }
        });
    }

    /**
     * 主线程回调 加载广告成功
     */
    private void onLoadSuccess(final List<T> ads) {
        // Reports "filled" with no error code. The delay is measured from the constructor's start
        // time on the foreground clock.
        Map<String, Object> logMap = getLogMap();
        logMap.put("delay", elapsedForegroundTime(startTime));
        reportTerminalExperimentOutcome("filled", null, logMap);
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_ON_LOAD_SUCCESS, logMap);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadSuccess(ads);
            }
        });
    }

    /**
     * Works on a copy of the caller's map, so "result" and "load_latency_ms" do not leak into the
     * status event that is sent afterwards.
     */
    private void reportTerminalExperimentOutcome(String result, Integer errorCode, Map<String, Object> sourceLogMap) {
        if (!experimentTerminalOutcomeReported.compareAndSet(false, true)) {
            return;
        }
        // With no source map, builds a fresh common map instead of copying one.
        Map<String, Object> logMap = sourceLogMap == null
                ? getLogMap()
                : new HashMap<>(sourceLogMap);
        logMap.put("result", result);
        logMap.put("load_latency_ms", elapsedForegroundTime(startTime));
        if (errorCode != null) {
            logMap.put("error_code", errorCode);
        }
        TrackingManager.getInstance().reportExperimentOutcome("load_result", logMap);
    }

    /**
     * Returns true when the task did not start, either because the Activity is gone or because the
     * executor rejected it. Callers then finish the bridge or take one from loadSize.
     */
    private boolean executeExecutorTaskAndHandleRejection(ThreadPoolExecutor taskExecutor, Runnable task,
                                                          String taskLabel, int index) {
        Map<String, Object> logMap = getLogMap();
        // Once the Activity has been collected, no new task is started. The refusal is logged as a
        // load reject.
        if (contextRef.get() == null) {
            logMap.put("error_code", -1);
            logMap.put("error_msg", "context 已被回收，无法继续加载广告");
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_REJECT, logMap);
            return true;
        }

        try {
            taskExecutor.execute(task);
            return false;
        } catch (RejectedExecutionException e) {
            reportRejectedTask(logMap, task, taskLabel, index, e);
            return true;
        }
    }

    /**
     * Works like the execute helper but uses submit on the shared RTB pool and returns the Future,
     * with null meaning the task did not start.
     */
    private Future<?> submitRtbTaskAndHandleRejection(Runnable task, int index) {
        Map<String, Object> logMap = getLogMap();
        if (contextRef.get() == null) {
            logMap.put("error_code", -1);
            logMap.put("error_msg", "context 已被回收，无法继续加载广告");
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_REJECT, logMap);
            return null;
        }

        try {
            return executor.submit(task);
        } catch (RejectedExecutionException e) {
            reportRejectedTask(logMap, task, "1", index, e);
            return null;
        }
    }

    /**
     * If callback has already run, its cancel pass may be over, so the future is cancelled here
     * instead. callback sets isCallback before it cancels, so each future is either cancelled by
     * that pass or caught by this check.
     */
    private void trackRtbTask(Future<?> future) {
        synchronized (rtbTaskFutures) {
            if (isCallback.get()) {
                future.cancel(true);
                return;
            }
            rtbTaskFutures.add(future);
        }
    }

    /**
     * The waterfall executor is null if the waterfall never started, and cancelRequestTasks checks
     * for that.
     */
    private void shutDownRequestTasks() {
        cancelRequestTasks(rtbTaskFutures, waterfall_executor);
    }

    /**
     * Synchronized, because bridges finish on different threads and the choice to start the assure
     * runnable must be made once.
     */
    private synchronized void tryCallback() {
        // Nothing happens until RTB and waterfall have both finished.
        if (rtb_loadBridge.isFinish.get() && waterfall_loadBridge.isFinish.get()) {
            if (assureBridge.isFinish.get()) {
                callback();
                return;
            }

            //池中无广告时启动兜底广告
            if (adsPool.isEmpty() && assureRunnable != null) {
                // Already running: its bridge's setFinish will call back here.
                if (assureStarted) return;
                // Marked under the lock, so only one assure runnable starts. Its loadEnd then
                // finishes assureBridge, and that call re-enters here and reaches callback.
                assureStarted = true;
                assureBridge.start();

                // Runs on its own thread outside both pools, so queue limits cannot reject it.
                new Thread(assureRunnable).start();
            } else {
                // Reached when the pool already holds ads or there is no assure runnable. The
                // result is delivered without waiting for the assure group.
                callback();
            }
        }
    }

    @Override
    public void run() {
        // An instance that failed its constructor checks has already told the listener, so no
        // config request is made.
        if (this.valid) {
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST, getLogMap());
            configHelper.requestSpaceConfig(Collections.singletonList(adRequest.spaceId), adRequest.minaId, requestId, new SpaceConfigRequestCallback.SpaceConfigListener() {

                // Set when the listener is created, just before the request goes out, so the
                // config delays measure only the config round trip.
                private final long requestStartTime = foregroundElapsedTime();

                @Override
                public void onSuccess(DirichletSdk.SpaceConfigResponse configResponse) {
                    // A response without dynamic parameters behaves like an empty map.
                    Map<String, String> responseSiriusParams = configResponse.hasSdkDynamicParams()
                            ? configResponse.getSdkDynamicParams().getParamsMap() : Collections.emptyMap();
                    Map<String, String> responseMediationParams = new LinkedHashMap<>(responseSiriusParams);
                    Map<String, String> mediationParamSnapshot = new LinkedHashMap<>(siriusDeviceFallbackParams);
                    // Response values override fallback values for the same key: fallback
                    // {a:1,b:2} with response {b:3} gives {a:1,b:3}.
                    mediationParamSnapshot.putAll(responseMediationParams);
                    Map<String, String> responseSiriusContextParams = new HashMap<>(responseMediationParams);
                    // 响应参数中任一 JSON 值含 _sirius 即视为请求级配置
                    boolean siriusResponseProvided = false;
                    // Only values starting with "{" are checked. A value is request-scoped if it
                    // parses as JSON with a top-level _sirius key, or, when parsing fails, if the
                    // text contains the quoted key.
                    if (!responseSiriusContextParams.isEmpty()) {
                        for (Map.Entry<String, String> entry : responseSiriusContextParams.entrySet()) {
                            String value = entry.getValue();
                            if (value != null) {
                                String trimmed = value.trim();
                                if (trimmed.startsWith("{")) {
                                    try {
                                        JSONObject obj = new JSONObject(trimmed);
                                        if (obj.has("_sirius")) {
                                            siriusResponseProvided = true;
                                            break;
                                        }
                                    } catch (Exception ignored) {
                                        if (trimmed.contains("\"_sirius\"")) {
                                            siriusResponseProvided = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A response also counts as request-scoped when the config helper marks this
                    // space's config that way.
                    boolean requestScopedResponse = siriusResponseProvided
                            || configHelper.isRequestScopedSpaceConfig(adRequest.spaceId);
                    SiriusDecisionContext mediationContext =
                            SiriusDecisionContext.fromParams(mediationParamSnapshot);
                    SiriusDecisionContext responseContext =
                            SiriusDecisionContext.fromParams(responseSiriusContextParams);
                    String siriusContextDropReason = "";
                    // The drop reason is added to the SPACE_CONFIG_REQUEST_SUCCESS event.
                    if (!mediationContext.isValid()) {
                        // 合并后的 context 不合法时退回请求前的 context
                        mediationContext = siriusPreRequestContext;
                        siriusContextDropReason = "invalid_or_oversized_response_context";
                    }
                    if (!responseContext.isValid()) {
                        // 响应 context 不合法时放弃
                        responseContext = SiriusDecisionContext.empty();
                    }

                    // 缓存服务端下发的 adnDid
                    SdkCommon.AdnDevice adnDevice = configResponse.getAdnDevice();
                    // Caches the server's adn id only when it is non-empty. This request keeps the
                    // originAdnDid it read at construction.
                    if (adnDevice != null && !TextUtils.isEmpty(adnDevice.getAdnDid())) {
                        DeviceInfo.newInstance().cachedAdnDid(adnDevice.getAdnDid());
                    }

                    boolean isValid = false;
                    // Compares the requested space id with each returned config as strings.
                    for (DirichletSdk.AdSpaceBitConfig config : configResponse.getConfigListList()) {
                        if (String.valueOf(adRequest.spaceId).equals(config.getSpaceId())) {
                            isValid = true;
                            break;
                        }
                    }
                    // A request-scoped response without this space's config fails with 200001
                    // rather than using config kept from an earlier request. A response that is
                    // not request-scoped falls through to whatever config the helper already
                    // holds.
                    if (!isValid && (responseContext.isRequestScoped() || requestScopedResponse)) {
                        onLoadFail(
                                200001,
                                TrackingManager.getInstance().getSessionId()+","+ requestId + ", request-scoped experiment response has no current space config"
                        );
                        return;
                    }

                    // The device snapshot is merged again, this time with the response-based
                    // mediation context.
                    siriusDecisionContext = siriusDeviceSnapshot.merge(mediationContext);
                    if (!siriusDecisionContext.isValid()) {
                        // merge 失败时只保留设备级 snapshot
                        siriusDecisionContext = siriusDeviceSnapshot;
                        SiriusDecisionContext.empty();
                        siriusContextDropReason = "device_request_context_conflict_or_overflow";
                    }
                    // Registers the final context under the same request id that the constructor
                    // used.
                    TrackingManager.getInstance().registerSiriusDecisions(requestId, siriusDecisionContext);
                    // Request-scoped responses get isolation before the helper stores them.
                    SiriusDecisionContext configSiriusContext = requestScopedResponse
                            ? responseContext.withRequestScopedIsolation()
                            : responseContext;
                    configHelper.updateSpaceConfig(
                            configResponse, adRequest.minaId, adType, configSiriusContext);

                    // Read back after the update. A null space config or an empty code-bit list
                    // fails with 200001.
                    adSpaceConfig = configHelper.getAdSpaceConfig(adRequest.spaceId);
                    codeBitConfigs = configHelper.getAdCodeBitConfigs(adRequest.spaceId);

                    // 无广告位配置或无代码位时失败
                    if (codeBitConfigs.isEmpty() || adSpaceConfig == null) {
                        onLoadFail(
                                200001,
                                TrackingManager.getInstance().getSessionId()+","+ requestId + ", 广告位配置为空，无子代码位"
                        );
                        return;
                    }

                    Map<String, Object> logMap = getLogMap();
                    logMap.put("code_bit_count", codeBitConfigs.size());
                    logMap.put("delay", elapsedForegroundTime(requestStartTime));
                    if (!siriusContextDropReason.isEmpty()) {
                        logMap.put("sirius_context_dropped", Boolean.TRUE);
                        logMap.put("sirius_context_drop_reason", siriusContextDropReason);
                    }
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST_SUCCESS, logMap);

                    // Loading starts on the listener's thread. Only the short setup runs here,
                    // because RTB and waterfall work moves to the coordinator pool.
                    loadAds();
                }

                @Override
                public void onFail(Exception e) {
                    // A request-scoped space cannot fall back to config from an earlier request,
                    // so a failed fetch ends the load.
                    if (configHelper.isRequestScopedSpaceConfig(adRequest.spaceId)) {
                        onLoadFail(
                                200001,
                                TrackingManager.getInstance().getSessionId()+","+ requestId + ", request-scoped experiment config cannot reuse a previous request"
                        );
                        return;
                    }
                    // Falls back to the pre-request context and to whatever config the helper
                    // already holds for this space.
                    siriusDecisionContext = siriusPreRequestContext;
                    codeBitConfigs = configHelper.getAdCodeBitConfigs(adRequest.spaceId);
                    adSpaceConfig = configHelper.getAdSpaceConfig(adRequest.spaceId);

                    e.getMessage();

                    Map<String, Object> logMap = getLogMap();
                    logMap.put("error_code", 3006);
                    logMap.put("error_msg", e.getMessage());
                    logMap.put("error_stack_trace", StackTraceFormatter.format(e));
                    logMap.put("delay", elapsedForegroundTime(requestStartTime));
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST_FAIL, logMap);
                    // If config is cached, the load goes ahead despite the failed fetch. Otherwise
                    // it fails with 200001 and the exception message.
                    if (!codeBitConfigs.isEmpty() && adSpaceConfig != null) {
                        loadAds();
                    } else {
                        onLoadFail(
                                200001,
                                TrackingManager.getInstance().getSessionId()+","+ requestId + ","+e.getMessage()
                        );
                    }

                }
            });
        }
    }

    /**
     * Exposes the shared static pool so tests can check sizing and queue state.
     */
    public static ThreadPoolExecutor sharedRtbExecutorForTest() {
        return SHARED_RTB_EXECUTOR;
    }

    public static ThreadPoolExecutor sharedCoordinatorExecutorForTest() {
        return SHARED_COORDINATOR_EXECUTOR;
    }

    /**
     * Sends at most once, and only after delivery with RTB and waterfall both finished; the assure
     * group is not required. It is called from callback and from loadComplete, whichever comes
     * last. adSpaceConfig is non-null here because callback is reached only through loadAds.
     */
    public void trySendRequestFillEvent() {
        if (isCallback.get() && rtb_loadBridge.isFinish.get() && waterfall_loadBridge.isFinish.get()
                && sendFillEvent.compareAndSet(false, true)) {
            DirichletEventHelper.getInstance().sendRequestFillEvent(adRequest, requestInfo, adSpaceConfig.getAdsCount(), adSpaceConfig.getMinaId());
        }
    }

    /**
     * Coordinates one bidding group. loadSize counts runnables that have not yet ended, sign
     * counts needRun calls, and isFinish with finishLatch marks the end of the group exactly once.
     */
    public class LoadBridge {
        private final BiddingType biddingType;
        AdsPool<T, B> curAds = new AdsPool<>();
        AtomicInteger sign = new AtomicInteger(0);

        /**
         * Set by start() and decreased by loadEnd or by rejected submissions. Reaching zero
         * finishes the group.
         */
        AtomicInteger loadSize = new AtomicInteger(0);
        /**
         * loadComplete decrements it, and the fill event is attempted when it reaches zero after
         * the group has finished.
         */
        AtomicInteger completeSign = new AtomicInteger(0);
        /**
         * Stays 0 when start() was never called or found nothing to load, and setFinish then skips
         * the completion event.
         */
        private long startTime = 0;
        private final AtomicBoolean isFinish = new AtomicBoolean(false);
        /**
         * Lets loadRTBAds block until the group finishes. It is counted down once because
         * setFinish is guarded by compareAndSet.
         */
        private final CountDownLatch finishLatch = new CountDownLatch(1);

        private LoadBridge(BiddingType biddingType) {
            this.biddingType = biddingType;
        }

        /**
         * Negative timeouts are treated as 0, which only checks the latch.
         */
        private boolean awaitFinish(long timeoutMs) throws InterruptedException {
            return finishLatch.await(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS);
        }

        /**
         * Idempotent. The first call releases the latch, asks the outer object whether it can call
         * back, logs the completion and, for RTB, checks whether the waterfall can stop early.
         */
        private void setFinish() {
            if (isFinish.compareAndSet(false, true)) {
                finishLatch.countDown();
                // Runs before the completion event, so the decision to call back does not wait for
                // logging.
                tryCallback();
                if (startTime == 0) return;

                Map<String, Object> logMap = getLogMap();
                logMap.put("delay", elapsedForegroundTime(startTime));
                if (biddingType == BiddingType.RTB) {
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_RTB_COMPLETE, logMap);
                } else if (biddingType == BiddingType.WATERFALL) {
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_WATERFALL_COMPLETE, logMap);
                } else if (biddingType == BiddingType.REVEAL) {
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_REVEAL_COMPLETE, logMap);
                }

                if (biddingType == BiddingType.RTB) {
                    // Once RTB has finished, the pool may already hold enough high bids that the
                    // remaining waterfall cannot beat them.
                    tryFinishWaterfall();
                }

            }
        }

        private void start() {
            if (biddingType == BiddingType.RTB) {
                loadSize.set(rtb_list.size());
            } else if (biddingType == BiddingType.WATERFALL) {
                loadSize.set(waterfall_list.size());
            } else if (biddingType == BiddingType.REVEAL) {
                // The assure group counts one runnable if one was built. Otherwise loadSize stays
                // 0 and the group finishes at once.
                if (assureRunnable != null) {
                    loadSize.set(1);
                }
            }

            // With nothing to load, the group finishes immediately without a start event or
            // startTime.
            if (loadSize.get() == 0) {
                setFinish();
            } else {
                startTime = foregroundElapsedTime();
                if (biddingType == BiddingType.RTB) {
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_RTB_START, getLogMap());
                } else if (biddingType == BiddingType.REVEAL) {
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_REVEAL_START, getLogMap());
                } else if (biddingType == BiddingType.WATERFALL) {
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_WATERFALL_START, getLogMap());
                }
            }

        }

        /**
         * Takes up to adsCount ads from the pool and uses the last one's bp as the bar, then
         * compares it with the first waterfall runnable that has not completed. With adsCount 2
         * and bps [500, 300], a next price of 250 finishes the waterfall while 400 lets it
         * continue. If the pool holds fewer ads, nothing changes.
         */
        private void tryFinishWaterfall() {
            //取广告
            int adsCount = adSpaceConfig.getAdsCount();
            List<T> ads = adsPool.getAds(adsCount);
            //广告个数够了，比较首个未完成的瀑布流代码位价格与池中最低价
            if (ads.size() >= adsCount) {
                long rb_lowPrice = ads.get(ads.size() - 1).getBp();
                for (AdLoadRunnable<T, B> runnable : waterfall_list) {
                    // Only the first incomplete runnable is compared, because the sorted list puts
                    // the relevant one first.
                    if (!runnable.complete.get()) {
                        //价格不高于池中最低价时结束瀑布流
                        if (runnable.getConfig().getAfterRebatePrice() > rb_lowPrice) {
                            break;
                        } else {
                            waterfall_loadBridge.setFinish();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * 加载完成（无论是否填充成功）
         */
        public synchronized void loadComplete() {
            // Synchronized on the bridge, so decrement and check happen as one step.
            if (completeSign.decrementAndGet() == 0 && isFinish.get()) {
                trySendRequestFillEvent();
            }
        }

        /**
         * 加载线程 -1
         */
        public synchronized void loadEnd() {
            // Called as each runnable's load ends. The last one finishes the group.
            if (loadSize.decrementAndGet() == 0) {
                setFinish();
            }
            // sign returns to zero when every runnable that asked needRun has ended. If the group
            // has finished by then, tryCallback runs again, and callback's own guard keeps
            // delivery to a single call.
            if (sign.decrementAndGet() == 0 && isFinish.get()) {
                tryCallback();
            }
        }

        /**
         * 是否需要运行当前优先级线程
         *
         * @param config 代码位配置
         * @return true 执行
         */
        public synchronized boolean needRun(AdCodeBitConfig config) {
            // Counted before the finish check, so calls that are told not to run are also counted
            // and later matched by their loadEnd.
            sign.addAndGet(1);

            //已结束
            if (isFinish.get()) {
                // Once the group has finished, for example after a timeout or an early waterfall
                // stop, no further runnable starts.
                return false;
            }

            int adsCount = adSpaceConfig.getAdsCount();
            //取最低价广告作为基准，够数且不低于当前代码位价格则结束瀑布流
            List<T> ads = adsPool.getAds(adsCount);

            // The price check applies only to waterfall code bits. RTB code bits always run until
            // their group has finished.
            if (config.getBiddingType() == BiddingType.WATERFALL) {
                if (ads.size() >= adsCount) {
                    long rb_lowPrice = ads.get(ads.size() - 1).getBp();
                    // With adsCount 1, a pool best bp of 300 and a code bit price of 300, 300 ≥
                    // 300 finishes the whole waterfall and this runnable is skipped.
                    if (rb_lowPrice >= config.getAfterRebatePrice()) {
                        setFinish();
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
