package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.Experiment;
import com.tapsdk.tapad.Decision;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.ParamResolver;
import com.tapsdk.tapad.RequestParams;
import com.tapsdk.tapad.RequestContext;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Binding from raw Sirius JSON to decisions and request parameters.
 */
public final class SiriusDecisionContext {

    public static final String TELEMETRY_VIDS = "vids";

    /**
     * Shared instance: not request-scoped and protocol-valid.
     */
    private static final SiriusDecisionContext EMPTY =
            new SiriusDecisionContext(RequestContext.EMPTY);

    private final RequestContext delegate;
    private final boolean requestScopedIsolation;
    private final boolean protocolValid;

    private SiriusDecisionContext(RequestContext delegate) {
        this(delegate, false, true);
    }

    private SiriusDecisionContext(RequestContext delegate, boolean requestScopedIsolation) {
        this(delegate, requestScopedIsolation, true);
    }

    private SiriusDecisionContext(RequestContext delegate, boolean requestScopedIsolation,
                                  boolean protocolValid) {
        // A null delegate is replaced, so later code can dereference delegate without checks.
        this.delegate = delegate == null ? RequestContext.empty() : delegate;
        this.requestScopedIsolation = requestScopedIsolation;
        this.protocolValid = protocolValid;
    }

    /** Returns an empty decision context. */
    public static SiriusDecisionContext empty() {
        return EMPTY;
    }

    /** Wraps an already-resolved request context. */
    public static SiriusDecisionContext fromRequestContext(RequestContext context) {
        return new SiriusDecisionContext(context);
    }

    /**
     * Parses one raw Sirius JSON response, without request parameters.
     */
    public static SiriusDecisionContext fromJson(String json) {
        // No request parameters, so the consume methods always return their defaults.
        return new SiriusDecisionContext(RequestContext.of(Experiment.parse(json), RequestParams.NONE));
    }

    /**
     * Extracts the mediation decisions from a param map.
     */
    public static SiriusDecisionContext fromParams(Map<String, String> params) {
        // Protocol validity is kept apart from delegate.valid; isValid requires both.
        ParamResolver.ParamResult result = ParamResolver.resolve(params, "mediation", null);
        return new SiriusDecisionContext(result.context, false, result.protocolValid);
    }

    /**
     * Extracts the mediation decisions from the params of an SDK param.
     */
    public static SiriusDecisionContext fromSdkParam(SdkCommon.SdkParam param) {
        // A null param passes a null map to the resolver.
        ParamResolver.ParamResult result = ParamResolver.resolve(
                param == null ? null : param.getParamsMap(), "mediation", null);
        return new SiriusDecisionContext(result.context, false, result.protocolValid);
    }

    public List<Decision> getDecisions() {
        return delegate.experiment.decisions;
    }

    public boolean isEmpty() {
        return delegate.experiment.decisions.isEmpty();
    }

    /**
     * True if this context is marked request-scoped or carries a {@code request_id} decision.
     */
    public boolean isRequestScoped() {
        if (requestScopedIsolation) return true;
        for (Decision decision : delegate.experiment.decisions) {
            // Either the isolation flag or a decision keyed "request_id" makes the context
            // request-scoped.
            if (decision.key.equals("request_id")) return true;
        }
        return false;
    }

    public boolean isValid() {
        return protocolValid && delegate.valid;
    }

    /** Adds the decision telemetry fields to the map. */
    public void addTelemetryFields(Map<String, Object> target) {
        delegate.experiment.addFields(target);
    }

    /**
     * Like {@link #addTelemetryFields(Map)}, but also puts a one-shot marker on the map that
     * {@link #consumeOriginContextMarker(Map)} reads back.
     */
    public void addOriginTelemetryFields(Map<String, Object> target) {
        Experiment experiment = delegate.experiment;
        if (target != null) {
            // The marker is added even when the experiment has no decisions. Nothing is written
            // for a null map.
            target.put("__sirius_origin_context_bound", Boolean.TRUE);
            experiment.addFields(target);
        }
    }

    /**
     * Removes the one-shot marker inserted by {@link #addOriginTelemetryFields(Map)} and returns
     * true only if it was present.
     */
    public static boolean consumeOriginContextMarker(Map<String, Object> fields) {
        // Reading the static field makes sure Experiment is initialized.
        Comparator comparator = Experiment.COMPARATOR;
        // remove makes the marker one-shot: a second call returns false. Only Boolean.TRUE counts
        // as present.
        return fields != null && Boolean.TRUE.equals(fields.remove("__sirius_origin_context_bound"));
    }

    public Experiment asSharedContext() {
        return delegate.experiment;
    }

    /**
     * Reading a request parameter as a typed value also reports its exposure.
     */
    public boolean consumeBoolean(String key, boolean defaultValue,
                                  String moduleId, Experiment.ExposureCallback callback) {
        return delegate.consumeBoolean(key, defaultValue, moduleId, callback);
    }

    public int consumeInt(String key, int defaultValue,
                          String moduleId, Experiment.ExposureCallback callback) {
        // A value is returned and exposure reported only when the context is valid, params are
        // available, the key is present and parsing succeeds. An unparseable or overflowing value
        // such as "3000000000" returns the default without exposure. Whitespace is trimmed: " 42 "
        // gives 42.
        String raw = delegate.valid && key != null && delegate.params.available
                ? delegate.params.values.get(key) : null;
        if (raw != null) {
            try {
                int value = Integer.parseInt(raw.trim());
                delegate.experiment.expose(key, moduleId, callback);
                return value;
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public long consumeLong(String key, long defaultValue,
                            String moduleId, Experiment.ExposureCallback callback) {
        // Same rules as consumeInt, with the long range.
        String raw = delegate.valid && key != null && delegate.params.available
                ? delegate.params.values.get(key) : null;
        if (raw != null) {
            try {
                long value = Long.parseLong(raw.trim());
                delegate.experiment.expose(key, moduleId, callback);
                return value;
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public String consumeString(String key, String defaultValue,
                                String moduleId, Experiment.ExposureCallback callback) {
        if (!delegate.valid || key == null) return defaultValue;
        // Unlike the numeric readers, the value is not trimmed, and an empty string is returned
        // and exposed.
        String value = delegate.params.available ? delegate.params.values.get(key) : null;
        if (value != null) {
            delegate.experiment.expose(key, moduleId, callback);
            return value;
        }
        return defaultValue;
    }

    /** Explicitly reports a decision-key exposure without consuming a parameter value. */
    public boolean reportExposure(String key, String moduleId, Experiment.ExposureCallback callback) {
        return delegate.experiment.expose(key, moduleId, callback);
    }

    /**
     * Returns a copy that keeps the decisions but drops the request parameters.
     */
    public SiriusDecisionContext withoutRequestParameters() {
        // Keeps both flags. The copy's consume methods return defaults.
        return new SiriusDecisionContext(
                RequestContext.of(delegate.experiment, RequestParams.NONE),
                requestScopedIsolation,
                protocolValid);
    }

    /**
     * Marks this wrapper as request-scoped without changing its decisions.
     */
    public SiriusDecisionContext withRequestScopedIsolation() {
        // Returns the same instance when already flagged.
        if (requestScopedIsolation) return this;
        return new SiriusDecisionContext(delegate, true, protocolValid);
    }

    /**
     * Merges the decisions of both contexts, taking the request parameters of the other one.
     * If either context is protocol-invalid, the result is empty and invalid.
     */
    public SiriusDecisionContext merge(SiriusDecisionContext other) {
        // A null other leaves this context unchanged.
        if (other == null) return this;
        // An invalid side drops all decisions but keeps the request-scoped flag, so the isolation
        // is not lost.
        if (!protocolValid || !other.protocolValid) {
            return new SiriusDecisionContext(RequestContext.EMPTY,
                    requestScopedIsolation || other.requestScopedIsolation, false);
        }
        // Only the other context's request parameters are kept; this context's are discarded.
        RequestContext merged = RequestContext.of(
                delegate.experiment.merge(other.delegate.experiment),
                other.delegate.params);
        return new SiriusDecisionContext(merged,
                requestScopedIsolation || other.requestScopedIsolation);
    }
}
