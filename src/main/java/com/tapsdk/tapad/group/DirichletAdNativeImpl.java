/*
 * Loads ads through the shared DirichletSdkImpl instance with the weakly held context, and shows
 * banner, interstitial, splash and reward-video ads automatically. The auto-show methods first try
 * ads cached per spaceId and drop and report expired ones. Otherwise they report a network load
 * through TrackingManager and request a fresh ad. Banner and interstitial queues and the splash
 * state live in the AdCache object, whose monitor serialises those three methods. The reward-video
 * map and first-show set live here under this instance's monitor, refilled by preLoad and by the
 * prefetch after each show.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.ErrorCode;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirichletAdNativeImpl implements DirichletAdNative {
    /**
     * Held weakly so this object does not keep the context alive; get() returns null once it is
     * collected, and the load methods forward that value as is.
     */
    WeakReference<Context> contextWeakReference;

    /**
     * Built around this instance; the banner, interstitial and splash auto-show methods issue
     * their loads through its adNative field.
     */
    private AdCache cached;
    // 激励视频预缓存：每个 spaceId 一个队列
    HashMap<Long, Deque<DirichletRewardVideoAd>> rewardVideoAdMap = new HashMap<>();

    public DirichletAdNativeImpl(Context c) {
        this.contextWeakReference = new WeakReference<>(c);
        this.cached = new AdCache(this);
    }

    @Override
    public void loadSplashAd(DirichletAdRequest request, SplashAdListener splashAdListener) {
        DirichletSdkImpl.getInstance().loadSplashAd(contextWeakReference.get(), request, splashAdListener);
    }

    /**
     * Overloads taking a requestId let a caller create the id first, report it in a tracking
     * event, and then load under that same id.
     */
    public void loadSplashAd(DirichletAdRequest request, String requestId, SplashAdListener splashAdListener) {
        DirichletSdkImpl.getInstance().loadSplashAd(contextWeakReference.get(), request, requestId, splashAdListener);
    }

    @Override
    public void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener interstitialAdListener) {
        DirichletSdkImpl.getInstance().loadInterstitialAd(contextWeakReference.get(), request, interstitialAdListener);
    }

    public void loadInterstitialAd(DirichletAdRequest request, String requestId, InterstitialAdListener interstitialAdListener) {
        DirichletSdkImpl.getInstance().loadInterstitialAd(contextWeakReference.get(), request, requestId, interstitialAdListener);
    }

    @Override
    public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener rewardVideoAdListener) {
        DirichletSdkImpl.getInstance().loadRewardVideoAd(contextWeakReference.get(), request, rewardVideoAdListener);
    }

    public void loadRewardVideoAd(DirichletAdRequest request, String requestId, RewardVideoAdListener rewardVideoAdListener) {
        DirichletSdkImpl.getInstance().loadRewardVideoAd(contextWeakReference.get(), request, requestId, rewardVideoAdListener);
    }

    @Override
    public void loadBannerAd(DirichletAdRequest request, BannerAdListener bannerAdListener) {
        DirichletSdkImpl.getInstance().loadBannerAd(contextWeakReference.get(), request, bannerAdListener);
    }

    public void loadBannerAd(DirichletAdRequest request, String requestId, BannerAdListener bannerAdListener) {
        DirichletSdkImpl.getInstance().loadBannerAd(contextWeakReference.get(), request, requestId, bannerAdListener);
    }

    /**
     * 展开式信息流广告
     */
    @Override
    public void loadExpressFeedAd(DirichletAdRequest request,
                                  NativeExpressAdListener adListener) {
        DirichletSdkImpl.getInstance().loadExpressFeedAd(contextWeakReference.get(), request, adListener);
    }

    /**
     * 非展开式广告
     */
    @Override
    public void loadNativeFeedAd(final DirichletAdRequest request, NativeFeedAdListener adListener) {
        DirichletSdkImpl.getInstance().loadNativeFeedAd(contextWeakReference.get(), request, adListener);
    }

    @Override
    public void preLoad(DirichletAdRequest request, int adType) {
        synchronized (this) {
            // Only adType 3 is preloaded, handled as a reward video; every other type returns
            // without effect.
            if (adType != 3) return;
            String requestId = DirichletSdkImpl.getInstance().createAdRequestId(request.spaceId);
            HashMap<String, Object> map = new HashMap<>();
            map.put("ad_space_id", request.spaceId);
            map.put("ad_space_type", AdType.RewardedAd.getName());
            map.put("ad_request_id", requestId);
            // The preload event carries the same requestId used for the load below, so the report
            // and the load can be matched.
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_PRELOAD, map);
            loadRewardVideoAd(request, requestId, new RewardVideoAdListener() {
                @Override
                public void onError(int code, String message) {

                }

                @Override
                public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    // This callback can run after the lock above is released, so it adds through
                    // the synchronized addRewardCachedAd; load errors leave the cache unchanged.
                    addRewardCachedAd(request, ad);
                }
            });
        }
    }

    @Override
    public void showBannerAutoAd(DirichletAdRequest request,
                                 ViewGroup container,
                                 BannerAutoAdListener listener) {
        AdCache cached = this.cached;
        Context context = contextWeakReference.get();
        synchronized (cached) {
            // Without a live context no view can be built, so the call ends silently without
            // notifying the listener.
            if (context == null) return;
            if (!cached.bannerAdQueues.containsKey(request.spaceId)) {
                // Each spaceId gets a bounded queue with room for 10 banners, created on first
                // use.
                cached.bannerAdQueues.put(request.spaceId, new ArrayBlockingQueue<>(10));
            }
            Queue queue = (Queue) cached.bannerAdQueues.get(request.spaceId);
            FrameLayout layout = new FrameLayout(context);
            container.removeAllViews();
            // The container is emptied and given a fresh full-width FrameLayout, and the banner,
            // whether cached or loaded, is placed inside that layout.
            container.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            AtomicBoolean cacheHit = new AtomicBoolean(false);
            AdCache.BannerInteractionHandler interactionHandler = cached.new BannerInteractionHandler(request, layout, listener);
            String requestId = null;
            DirichletBannerAd ad = null;
            // 取出第一个仍然有效的缓存广告，失效的上报后丢弃
            while (queue != null && !queue.isEmpty()) {
                // Expired ads are consumed: with a queue of [expired, valid, valid], the first is
                // reported and discarded, the second is used and the third stays queued.
                ad = (DirichletBannerAd) queue.poll();
                if (ad != null && ad.isValid()) {
                    cacheHit.set(true);
                    break;
                }
                if (ad != null) {
                    Map<String, Object> info = ad.getDirichletExtraInfo();
                    HashMap<String, Object> map = new HashMap<>();
                    if (info != null) map.putAll(info);
                    map.put("ad_space_id", request.spaceId);
                    map.put("ad_space_type", AdType.Banner.getName());
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_CACHE_AD_INVALID, map);
                }
            }
            // ad can still hold the last expired ad when the queue ran out, so cacheHit decides
            // whether it is shown.
            if (cacheHit.get() && ad != null) {
                cached.trackAutoShow(request, AdType.Banner, "cache", ad.getDirichletExtraInfo());
                layout.removeAllViews();
                ad.setBannerInteractionListener(interactionHandler);
                layout.addView(ad.getBannerView());
            } else {
                requestId = DirichletSdkImpl.getInstance().createAdRequestId(request.spaceId);
                HashMap<String, Object> map = new HashMap<>();
                map.put("ad_request_id", requestId);
                cached.trackAutoShow(request, AdType.Banner, "network", map);
            }
            // A load is issued in both cases: after a hit without a prepared id, after a miss with
            // the id just reported as a network load.
            AutoBannerLoadListener loadListener = new AutoBannerLoadListener(cached, cacheHit, layout, interactionHandler, request, listener);
            if (requestId == null) {
                cached.adNative.loadBannerAd(request, loadListener);
            } else {
                cached.adNative.loadBannerAd(request, requestId, loadListener);
            }
            if (!cacheHit.get()) {
                // A miss also starts a second, separate banner load whose listener receives the
                // cache and the request.
                cached.adNative.loadBannerAd(request, new BannerPrefetchListener(cached, request));
            }
        }
    }

    @Override
    public void showInterstitialAutoAd(DirichletAdRequest request,
                                       Activity activity,
                                       InterstitialAutoAdListener listener) {
        AdCache cached = this.cached;
        synchronized (cached) {
            if (!cached.interstitialAdQueues.containsKey(request.spaceId)) {
                cached.interstitialAdQueues.put(request.spaceId, new ArrayBlockingQueue<>(10));
            }
            AtomicBoolean cacheHit = new AtomicBoolean(false);
            AutoInterstitialInteractionListener interactionListener = new AutoInterstitialInteractionListener(listener);
            Queue queue = (Queue) cached.interstitialAdQueues.get(request.spaceId);
            String requestId = null;
            DirichletInterstitialAd ad = null;
            // 取出第一个仍然有效的缓存广告，失效的上报后丢弃
            while (queue != null && !queue.isEmpty()) {
                ad = (DirichletInterstitialAd) queue.poll();
                if (ad != null && ad.isValid()) {
                    cacheHit.set(true);
                    break;
                }
                if (ad != null) {
                    Map<String, Object> info = ad.getDirichletExtraInfo();
                    HashMap<String, Object> map = new HashMap<>();
                    if (info != null) map.putAll(info);
                    map.put("ad_space_id", request.spaceId);
                    map.put("ad_space_type", AdType.InterstitialAd.getName());
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_CACHE_AD_INVALID, map);
                }
            }
            if (cacheHit.get() && ad != null) {
                cached.trackAutoShow(request, AdType.InterstitialAd, "cache", ad.getDirichletExtraInfo());
                ad.setInteractionListener(interactionListener);
                // Unlike the banner path, no context check is made and a cached ad is shown
                // straight away on the given activity.
                ad.show(activity);
            } else {
                requestId = DirichletSdkImpl.getInstance().createAdRequestId(request.spaceId);
                HashMap<String, Object> map = new HashMap<>();
                map.put("ad_request_id", requestId);
                cached.trackAutoShow(request, AdType.InterstitialAd, "network", map);
            }
            AutoInterstitialLoadListener loadListener = new AutoInterstitialLoadListener(cached, cacheHit, interactionListener, activity, request, listener);
            if (requestId == null) {
                cached.adNative.loadInterstitialAd(request, loadListener);
            } else {
                cached.adNative.loadInterstitialAd(request, requestId, loadListener);
            }
            if (!cacheHit.get()) {
                cached.adNative.loadInterstitialAd(request, new InterstitialPrefetchListener(cached, request));
            }
        }
    }

    @Override
    public void showSplashAutoAd(DirichletAdRequest request,
                                 ViewGroup adContainer,
                                 SplashAutoAdListener listener) {
        AdCache cached = this.cached;
        synchronized (cached) {
            if (adContainer == null) {
                if (listener != null) {
                    ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
                    // A null container is reported to the listener as error 104003; with a null
                    // listener as well, the call does nothing.
                    listener.onError(104003, "容器视图为空");
                }
            } else {
                // 递增序号，旧的开屏加载回调据此识别为过期
                int sequence = ++cached.splashRequestSeq;
                DirichletSplashAd previous = cached.currentSplashAd;
                cached.currentSplashAd = null;
                if (previous != null) {
                    // The previous splash is detached from the cache before destroy, and any
                    // exception from destroy is swallowed so it cannot stop the new request.
                    try {
                        previous.destroy();
                    } catch (Exception ignored) {
                    }
                }
                adContainer.removeAllViews();
                String requestId = DirichletSdkImpl.getInstance().createAdRequestId(request.spaceId);
                HashMap<String, Object> map = new HashMap<>();
                map.put("ad_request_id", requestId);
                // Splash ads never come from a cache: every call reports a network load and
                // requests a fresh ad.
                cached.trackAutoShow(request, AdType.SplashAd, "network", map);
                cached.adNative.loadSplashAd(request, requestId, new AutoSplashLoadListener(cached, sequence, listener, adContainer));
            }
        }
    }

    /**
     * 展示激励视频自动广告：
     * 优先使用预缓存广告（预获取），无效则回退为现场加载并展示。
     */
    @Override
    public synchronized void showRewardVideoAutoAd(DirichletAdRequest request,
                                                   Activity activity,
                                                   RewardVideoAutoAdListener listener) {
        // firstFlag is only touched inside this synchronized method and never cleared, so isFirst
        // is true once per spaceId per instance; the flag is set before the show or load, so a
        // failed first attempt still counts.
        final boolean isFirst = !firstFlag.contains(request.spaceId);
        if (isFirst) {
            // 首次展示，记入标记，避免后续重复
            firstFlag.add(request.spaceId);
        }
        // Taking an ad removes it from the queue, so each cached ad is shown at most once.
        DirichletRewardVideoAd cached = takeValidCachedRewardVideoAd(request);
        if (cached != null) {
            trackAutoShow(request, isFirst, "cache", cached.getDirichletExtraInfo());
            cached.setRewardAdInteractionListener(listener);
            cached.showRewardVideoAd(activity);
            // 展示后异步预获取下一条以填充队列
            prefetchRewardVideoAd(request);
            return;
        }
        // 无可用缓存，回退到现场加载
        String requestId = DirichletSdkImpl.getInstance().createAdRequestId(request.spaceId);
        // On a miss the request id is created here so the network tracking event and the load
        // below share it.
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_request_id", requestId);
        trackAutoShow(request, isFirst, "network", map);
        loadRewardVideoAd(request, requestId, new RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                // A freshly loaded ad that is already invalid is reported like an expired cache
                // entry and returned as error 200004 without being shown.
                if (!ad.isValid()) {
                    Map<String, Object> info = ad.getDirichletExtraInfo();
                    HashMap<String, Object> map1 = new HashMap<>();
                    if (info != null) map1.putAll(info);
                    map1.put("ad_space_type", AdType.RewardedAd.getName());
                    map1.put("ad_space_id", request.spaceId);
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_CACHE_AD_INVALID, map1);
                    listener.onError(200004, "广告已失效");
                    return;
                }
                ad.setRewardAdInteractionListener(listener);
                ad.showRewardVideoAd(activity);
                // 展示后预获取下一条
                prefetchRewardVideoAd(request);
            }

            @Override
            public void onError(int code, String message) {
                // Every load failure reaches the listener as 200003 with the same message,
                // whatever code and message came with it.
                listener.onError(200003, "无填充");
            }
        });
    }

    /**
     * Creates the deque on first use for a spaceId; ArrayDeque has no capacity limit, unlike the
     * banner and interstitial queues, and rejects null elements.
     */
    private synchronized void addRewardCachedAd(DirichletAdRequest request, DirichletRewardVideoAd ad) {
        final Deque<DirichletRewardVideoAd> q = rewardVideoAdMap.containsKey(request.spaceId) ? rewardVideoAdMap.get(request.spaceId) : new ArrayDeque<>();
        if (!rewardVideoAdMap.containsKey(request.spaceId)) {
            rewardVideoAdMap.put(request.spaceId, q);
        }
        q.add(ad);
    }

    private void prefetchRewardVideoAd(DirichletAdRequest request) {
        // Loads without a prepared requestId and without a preload tracking event, unlike preLoad;
        // failures leave the cache as it was.
        loadRewardVideoAd(request, new RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd value) {
                addRewardCachedAd(request, value);
            }

            @Override
            public void onError(int code, String message) {
                // 静默失败
            }
        });
    }

    private synchronized DirichletRewardVideoAd takeValidCachedRewardVideoAd(DirichletAdRequest request) {
        // Starts from an empty deque when nothing is cached for the spaceId, so the loop is
        // skipped and null is returned.
        Deque<DirichletRewardVideoAd> cachedQueue = new ArrayDeque<>();
        if (rewardVideoAdMap.containsKey(request.spaceId)) {
            cachedQueue = rewardVideoAdMap.get(request.spaceId);
        }
        if (cachedQueue != null) {
            // 轮询队列，返回第一个有效广告，失效的上报后跳过
            while (!cachedQueue.isEmpty()) {
                // Each polled ad leaves the queue whether valid or not; invalid ones are reported
                // with their extra info and skipped, so the first valid ad in arrival order is
                // returned.
                DirichletRewardVideoAd cached = cachedQueue.poll();
                if (cached != null) {
                    if (cached.isValid()) return cached;
                    HashMap<String, Object> map = new HashMap<>();
                    Map<String, Object> info = cached.getDirichletExtraInfo();
                    if (info != null) map.putAll(info);
                    map.put("ad_space_type", AdType.RewardedAd.getName());
                    map.put("ad_space_id", request.spaceId);
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_CACHE_AD_INVALID, map);
                }
            }
        }
        return null;
    }

    // 记录已展示过的 spaceId，用于标记首次展示
    private final Set<Long> firstFlag = new HashSet<>();

    private void trackAutoShow(DirichletAdRequest request, boolean isFirst,
                               String adLoadSource, Map<String, Object> extraInfo) {
        HashMap<String, Object> map1 = new HashMap<>();
        if (extraInfo != null) map1.putAll(extraInfo);
        // These keys are written after the ad's extra info, so they override same-named entries
        // from it; is_first is added only when true, never as false.
        map1.put("ad_space_type", AdType.RewardedAd.getName());
        map1.put("ad_space_id", request.spaceId);
        if (isFirst) {
            map1.put("is_first", true);
        }
        map1.put("load_source", adLoadSource);
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_AUTO_SHOW, map1);
    }

}
