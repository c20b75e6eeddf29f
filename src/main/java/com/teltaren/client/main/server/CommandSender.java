package com.teltaren.client.main.server;

import android.os.Bundle;

import com.google.gson.Gson;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.data.api.ApiException;
import com.teltaren.client.main.data.api.ApiResponse;
import com.teltaren.client.main.exceptions.OException;
import com.teltaren.client.main.server.component.Connector;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Sends one command through a Connector and hands the reply's Data to the result. A reply whose
 * status is not OK becomes an ApiException with its ApiStatusCode, or, for a status code that
 * enum does not know (such as "work_day_not_started"), an OException carrying that code.
 */
public class CommandSender {
    private static final String TAG = "CommandSender";

    /**
     * Same as passing a null version, so the Connector overload without a version is used.
     */
    public void run(Connector connector, String command, Bundle params, Result result) {
        run(connector, command, params, result, null);
    }

    /**
     * Without a version the Connector overload that adds version "2" for its own commands is used.
     * A command given while the socket is still connecting or closed waits in the Connector, so the
     * socket is (re)opened with the resend armed; the lock keeps onConnected from running between.
     */
    public void run(Connector connector, String command, Bundle params, Result result, String version) {
        // With no Connector, the error is reported at once and nothing is sent.
        if (connector == null) {
            result.OnError(new Exception(OApplication.getAppContext().getString(R.string.error_connect_to_server)));
            return;
        }
        // Every call gets a fresh request id, so each reply reaches only the listener of its own
        // request.
        String requestId = UUID.randomUUID().toString();
        Connector.OnServerResponseListener listener = (response, error) -> onResponse(command, response, error, result);
        try {
            synchronized (connector) {
                if (version == null) {
                    connector.sendCommand(requestId, command, params, listener);
                } else {
                    connector.sendCommand(requestId, command, params, version, listener);
                }
                if (!connector.isOpen() || connector.isConnecting()) {
                    connector.reconnect();
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
            result.OnError(e);
        }
    }

    /**
     * An exception thrown by OnResult also goes to OnError.
     */
    private void onResponse(String command, String json, Exception error, Result result) {
        if (error != null) {
            result.OnError(error);
            return;
        }
        try {
            // A null or empty reply parses to a null response, so getData throws and the outer
            // catch reports the error.
            ApiResponse response = new Gson().fromJson(json, ApiResponse.class);
            Object data;
            try {
                data = response.getData(json);
            } catch (ApiException e) {
                // Known status codes are rethrown as they are. For unknown ones, the raw
                // "StatusCode" text is read from the JSON again. If that key is missing, a
                // JSONException goes to OnError instead.
                if (!e.getStatusCode().isUnknownStatus()) throw e;
                OException statusError = new OException(e.getMessage());
                statusError.setStatusCode(new JSONObject(json).getString("StatusCode"));
                throw statusError;
            }
            result.OnResult(data);
        } catch (Exception e) {
            // Only the command name and the message are logged here, not the stack trace.
            AppLog.writeToLog(TAG, String.format("%s: %s", command, e.getMessage()));
            result.OnError(e);
        }
    }

    /** The callback of a server call. */
    public interface Result {
        /**
         * If OnResult throws, OnError is then called for the same reply, so both can run once
         * each.
         */
        void OnResult(Object data) throws Exception;

        void OnError(Exception error);
    }

    /** A Result that is told before its request starts. */
    public interface ResultEx extends Result {
        void OnBeforeStart();
    }
}
