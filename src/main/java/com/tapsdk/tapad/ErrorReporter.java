/*
 * Turns an SDK failure into an error code and message, passes them to the listener, then sends one
 * analytics event carrying the code, message, space id and any request ids. A TrackBackException
 * brings its own code and track-back ids, and a NetworkException has its code mapped through
 * ErrorCode. Any other throwable is tracked as an unknown error with code 100001 and its stack
 * trace as the message. The helpers write and parse the track-back suffix that is appended to
 * listener messages.
 */
package com.tapsdk.tapad;

import android.text.TextUtils;

import com.tapsdk.tapad.internal.CommonListener;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public final class ErrorReporter {

    /**
     * spaceId is the caller's fallback. A TrackBackException whose space id is not negative
     * replaces it: -1 keeps the argument, while 7 replaces it.
     */
    public static void reportError(Throwable error, CommonListener commonListener, long spaceId, AdType adType) {
        int displayErrorCode;
        String errorMessage;
        String reqUuid = null;
        String requestId = null;
        if (error instanceof TrackBackException) {
            TrackBackException tracebackException = (TrackBackException) error;
            TrackBackData trackBackData = tracebackException.trackBackData;
            if (trackBackData != null) {
                requestId = !TextUtils.isEmpty(trackBackData.requestId)
                        ? tracebackException.trackBackData.requestId
                        : null;
                reqUuid = !TextUtils.isEmpty(tracebackException.trackBackData.reqUuid)
                        ? tracebackException.trackBackData.reqUuid
                        : null;
                spaceId = tracebackException.trackBackData.spaceId < 0L
                        ? spaceId
                        : tracebackException.trackBackData.spaceId;
            }
            displayErrorCode = tracebackException.code;
            errorMessage = tracebackException.errorMessage;

            // The listener gets the exception's message plus the suffix from getExtraParamString,
            // which parseTrackBackData can turn back into TrackBackData.
            if (commonListener != null) {
                String msg = error.getMessage();
                if (tracebackException.trackBackData != null) {
                    msg += " " + getExtraParamString(tracebackException.trackBackData);
                }
                commonListener.onError(tracebackException.code, msg);
            }
        } else if (error instanceof NetworkException) {
            NetworkException networkException = (NetworkException) error;
            requestId = networkException.requestId;
            reqUuid = networkException.requestUuid;
            // ErrorCode decides the reported code. The exception's own message is used only when
            // it is non-empty; otherwise the ErrorCode's default message is used.
            ErrorCode code = ErrorCode.fromCode(networkException.code);
            displayErrorCode = code.value;
            errorMessage = networkException.errorMessage != null && networkException.errorMessage.length() > 0
                    ? networkException.errorMessage
                    : code.errorMessage;
            if (commonListener != null) {
                commonListener.onError(displayErrorCode, errorMessage);
            }
        } else {
            ErrorTracker.track(ErrorType.COMMON_UNKNOWN_ERROR, error, Collections.emptyMap());
            displayErrorCode = 100001;
            // With a listener, an empty stack trace is replaced by a fixed default text. Without
            // one, the raw stack trace string is kept even if empty, and the check below then
            // covers it.
            if (commonListener != null) {
                String stackTrace = getStackTraceString(error);
                errorMessage = stackTrace == null || stackTrace.isEmpty() ? "\u672a\u77e5\u9519\u8bef" : stackTrace;
                commonListener.onError(100001, errorMessage);
            } else {
                errorMessage = getStackTraceString(error);
            }
        }
        // Any message still empty at this point falls back to the default message for the final
        // code.
        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = ErrorCode.fromCode(displayErrorCode).errorMessage;
        }
        // The ratio of 10 passes the 0–100 range check, so sample_ratio is always added to the
        // event.
        Integer sampleRatio = 10;
        try {
            TrackEventBuilder builder = new TrackEventBuilder();
            builder.params.put("space_id", spaceId);
            TrackEventBuilder event = builder.withAdType(adType)
                    .put("legacy_category", "sdk_ads_filling")
                    .put("error_code", Integer.valueOf(displayErrorCode))
                    .put("error_message", errorMessage);
            // Request ids are added to the event only when they are non-empty.
            if (requestId != null && !requestId.isEmpty()) {
                event.withRequestId(requestId);
            }
            if (reqUuid != null && !reqUuid.isEmpty()) {
                event.put("request_uuid", reqUuid);
            }
            event.put("is_sdk_debug", Integer.valueOf(1));
            if (sampleRatio != null && sampleRatio.intValue() >= 0 && sampleRatio.intValue() <= 100) {
                event.put("sample_ratio", sampleRatio);
            }
            // The whole event block sits inside a catch-all, so a failure while building or
            // sending the event never reaches the caller.
            Analytics.getInstance().reportEvent("144f6cc4", (Map) event.build());
        } catch (Throwable th) {
        }
    }

    /**
     * Produces "extra_param_track_back_data:" followed by a JSON object with req_uuid, request_id
     * and space_id. If building the JSON throws, it returns an empty string instead.
     */
    private static String getExtraParamString(TrackBackData data) {
        String extraParamTrackBackData = "extra_param_track_back_data";
        String extraStr = "";
        JSONObject object = new JSONObject();
        try {
            object.put("req_uuid", data.reqUuid);
            object.put("request_id", data.requestId);
            object.put("space_id", data.spaceId);
            extraStr = object.toString();
        } catch (Exception e) {
            extraStr = "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(extraStr.length() > 0 ? extraParamTrackBackData + ":" + extraStr : "");
        return builder.toString();
    }

    /**
     * Puts the message first, then a newline and the printed stack trace; a null throwable gives
     * "". For example, a throwable with message "boom" yields "boom", a newline, then its stack
     * trace text.
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        StringBuilder sb = new StringBuilder();
        if (message != null && message.length() > 0) {
            sb.append(message);
        }
        if (stackTrace.length() > 0) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(stackTrace);
        }
        return sb.toString();
    }

    public static TrackBackData parseTrackBackData(String str) {
        String extraParamTrackBackData = "extra_param_track_back_data";
        // shorter input cannot hold the marker plus the JSON payload
        if (str == null || str.length() < 58) {
            return null;
        }
        JSONObject object = null;
        // The JSON is everything after the marker and its colon, which together take 28 characters
        // from where the marker starts. getString and getLong throw when a key is missing, and any
        // throw during parsing returns null.
        int index = str.indexOf(extraParamTrackBackData);
        String json = index + extraParamTrackBackData.length() + ":".length() < str.length()
                ? str.substring(index + extraParamTrackBackData.length() + ":".length())
                : "";
        try {
            object = new JSONObject(json);
            String requestId = object.getString("request_id");
            String reqUuid = object.getString("req_uuid");
            long spaceId = object.getLong("space_id");
            return new TrackBackData(spaceId, requestId, reqUuid);
        } catch (Exception e) {
            return null;
        }
    }
}
