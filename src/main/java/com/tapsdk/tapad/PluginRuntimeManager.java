/*
 * Decides whether the plugin runtime runs in this process, from a JSON value kept in ConfigStore,
 * and keeps downloadable bundles and the DirichletRuntime in step with that value. ensure reads
 * the config through loadConfig and fixes the enabled decision through resolveEnabled. It then
 * deletes staged files for force-embedded ids, hands manifests to the BundleStager once, and
 * finally initializes the runtime. refresh re-reads the config later and can only switch the
 * decision off for the session, never on. It also pushes new force-embedded ids to a started
 * runtime and re-stages or purges bundles. logState sends an analytics event only when the
 * reported state differs from the last one sent.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginRuntimeManager {
    public static volatile PluginRuntimeManager instance;
    /**
     * Result of the latest ensure or refresh; ensure's return value also needs the runtime to
     * report ready.
     */
    public volatile boolean enabled;
    /**
     * Set once runtime.init returns in ensure, even if the runtime is not ready; refresh uses it
     * to decide whether ids go to a live runtime and whether forcing core embedded needs a
     * restart.
     */
    public volatile boolean runtimeStarted;
    public final BundleStager stager;
    /**
     * Guarded by synchronized(this) and set before staging begins, so concurrent ensure calls
     * start staging only once.
     */
    public boolean stagingStarted;
    /**
     * Null until resolveEnabled stores the first config value after ConfigStore is initialized, or
     * until refresh stores FALSE; once non-null it wins over the config's own flag.
     */
    public volatile Boolean enabledOverride;
    /**
     * Ids that must use their embedded copy; kept empty whenever the config has the runtime
     * disabled.
     */
    public volatile Set<String> forceEmbeddedIds = Collections.emptySet();

    /**
     * Uses the static stageBundles as the staging step.
     */
    public PluginRuntimeManager() {
        this(PluginRuntimeManager::stageBundles);
    }

    /**
     * Creates the BundleStagingManager singleton lazily with double-checked locking, from the
     * application context so the singleton does not keep a shorter-lived context.
     */
    public static void stageBundles(Context context, List<BundleManifest> manifests,
                                    Set<String> forceEmbeddedIds) {
        if (BundleStagingManager.instance == null) {
            synchronized (BundleStagingManager.class) {
                if (BundleStagingManager.instance == null) {
                    BundleStagingManager.instance = new BundleStagingManager(context.getApplicationContext());
                }
            }
        }
        BundleStagingManager.instance.stage(manifests, forceEmbeddedIds);
    }

    public PluginRuntimeManager(BundleStager stager) {
        this.stager = stager;
    }

    /**
     * Returns true only when the fixed enabled decision is true, an application context exists and
     * the runtime reports ready after init. ConfigStore is initialized first, so resolveEnabled
     * can store its decision instead of only reading the raw flag.
     */
    public boolean ensure(Context context) {
        ConfigStore configStore = ConfigStore.getInstance();
        if (!configStore.initialized) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                configStore.init(appContext);
            }
        }
        PluginConfig config = loadConfig();
        // The stored decision can differ from config.enabled; the staging steps below follow
        // config.enabled, and only the runtime start follows this value.
        this.enabled = resolveEnabled(config);

        List<BundleManifest> manifests = config.bundles;
        Context appContext = context.getApplicationContext();
        Set<String> forceEmbeddedIds = config.forceEmbeddedIds;
        this.forceEmbeddedIds = config.enabled ? forceEmbeddedIds : Collections.emptySet();
        // When the config is disabled, the listed ids are still purged. For example, plugin_enable
        // false with force_embedded_bundles ["core"] deletes dirichlet/bundles/core.drch under the
        // files dir and drops the cache entry "core".
        if (!config.enabled && appContext != null && forceEmbeddedIds != null && !forceEmbeddedIds.isEmpty()) {
            for (String id : forceEmbeddedIds) {
                Context bundleContext = appContext.getApplicationContext();
                BundleCache cache = BundleCache.get(bundleContext);
                File staged = new File(new File(bundleContext.getFilesDir(), "dirichlet/bundles"), BundlePaths.join(id, ".drch"));
                if (staged.exists() && !staged.delete()) {
                    String.valueOf(staged);
                }
                cache.remove(id);
            }
        }
        if (config.enabled && appContext != null) {
            // Staging runs once; a failed attempt allows a retry on the next call.
            boolean startStaging;
            synchronized (this) {
                startStaging = !stagingStarted;
                stagingStarted = true;
            }
            if (startStaging) {
                try {
                    // Staged copies of force-embedded ids are removed before staging, so only
                    // embedded copies remain for them; the same ids are also passed to the stager.
                    if (forceEmbeddedIds != null && !forceEmbeddedIds.isEmpty()) {
                        for (String id : forceEmbeddedIds) {
                            Context bundleContext = appContext.getApplicationContext();
                            BundleCache cache = BundleCache.get(bundleContext);
                            File staged = new File(new File(bundleContext.getFilesDir(), "dirichlet/bundles"), id + ".drch");
                            if (staged.exists() && !staged.delete()) {
                                String.valueOf(staged);
                            }
                            cache.remove(id);
                        }
                    }
                    // Three cases: no "bundles" key reports empty_config, parsed manifests are
                    // staged, and a key that yields no manifests reports no_valid_manifest. Each
                    // report is best-effort and its failure is swallowed.
                    if (!config.hasBundles) {
                        try {
                            BundleCache cache = BundleCache.get(appContext);
                            CoreReporter.reportBundle(appContext, "core", 0L, "no_manifest", "empty_config",
                                    cache.getVersion("core"), cache.getSource("core"), cache.getStatus("core"));
                        } catch (Throwable t) {
                            t.toString();
                        }
                    } else if (!config.bundles.isEmpty()) {
                        stager.stage(appContext, config.bundles, forceEmbeddedIds);
                    } else {
                        try {
                            BundleCache cache = BundleCache.get(appContext);
                            CoreReporter.reportBundle(appContext, "core", 0L, "no_manifest", "no_valid_manifest",
                                    cache.getVersion("core"), cache.getSource("core"), cache.getStatus("core"));
                        } catch (Throwable t) {
                            t.toString();
                        }
                    }
                } catch (Throwable ignored) {
                    synchronized (this) {
                        stagingStarted = false;
                    }
                }
            }
        }
        // Checked after staging, so bundles can be staged even when an earlier stored FALSE keeps
        // the runtime from starting.
        if (!enabled) {
            logState(context, false, false, "ensure", "disabled", manifests, this.forceEmbeddedIds);
            return false;
        }
        if (appContext == null) {
            logState(context, true, false, "ensure", "context_null", manifests, this.forceEmbeddedIds);
            return false;
        }
        try {
            // The ids are set before init so that init already sees which bundles must stay
            // embedded.
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            runtime.setForceEmbeddedBundleIds(this.forceEmbeddedIds);
            runtime.init(appContext);
            runtimeStarted = true;
            boolean ready = runtime.isReady();
            // A repeat of the same state, such as a second ensure that is again ready, sends no
            // new event.
            logState(
                    appContext,
                    true,
                    ready,
                    "ensure",
                    ready ? "ready" : "runtime_not_ready",
                    manifests,
                    this.forceEmbeddedIds
            );
            return ready;
        } catch (Throwable ignored) {
            // An init failure is reported as runtime_init_failed and does not set runtimeStarted.
            logState(
                    appContext,
                    true,
                    false,
                    "ensure",
                    "runtime_init_failed",
                    manifests,
                    this.forceEmbeddedIds
            );
            return false;
        }
    }

    /**
     * Does not start or restart the runtime; it only updates the flags, the ids and the staged
     * bundles. A null context falls back to AppContextHolder.appContext.
     */
    public void refresh(Context context) {
        PluginConfig config = loadConfig();
        boolean remoteEnabled = config.enabled;
        Set<String> newForceSet = config.forceEmbeddedIds;

        // newForceSet is never null here, because PluginConfig swaps a null set for an empty one.
        boolean forceCoreEmbedded = newForceSet.contains("core");
        // Example: ensure started the runtime and the new config lists "core", so the flag is true
        // and the override below becomes FALSE for the rest of the process.
        boolean requiresRestartForRollback = runtimeStarted && forceCoreEmbedded;

        // Switch the runtime off for this session when it is disabled remotely
        // or core has to run embedded.
        if (!remoteEnabled || requiresRestartForRollback) {
            synchronized (this) {
                Boolean prev = enabledOverride;
                // Writes only when the value is not already FALSE; a stored TRUE is replaced by
                // FALSE.
                if (!Boolean.FALSE.equals(prev)) {
                    enabledOverride = Boolean.FALSE;
                }
            }
        }

        boolean newEnabled;
        Boolean override = enabledOverride;
        // A stored override always wins. If ensure never stored one, because ConfigStore was not
        // yet initialized, the raw remote flag is used.
        newEnabled = override != null ? override : remoteEnabled;
        enabled = newEnabled;

        List<BundleManifest> manifests = config.bundles;
        Context appContext = context != null ? context.getApplicationContext() : AppContextHolder.appContext;
        Set<String> activeIds = remoteEnabled ? newForceSet : Collections.emptySet();
        forceEmbeddedIds = activeIds;

        // The reason names the case: remotely disabled, core rollback waiting for a restart,
        // enabled, or remotely enabled while an earlier stored FALSE keeps the runtime off.
        logState(
                appContext,
                newEnabled,
                false,
                "refresh",
                !remoteEnabled
                        ? "disabled_new_sessions"
                        : (requiresRestartForRollback
                        ? "force_embedded_pending_restart"
                        : (newEnabled ? "deferred_until_reward" : "latched_java_staging_next_process")),
                manifests,
                activeIds
        );

        if (appContext != null) {
            try {
                // Ids go only to a runtime that ensure started; otherwise the next ensure passes
                // them before init.
                if (runtimeStarted) {
                    DirichletRuntime.getInstance().setForceEmbeddedBundleIds(activeIds);
                }
                if (!remoteEnabled) {
                    // Disabled: drop the staged copies of the force-embedded bundles
                    if (newForceSet != null && !newForceSet.isEmpty()) {
                        // activeIds is empty in this branch, so the ids come from the config's own
                        // set.
                        for (String id : newForceSet) {
                            Context bundleContext = appContext.getApplicationContext();
                            BundleCache cache = BundleCache.get(bundleContext);
                            File staged = new File(new File(bundleContext.getFilesDir(), "dirichlet/bundles"), id + ".drch");
                            if (staged.exists() && !staged.delete()) {
                                String.valueOf(staged);
                            }
                            cache.remove(id);
                        }
                    }
                } else {
                    // Force-embedded bundles must not keep a staged copy
                    if (activeIds != null && !activeIds.isEmpty()) {
                        for (String id : activeIds) {
                            Context bundleContext = appContext.getApplicationContext();
                            BundleCache cache = BundleCache.get(bundleContext);
                            File staged = new File(new File(bundleContext.getFilesDir(), "dirichlet/bundles"), id + ".drch");
                            if (staged.exists() && !staged.delete()) {
                                String.valueOf(staged);
                            }
                            cache.remove(id);
                        }
                    }
                    // Same three-way choice as ensure, but without the stagingStarted guard, so
                    // each enabled refresh stages again.
                    if (!config.hasBundles) {
                        try {
                            BundleCache cache = BundleCache.get(appContext);
                            CoreReporter.reportBundle(appContext, "core", 0L, "no_manifest", "empty_config",
                                    cache.getVersion("core"), cache.getSource("core"), cache.getStatus("core"));
                        } catch (Throwable t) {
                            t.toString();
                        }
                    } else if (!config.bundles.isEmpty()) {
                        stager.stage(appContext, config.bundles, activeIds);
                    } else {
                        try {
                            BundleCache cache = BundleCache.get(appContext);
                            CoreReporter.reportBundle(appContext, "core", 0L, "no_manifest", "no_valid_manifest",
                                    cache.getVersion("core"), cache.getSource("core"), cache.getStatus("core"));
                        } catch (Throwable t) {
                            t.toString();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The staging step used by ensure and refresh; the second constructor lets another
     * implementation take its place.
     */
    public interface BundleStager {
        void stage(Context context, List<BundleManifest> manifests, Set<String> forceEmbeddedIds);
    }

    /**
     * Before ConfigStore is initialized, returns the raw config flag without storing it. After
     * that, the first call stores config.enabled and later calls return the stored value. The
     * re-check inside the lock makes concurrent first callers agree.
     */
    public boolean resolveEnabled(PluginConfig config) {
        ConfigStore configStore = ConfigStore.getInstance();
        if (!configStore.initialized) {
            return config.enabled;
        }
        Boolean override = enabledOverride;
        if (override != null) {
            return override;
        }
        synchronized (this) {
            if (enabledOverride == null) {
                enabledOverride = config.enabled;
            }
            return enabledOverride;
        }
    }

    /**
     * Reads the plugin runtime value from ConfigStore. A null, blank or unparsable value gives the
     * empty config, which is disabled and has no bundles or ids.
     */
    public static PluginConfig loadConfig() {
        String raw = ConfigStore.getInstance().getConfig(ConfigKeys.PLUGIN_RUNTIME);
        if (raw == null || raw.trim().isEmpty()) {
            return PluginConfig.empty();
        }
        JSONObject json = null;
        if (!raw.trim().isEmpty()) {
            try {
                json = new JSONObject(raw);
            } catch (Throwable ignored) {}
        }
        if (json == null) {
            return PluginConfig.empty();
        }
        // plugin_enable accepts a boolean, a number (any non-zero int value is true) or a string.
        // An unrecognised string such as "maybe" leaves the value null, which counts as disabled.
        Object enableValue = json.opt("plugin_enable");
        Boolean enabledValue = null;
        if (enableValue != null && enableValue != JSONObject.NULL) {
            if (enableValue instanceof Boolean) {
                enabledValue = (Boolean) enableValue;
            } else if (enableValue instanceof Number) {
                enabledValue = ((Number) enableValue).intValue() != 0;
            } else if (enableValue instanceof String) {
                String flag = ((String) enableValue).trim();
                if ("1".equals(flag) || "true".equalsIgnoreCase(flag)
                        || "yes".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag)) {
                    enabledValue = Boolean.TRUE;
                } else if (flag.isEmpty() || "0".equals(flag) || "false".equalsIgnoreCase(flag)
                        || "no".equalsIgnoreCase(flag) || "off".equalsIgnoreCase(flag)) {
                    enabledValue = Boolean.FALSE;
                }
            }
        }
        // Counts the key as present even when its value is JSON null, so "bundles": null leads to
        // the no_valid_manifest report rather than empty_config.
        boolean hasBundles = json.has("bundles");
        boolean enabled = enabledValue != null ? enabledValue : false;
        Object bundlesValue = json.opt("bundles");
        List<BundleManifest> bundles = Collections.emptyList();
        if (bundlesValue != null && bundlesValue != JSONObject.NULL) {
            if (bundlesValue instanceof JSONArray) {
                // An array is serialized again so that both forms go through the same parseList.
                bundles = BundleManifest.parseList(bundlesValue.toString());
            } else if (bundlesValue instanceof String) {
                bundles = BundleManifest.parseList((String) bundlesValue);
            }
        }

        // force_embedded_bundles accepts an array of ids, an object mapping ids to truthy flags,
        // or a scalar. Every id is trimmed and must match ID_PATTERN. The LinkedHashSet keeps the
        // order of first appearance and drops duplicates.
        Set<String> forceEmbedded = Collections.emptySet();
        Object forceValue = json.opt("force_embedded_bundles");
        if (forceValue != null && forceValue != JSONObject.NULL) {
            if (forceValue instanceof JSONArray) {
                LinkedHashSet<String> ids = new LinkedHashSet<>();
                JSONArray arr = (JSONArray) forceValue;
                for (int i = 0; i < arr.length(); i++) {
                    String id = arr.optString(i, null);
                    if (id != null) {
                        id = id.trim();
                        if (!id.isEmpty() && BundleIdPatterns.ID_PATTERN.matcher(id).matches()) {
                            ids.add(id);
                        }
                    }
                }
                forceEmbedded = ids.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(ids);
            } else if (forceValue instanceof JSONObject) {
                LinkedHashSet<String> ids = new LinkedHashSet<>();
                JSONObject obj = (JSONObject) forceValue;
                // Example: {"core":true,"ads":0} keeps only "core", because asBoolean(0) is false.
                for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = obj.opt(key);
                    if (asBoolean(value)) {
                        if (key != null) {
                            key = key.trim();
                            if (!key.isEmpty() && BundleIdPatterns.ID_PATTERN.matcher(key).matches()) {
                                ids.add(key);
                            }
                        }
                    }
                }
                forceEmbedded = ids.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(ids);
            } else {
                // A blank scalar, "0" or "false" means no ids. Text starting with "[" or "{" is
                // parsed as an array or object, and a parse failure leaves the set empty. Any
                // other text is split on commas, semicolons and whitespace, so "core, ads;ui"
                // yields core, ads and ui if each matches the pattern.
                String raw2 = String.valueOf(forceValue).trim();
                if (!raw2.isEmpty() && !"0".equals(raw2) && !"false".equalsIgnoreCase(raw2)) {
                    LinkedHashSet<String> ids = new LinkedHashSet<>();
                    if (raw2.startsWith("[")) {
                        try {
                            JSONArray arr = new JSONArray(raw2);
                            for (int i = 0; i < arr.length(); i++) {
                                String id = arr.optString(i, null);
                                if (id != null) {
                                    id = id.trim();
                                    if (!id.isEmpty() && BundleIdPatterns.ID_PATTERN.matcher(id).matches()) {
                                        ids.add(id);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.toString();
                        }
                    } else if (raw2.startsWith("{")) {
                        try {
                            JSONObject obj = new JSONObject(raw2);
                            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                                String key = it.next();
                                Object value = obj.opt(key);
                                if (asBoolean(value)) {
                                    if (key != null) {
                                        key = key.trim();
                                        if (!key.isEmpty() && BundleIdPatterns.ID_PATTERN.matcher(key).matches()) {
                                            ids.add(key);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.toString();
                        }
                    } else {
                        String[] parts = raw2.split("[,;\\s]+");
                        for (String p : parts) {
                            if (p != null) {
                                p = p.trim();
                                if (!p.isEmpty() && BundleIdPatterns.ID_PATTERN.matcher(p).matches()) {
                                    ids.add(p);
                                }
                            }
                        }
                    }
                    forceEmbedded = ids.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(ids);
                } else {
                    forceEmbedded = Collections.emptySet();
                }
            }
        }

        return new PluginConfig(enabled, bundles, forceEmbedded, hasBundles);
    }

    /**
     * Truthy means a true Boolean, a non-zero number (compared as a long) or the strings 1, true,
     * yes or on; everything else, including null, is false.
     */
    public static boolean asBoolean(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        if (value instanceof String) {
            String flag = ((String) value).trim();
            return "1".equals(flag) || "true".equalsIgnoreCase(flag)
                    || "yes".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag);
        }
        return false;
    }

    /**
     * Holds the values parsed from the config; null lists or sets given to the constructor become
     * empty ones, so callers never need null checks.
     */
    public static final class PluginConfig {
        public final boolean enabled;
        public final List<BundleManifest> bundles;
        public final Set<String> forceEmbeddedIds;
        public final boolean hasBundles;

        public PluginConfig(boolean enabled, List<BundleManifest> bundles, Set<String> forceEmbeddedIds, boolean hasBundles) {
            this.enabled = enabled;
            this.bundles = bundles == null ? Collections.<BundleManifest>emptyList() : bundles;
            this.forceEmbeddedIds = forceEmbeddedIds == null ? Collections.<String>emptySet() : forceEmbeddedIds;
            this.hasBundles = hasBundles;
        }

        public static PluginConfig empty() {
            return new PluginConfig(false, Collections.<BundleManifest>emptyList(), Collections.<String>emptySet(), false);
        }

    }

    /**
     * Dedup key of the last state that reached analytics; read and written under
     * synchronized(this).
     */
    public volatile String lastLogKey;

    /**
     * The key joins phase, flags, reason, each manifest's id=version and the ids, such as
     * "ensure|false|false|disabled||" for a disabled config with no manifests or ids. An event is
     * sent only when the key differs from lastLogKey.
     */
    public void logState(Context context,
                         boolean enabled,
                         boolean runtimeReady,
                         String phase,
                         String reason,
                         List<BundleManifest> manifests,
                         Set<String> forceEmbeddedIds) {
        StringBuilder sb = new StringBuilder();
        sb.append(phase).append('|').append(enabled).append('|').append(runtimeReady).append('|').append(reason).append('|');
        if (manifests != null) {
            for (BundleManifest m : manifests) {
                if (m == null) continue;
                sb.append(m.id).append('=').append(m.version).append(';');
            }
        }
        sb.append('|');
        if (forceEmbeddedIds != null) {
            for (String id : forceEmbeddedIds) {
                sb.append(id).append(';');
            }
        }
        String key = sb.toString();
        // Checking and storing under one lock keeps two threads with the same state from both
        // sending.
        synchronized (this) {
            if (key.equals(lastLogKey)) {
                return;
            }
            lastLogKey = key;
        }
        try {
            HashMap<String, Object> args = new HashMap<>();
            args.put("plugin_runtime_enabled", enabled);
            args.put("runtime_ready", runtimeReady);
            args.put("phase", phase);
            args.put("reason", reason);
            args.put("manifest_count", manifests != null ? manifests.size() : 0);
            args.put("force_embedded_count", forceEmbeddedIds != null ? forceEmbeddedIds.size() : 0);
            String forceEmbeddedText = "";
            // Blank ids are skipped, and the parameter is left out when no non-blank id remains.
            if (forceEmbeddedIds != null && !forceEmbeddedIds.isEmpty()) {
                StringBuilder idsText = new StringBuilder();
                for (String id : forceEmbeddedIds) {
                    if (TextUtils.isEmpty(id)) continue;
                    if (idsText.length() > 0) idsText.append(',');
                    idsText.append(id);
                }
                forceEmbeddedText = idsText.toString();
            }
            if (!TextUtils.isEmpty(forceEmbeddedText)) {
                args.put("force_embedded_bundles", forceEmbeddedText);
            }
            CoreReporter.putManifests(manifests, args);
            CoreReporter.putContextInfo(context, args);
            // Sent under a fixed event name; any failure while building or sending is swallowed.
            Analytics.getInstance().track("50904319", (Map) args);
        } catch (Throwable t) {
            t.toString();
        }
    }

}
