/*
 * Builds the JSON messages that carry billing results to a Unity game object. Every send method
 * other than UnitySendMessage puts a status flag in a data map, pairs it with an error or log JSON
 * string, and ends in UnitySendMessage. That method nests both strings in one outer object sent to
 * the InvokeCallback method.
 */
package com.meldelix.payments;

import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper {
    /**
     * Severity levels from 0 to 4 for the logLevel value of UnitySendLogMessage, which writes the
     * number as given without checking it.
     */
    static final int LOG_LEVEL_TRACE = 0;
    static final int LOG_LEVEL_DEBUG = 1;
    static final int LOG_LEVEL_INFO = 2;
    static final int LOG_LEVEL_WARN = 3;
    static final int LOG_LEVEL_ERROR = 4;

    /**
     * Status true is written into the caller's own map, so a map passed in is changed. For
     * example, {products:[...]} becomes {products:[...],status:true}, and the error string is
     * empty.
     */
    public static void UnitySendSuccessMessage(String gameObject, String callbackId, Map<String, Object> data) {
        if (data == null) {
            data = new HashMap<>();
        }
        GetDataWithStatus(true, data);
        UnitySendMessage(gameObject, callbackId, new JSONObject(data).toString(), "");
    }

    public static void UnitySendErrorMessage(String gameObject, String callbackId, int errorCode) {
        // The (Map) cast selects the map overload, because a bare null would be ambiguous with the
        // String overload. The result is data {status:false} and an error with an empty
        // errorMessage.
        UnitySendErrorMessage(gameObject, callbackId, errorCode, (Map) null);
    }

    public static void UnitySendErrorMessage(String gameObject, String callbackId, int errorCode, String stacktrace) {
        // Whatever text is passed becomes errorMessage; the Amazon listener passes a plain message
        // here, not a real stack trace.
        Map<String, Object> data = GetDataWithStatus(false, null);
        String errorJson = GetJsonForError(errorCode, stacktrace);
        UnitySendMessage(gameObject, callbackId, new JSONObject(data).toString(), errorJson);
    }

    public static void UnitySendErrorWithDiagnostics(String gameObject, String callbackId, int errorCode, String objDiagnostics) {
        Map<String, Object> data = GetDataWithStatus(false, null);
        // Prefixes the diagnostics with "Diagnostics=", so "x" becomes errorMessage
        // "Diagnostics=x".
        String errCodeJson = GetJsonForError(errorCode, "Diagnostics=" + objDiagnostics);
        UnitySendMessage(gameObject, callbackId, new JSONObject(data).toString(), errCodeJson);
    }

    public static void UnitySendErrorMessage(String gameObject, String callbackId, int errorCode, Map<String, Object> data) {
        if (data == null) {
            data = new HashMap<>();
        }
        // Like the success path, this writes status false into a map passed in by the caller.
        GetDataWithStatus(false, data);
        String errorJson = GetJsonForError(errorCode);
        UnitySendMessage(gameObject, callbackId, new JSONObject(data).toString(), errorJson);
    }

    public static void UnitySendNativeException(String gameObject, String callbackId, Throwable ex) {
        // Defaults the diagnostics to "none", so every exception message ends with "
        // Diagnostics=none".
        UnitySendNativeException(gameObject, callbackId, ex, "none");
    }

    public static void UnitySendNativeException(String gameObject, String callbackId, Throwable ex, String objDiagnostics) {
        String errorJson = GetJsonForException(ex, objDiagnostics);
        Map<String, Object> data = GetDataWithStatus(false, null);
        UnitySendMessage(gameObject, callbackId, new JSONObject(data).toString(), errorJson);
    }

    public static void UnitySendLogMessage(String gameObject, String callbackId, String logTag, int logLevel, int logCode, String logMessage) {
        Map<String, Object> data = GetDataWithStatus(true, null);
        String logJson = GetJsonForLog(logTag, logLevel, logCode, logMessage);
        // The log JSON travels in the error slot while status is true, so a non-empty error string
        // alone does not mean failure.
        UnitySendMessage(gameObject, callbackId, new JSONObject(data).toString(), logJson);
    }

    public static String GetJsonForException(Throwable ex, String objDiagnostics) {
        // For a JSONException with message m, this gives "exceptionName=org.json.JSONException
        // exceptionMessage=m Stacktrace=... Diagnostics=none" under code 10002.
        String errorMessage = "exceptionName=" + ex.getClass().getCanonicalName() + " exceptionMessage=" + ex.getMessage() + " Stacktrace=" + Log.getStackTraceString(ex) + " Diagnostics=" + objDiagnostics;
        return GetJsonForError(ExceptionToErrorCodeMap(ex), errorMessage);
    }

    public static String GetJsonForError(int errorCode) {
        return GetJsonForError(errorCode, "");
    }

    public static String GetJsonForLog(String logTag, int logLevel, int logCode, String logMessage) {
        Map<String, Object> _data = new HashMap<>();
        _data.put("logLevel", logLevel);
        _data.put("logCode", logCode);
        _data.put("logMessage", logMessage);
        _data.put("logTag", logTag);
        return new JSONObject(_data).toString();
    }

    public static String GetJsonForError(int errorCode, String errMessage) {
        Map<String, Object> _data = new HashMap<>();
        // HashMap keeps no key order, so the order of errorCode and errorMessage in the output can
        // vary.
        _data.put("errorCode", errorCode);
        _data.put("errorMessage", errMessage);
        return new JSONObject(_data).toString();
    }

    public static Map<String, Object> GetDataWithStatus(boolean status, Map<String, Object> data) {
        // Given a map, this changes and returns that same map and overwrites any existing status
        // key; given null, it returns a new map.
        if (data == null) {
            data = new HashMap<>();
        }
        data.put("status", status);
        return data;
    }

    // Wraps the callback id, data and error JSON into one message for the Unity "InvokeCallback" handler.
    public static void UnitySendMessage(String gameObjName, String callbackId, String data, String error) {
        Map<String, Object> map = new HashMap<>();
        map.put("callbackId", callbackId);
        map.put("data", data);
        map.put("error", error);
        // Unity delivers this to a method named InvokeCallback on the named object. The data and
        // error values are already JSON strings, so they end up as escaped strings inside the
        // outer object, not as nested objects.
        UnityPlayer.UnitySendMessage(gameObjName, "InvokeCallback", new JSONObject(map).toString());
    }

    /**
     * Only JSONException and RemoteException, including their subclasses, get their own codes;
     * anything else maps to UNEXPECTED_EXCEPTION.
     */
    public static int ExceptionToErrorCodeMap(Throwable ex) {
        if (ex instanceof JSONException) {
            return BillingService.JSON_EXCEPTION;
        }
        if (ex instanceof RemoteException) {
            return BillingService.REMOTE_EXCEPTION;
        }
        return BillingService.UNEXPECTED_EXCEPTION;
    }
}
