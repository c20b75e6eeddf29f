/*
 * Keeps one WebSocket open to a single URL, sends JSON commands and 16 KiB file parts over it, and
 * routes each text reply to the listener registered under the same RequestId. Each sendCommand
 * overload first records the request in m_responseCallbacks with a 30-second timer, so it stays
 * pending until a reply matches it or the list is cleared. Connecting runs on a background thread,
 * and the library's listener callbacks update the shared m_isConnecting, m_isConnected and
 * m_isReconnecting flags. reconnect() posts a retry one second later through a Handler, and the
 * next successful connection resends the pending requests.
 */
package com.teltaren.client.main.server.component;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector extends WebSocketAdapter implements WebSocketListener {

    private final static String TAG = "Connector";

    /**
     * Keyed by RequestId. A timer that fires cancels and clears every entry here, not only its
     * own, and then calls reconnect().
     */
    private final HashMap<String, Timer> responseCallbackTimers = new HashMap<>();
    /**
     * Each entry is a map holding "callback" and "RequestId", plus either "command", "params" and
     * "version" or "buffer", "path" and "number". Sending does not remove an entry; only a
     * matching reply (removeCallback) or clearResponseList does, so resendCommands can send the
     * same request again.
     */
    ArrayList<HashMap<String,Object>> m_responseCallbacks = new ArrayList<>();
    /**
     * A Handler built without a Looper argument binds to the calling thread's Looper, so the
     * Connector has to be created on a thread that has one.
     */
    Handler m_handler = new Handler();
    Boolean m_isReconnecting = false;
    Boolean m_isConnecting = false;
    Boolean m_isConnected = false;
    /**
     * Set by reconnect() and consumed by onConnected. A first connection that follows no
     * reconnect() call therefore sends nothing that was queued earlier.
     */
    Boolean m_needResend = false;
    /**
     * close() clears this so the disconnect it starts does not schedule a reconnect;
     * onDisconnected sets it back to true afterwards.
     */
    Boolean m_canReconnect = true;
    WebSocket m_ws = null;
    OnServerConnectListener m_serverConnectListener = null;
    String m_targetURL;
    Thread m_thread = null;
    /**
     * Counts WebSocketException failures from connect(). It is reset by onConnected and after the
     * fifth failure.
     */
    int m_errorRepeat = 0;
    String m_tag;

    public synchronized HashMap<String, Timer> getResponseCallbackTimers() {
        return responseCallbackTimers;
    }

    /**
     * Connecting starts inside the constructor, so a listener set later through
     * setServerConnectListener only sees results that arrive after it has been set.
     */
    public Connector(String targetURL, Boolean isService) {

        if (isService){
            m_tag = "service_socket";
        }else{
            m_tag = "socket";
        }
        m_targetURL = targetURL;
        AppLog.writeToLog("TAG",m_tag);
        connectToServer();
    }

    public Boolean isConnecting() {
        return this.m_isConnecting;
    }

    public String target_url() {
        return this.m_targetURL;
    }

    public void setServerConnectListener(OnServerConnectListener listener) {
        m_serverConnectListener = listener;
    }

    /**
     * Asks the socket itself, so it can disagree with m_isConnected, which changes only in the
     * listener callbacks.
     */
    public Boolean isOpen() {
        return m_ws != null && m_ws.isOpen();
    }

    /**
     * The entry and its timer are registered before sending, so a fast reply already finds its
     * callback. When the socket is not connected the request waits in the list until a connection
     * that follows reconnect() resends it. If the send throws, the exception reaches the caller
     * while the entry stays registered.
     */
    public void sendCommand(String requestId, String command, Bundle params, String version, OnServerResponseListener callback) throws Exception {

        synchronized (this) {
            HashMap<String, Object> cb_fields = new HashMap<String, Object>();
            cb_fields.put("callback", callback);
            cb_fields.put("command", command);
            cb_fields.put("RequestId", requestId);
            cb_fields.put("params", params);
            cb_fields.put("version", version);

            this.addCallback(cb_fields);

            if (m_isConnected) {
                this.sendCommand(cb_fields);
            }
        }
    }

    /**
     * The stored buffer is never sent. sendCommand(path, partNumber) reads the part from the file
     * and sends it whether or not m_isConnected is set. The reply is matched in onTextMessage
     * against "version_fileToken_partNumber", so requestId only finds its callback when it has
     * that form. Because the entry contains "buffer", a resend skips it.
     */
    public void sendCommand(String requestId, byte[] buffer, String path, int partNumber, OnServerResponseListener callback) throws Exception {

        synchronized (this) {
            HashMap<String, Object> cb_fields = new HashMap<String, Object>();
            cb_fields.put("callback", callback);
            cb_fields.put("RequestId", requestId);
            cb_fields.put("buffer", buffer);
            cb_fields.put("path", path);
            cb_fields.put("number", partNumber);

            this.addCallback(cb_fields);

            this.sendCommand(path, partNumber);
        }
    }

    /**
     * command must be non-null. GetTaskList and GetFormComments are given version "2"; every other
     * command is sent without a version property.
     */
    public void sendCommand(String requestId, String command, Bundle params, OnServerResponseListener callback) throws Exception {
        synchronized (this) {
            HashMap<String, Object> cb_fields = new HashMap<String, Object>();
            cb_fields.put("callback", callback);
            cb_fields.put("command", command);
            cb_fields.put("RequestId", requestId);
            cb_fields.put("params", params);
            if (command.equals("GetTaskList")) {
                cb_fields.put("version", "2");
            } else if (command.equals("GetFormComments")) {
                cb_fields.put("version", "2");
            }
            this.addCallback(cb_fields);
            if (m_isConnected) {
                this.sendCommand(cb_fields);
            }
        }
    }

    /**
     * When a thread is still alive but not connected, the reference is dropped and nothing new
     * starts, so it is the following call that creates a thread. Example: the first call starts
     * thread A; a second call during A's handshake nulls m_thread and returns; a third call starts
     * thread B.
     */
    public void connectToServer() {

        if (m_thread != null && m_thread.isAlive()) {
            if (!m_isConnected) {
                AppLog.writeToLog(m_tag, "THREAD EXIST and no connected");
                m_thread = null;
                return;
            } else {
                AppLog.writeToLog(m_tag, "THREAD EXIST and connected");
            }
        }

        // Reached with a live thread only in the connected case, which creates no second thread.
        if (m_thread != null && m_thread.isAlive()) {
            AppLog.writeToLog(m_tag, "not create thread");
            return;
        }

        synchronized (this) {
            m_isConnecting = true;
        }

        m_thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // A socket that is still open is closed before m_ws is replaced. The ws !=
                    // m_ws check in onDisconnected ignores events from a socket that has already
                    // been replaced.
                    if (m_ws != null && m_ws.isOpen()) {
                        m_ws.sendClose();
                        m_ws.disconnect();
                    }
                    WebSocketFactory factory = new WebSocketFactory();
                    // 30000 is the connect timeout in milliseconds passed to the library's
                    // factory.
                    m_ws = factory.createSocket(m_targetURL, 30000);
                    m_ws.addListener(Connector.this);
                    // An interval of 0 turns off the library's automatic ping frames.
                    m_ws.setPingInterval(0);
                    m_ws.addExtension("permessage-deflate");
                    AppLog.writeToLog(m_tag, String.format("m_ws connect: %s", m_targetURL));
                    // Blocks this thread until the handshake succeeds or fails. Success arrives as
                    // onConnected on this listener.
                    m_ws.connect();

                } catch (WebSocketException e) {
                    Log.e(TAG, e.getMessage(), e);
                    m_errorRepeat++;
                    AppLog.writeErrorToLog(m_tag, "Connector.java Возникла ошибка с сокетом code1");
                    synchronized (this) {
                        m_isConnecting = false;
                        m_isReconnecting = false;
                    }

                    if (m_errorRepeat < 5) {

                        reconnect();
                    } else {
                        m_errorRepeat = 0;

                        onErrorServerConnect(e);
                        clearResponseList();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    AppLog.writeErrorToLog(m_tag, "Connector.java Возникла ошибка с сокетом code2");
                    synchronized (this) {
                        m_isConnecting = false;
                        m_isReconnecting = false;
                    }

                    onErrorServerConnect(e);
                    reconnect();
                }
            }
        });
        m_thread.start();
    }

    /**
     * close() drops all timers but keeps the pending callbacks, so this gives each pending
     * RequestId without a timer a fresh 30-second one before connecting.
     */
    public void open() {
        if (m_ws != null && m_ws.isOpen()) {
            return;
        }
        synchronized (this) {
            for (HashMap<String, Object> cb : m_responseCallbacks) {
                String key = (String) cb.get("RequestId");
                if (!getResponseCallbackTimers().containsKey(key)) {
                    getResponseCallbackTimers().put(key, timer());
                }
            }
        }
        connectToServer();
    }

    /**
     * Does nothing if the socket is not open, which leaves m_canReconnect unchanged. Pending
     * callbacks stay in m_responseCallbacks, and open() can later give them timers again.
     */
    public void close() {

        AppLog.writeToLog(m_tag, "close");

        if (m_ws == null || !m_ws.isOpen()) {
            return;
        }

        synchronized (this) {
            m_canReconnect = false;
            for (Timer t : getResponseCallbackTimers().values()) {
                if (t != null) {
                    t.cancel();
                }
            }
            getResponseCallbackTimers().clear();
            m_thread = null;
            m_isConnecting = false;
            m_isConnected = false;
            m_isReconnecting = false;
            m_ws.disconnect();
        }
    }

    /**
     * Resets the failure counter and tells the listener about success with a null error. Resending
     * happens only if reconnect() ran since the last resend. Example: a request queued before the
     * very first connection stays unsent until its 30-second timer fires, calls reconnect(), and
     * the next connection resends it.
     */
    @Override
    public void onConnected(WebSocket ws, Map<String, List<String>> headers) throws Exception {

        super.onConnected(ws, headers);

        synchronized (this) {

            AppLog.writeToLog("WebSocket", "connected_" + this);

            m_isConnecting = false;
            m_isConnected = true;
            m_isReconnecting = false;

            m_errorRepeat = 0;

            onServerConnect();

            if (m_needResend) {

                m_needResend = false;
                resendCommands();
            }
        }
    }

    @Override
    public void onConnectError(WebSocket ws, WebSocketException exception) throws Exception {
        AppLog.writeToLog("WS_ERROR", "Connector_onConnectError_" + exception.getMessage());
        super.onConnectError(ws, exception);
    }

    /**
     * Only a close started by the server fails the pending callbacks; after a close started by the
     * client they are kept for resending. Reconnecting is skipped once, after close(), and then
     * allowed again.
     */
    @Override
    public void onDisconnected(WebSocket ws, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {

        super.onDisconnected(ws, serverCloseFrame, clientCloseFrame, closedByServer);

        synchronized (this) {

            if (ws != m_ws) {
                return;
            }

            AppLog.writeToLog(m_tag, "disconnected_" + this);

            m_isConnecting = false;
            m_isConnected = false;
            m_isReconnecting = false;

            if (closedByServer) {

                AppLog.writeToLog(m_tag, "clearResponseList() - close by server");
                clearResponseList();
            }

            if (m_canReconnect) {

                AppLog.writeToLog(m_tag, "reconect after disconnect");
                reconnect();
            }

            m_canReconnect = true;
        }
    }

    /**
     * Calls every pending listener with a null response and an exception carrying a fixed
     * connection-error message. The calls run while this object is locked, and afterwards the list
     * is emptied.
     */
    void clearResponseList() {

        synchronized (this) {

            AppLog.writeToLog(m_tag, "clear response list");

            int count = m_responseCallbacks.size();

            for (int h = 0; h < count; h++) {

                HashMap<String, Object> m_responseCallback = m_responseCallbacks.get(h);
                OnServerResponseListener callback = (OnServerResponseListener) m_responseCallback.get("callback");

                String m_requestIdentifier = (String) m_responseCallback.get("RequestId");

                AppLog.writeToLog(m_tag, String.format("can not execute request: %s", m_requestIdentifier));

                if (callback != null) {
                    callback.OnResult(null, new Exception("Ошибка подключения!"));
                }
            }

            m_responseCallbacks.clear();
        }
    }

    /**
     * Sends every pending entry again in list order, leaving each entry registered so that a later
     * reply can still match it.
     */
    void resendCommands() throws Exception {

        synchronized (this) {

            AppLog.writeToLog(m_tag, "re-send commands");

            int count = m_responseCallbacks.size();

            for (int h = 0; h < count; h++) {

                HashMap<String, Object> cb_fields = m_responseCallbacks.get(h);

                // These two commands are not sent again and are not removed either, so they stay
                // pending until a reply arrives or the list is cleared.
                if (Objects.equals(cb_fields.get("command"), "SaveLocation") || Objects.equals(cb_fields.get("command"), "RequestImageRecognition")) {
                    // image recognition requests are not resent; their params are broadcast as failed instead
                    if (Objects.equals(cb_fields.get("command"), "RequestImageRecognition")) {
                        // The Bundle of parameters is serialized with Gson and broadcast locally
                        // under the action "receivedErrorRequestImageRecognition" in the "data"
                        // extra.
                        Object params = cb_fields.get("params");
                        String json = new Gson().toJson(params);
                        Intent intent = new Intent("receivedErrorRequestImageRecognition");
                        intent.putExtra("data", json);
                        LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                    }
                    continue;
                }

                if (cb_fields.containsKey("RequestId")) {

                    String m_requestIdentifier = (String) cb_fields.get("RequestId");
                    AppLog.writeToLog(m_tag, "re-send command: " + m_requestIdentifier);
                }

                // Entries for file parts reach this call but only log and return, because they
                // contain "buffer".
                this.sendCommand(cb_fields);
            }
        }
    }

    /**
     * Every registration starts its own 30-second timer, stored under its RequestId.
     */
    private synchronized void addCallback(HashMap<String, Object> cb) {
        m_responseCallbacks.add(cb);
        getResponseCallbackTimers().put((String) cb.get("RequestId"), timer());
    }

    /**
     * A single request waiting 30 seconds is treated as a connection problem: the task cancels
     * every timer, empties the map and calls reconnect(). It removes no callbacks, so the
     * following connection resends them. Each java.util.Timer runs its own background thread until
     * it is cancelled.
     */
    private synchronized Timer timer() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public synchronized void run() {
                AppLog.writeToLog("timer","----- schedule clear responseCallbackTimers " + getResponseCallbackTimers().size());
                ArrayList<Timer> result = new ArrayList<>(getResponseCallbackTimers().values());
                for (int i = 0; i < result.size(); i++) {
                    Timer timer = result.get(i);
                    if(timer == null){
                        continue;
                    }
                    timer.cancel();
                }
                getResponseCallbackTimers().clear();
                reconnect();
            }
        }, 1000*30);
        return timer;
    }

    /**
     * List.remove uses HashMap.equals, which compares contents, so of two entries with identical
     * contents the first one in the list is removed.
     */
    private synchronized void removeCallback(HashMap<String, Object> cb) {
        m_responseCallbacks.remove(cb);
        String key = (String) cb.get("RequestId");
        Timer timer = getResponseCallbackTimers().get(key);
        if(timer == null){
            return;
        }
        timer.cancel();
        getResponseCallbackTimers().remove(key);
    }

    /**
     * Matches one reply to its pending request. The lock is released between tries so a sender can
     * register the entry meanwhile. While the list is empty, or no entry matches, the loop sleeps
     * 1 ms and tries again. Example: count goes up after each sleep and stops the loop once it
     * exceeds 10, which gives at most 11 sleeps. Invalid JSON or a missing RequestId ends the loop
     * at once.
     */
    @Override
    public void onTextMessage(WebSocket ws, String message) {

        boolean isFind = true;
        int count = 0;

        // retries briefly while no matching callback has been registered yet
        while (isFind) {
            synchronized (this) {

                if(!m_responseCallbacks.isEmpty()){
                    try {
                        AppLog.writeToLog("socket", String.format("response: %s", message));
                        JSONObject resp = new JSONObject(message);
                        String rid = resp.getString("RequestId");
                        // A RequestId that reads as the text "null", in any letter case, marks a
                        // reply to a file part.
                        if (rid.equalsIgnoreCase("null")) {

                            // file part responses are matched by "version_fileToken_partNumber"
                            JSONObject data = resp.getJSONObject("Data");
                            int fileToken = data.getInt("FileToken");
                            int partNumber = data.getInt("PartNumber");

                            int version = Components.sharedProject().getVersion();
                            // Example: project version 3, FileToken 17 and PartNumber 2 give
                            // "3_17_2", which is compared without regard to case against each
                            // stored RequestId.
                            String request_id = String.format(Locale.getDefault(), "%d_%d_%d", version, fileToken, partNumber);

                            for (int h = 0; h < m_responseCallbacks.size(); h++) {
                                HashMap<String, Object> cb_fields = m_responseCallbacks.get(h);
                                String requestIdentifier = (String) cb_fields.get("RequestId");
                                AppLog.writeToLog(m_tag, String.format("remove exist request_id = %s", requestIdentifier));
                                if (requestIdentifier != null && requestIdentifier.equalsIgnoreCase(request_id)) {

                                    // Listener exceptions are logged, and the entry is still
                                    // removed after the call.
                                    try {
                                        Log.i("SEND", message);
                                        OnServerResponseListener callback = (OnServerResponseListener) cb_fields.get("callback");
                                        if (callback != null) {
                                            callback.OnResult(message, null);
                                        }
                                    } catch (Exception e) {
                                        AppLog.writeErrorToLog(m_tag, "Connector.java Возникла ошибка с сокетом code3");
                                    }

                                    removeCallback(cb_fields);

                                    isFind = false;
                                    break;
                                }
                            }

                            if (isFind) {
                                AppLog.writeToLog(m_tag, String.format(Locale.getDefault(), "m_responseCallbacks not found for request id=%s", request_id));
                            }
                        } else {

                            for (int h = 0; h < m_responseCallbacks.size(); h++) {

                                HashMap<String, Object> cb_fields = m_responseCallbacks.get(h);

                                String requestIdentifier = (String) cb_fields.get("RequestId");

                                // The listener receives the whole raw reply text, not only its
                                // data part.
                                if (requestIdentifier != null && requestIdentifier.equalsIgnoreCase(rid)) {

                                    try {

                                        OnServerResponseListener callback = (OnServerResponseListener) cb_fields.get("callback");
                                        if (callback != null) {

                                            callback.OnResult(message, null);
                                        }
                                    } catch (Exception e) {
                                        AppLog.writeErrorToLog(m_tag, "Connector.java Возникла ошибка с сокетом code4");
                                        AppLog.writeToLog(m_tag, String.format("recieve responce: %s, error: %s", cb_fields.get("command"), e.getLocalizedMessage()));
                                    }

                                    removeCallback(cb_fields);

                                    isFind = false;
                                    break;
                                }
                            }

                            if (isFind) {

                                AppLog.writeToLog(m_tag, String.format("m_responseCallbacks not found for request2 id: %s", rid));
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.writeErrorToLog(m_tag, "Connector_" + e.getMessage());
                        isFind = false;
                    }
                }
            }

            if (isFind) {
                try {
                    Thread.sleep(1);
                    count++;
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                if (count > 10) {
                    isFind = false;
                }
            }
        }
    }

    /**
     * Both flags are cleared so that reconnect() is able to schedule a new attempt.
     */
    @Override
    public void onError(WebSocket ws, WebSocketException cause) {

        synchronized (this) {
            AppLog.writeToLog("WebSocket", String.format("WS_ERROR - %s", cause.getLocalizedMessage()));
            m_isConnecting = false;
            m_isReconnecting = false;
            reconnect();
        }
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {

        AppLog.writeToLog("WS_ERROR", "Connector_onMessageError_" + cause.getMessage());
        super.onMessageError(websocket, cause, frames);
    }

    /**
     * Recovers the same way as onError: the flags are cleared and a reconnect is scheduled.
     */
    @Override
    public void onUnexpectedError(WebSocket ws, WebSocketException cause) {

        synchronized (this) {
            AppLog.writeToLog(m_tag, String.format("ERROR1 - %s", cause.getLocalizedMessage()));
            m_isConnecting = false;
            m_isReconnecting = false;
            reconnect();
        }
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {

        AppLog.writeToLog("WS_ERROR", "Connector_handleCallbackError_" + cause.getMessage());
        super.handleCallbackError(websocket, cause);
    }

    /**
     * Runs on the Handler's thread one second after reconnect(). m_isReconnecting stays true while
     * that attempt is in progress, so further reconnect() calls do nothing until a connection
     * callback or a failure clears it.
     */
    Runnable m_delayedReconnection = new Runnable() {

        @Override
        public void run() {
            synchronized (this) {
                if (m_isReconnecting) {

                    AppLog.writeToLog(m_tag, "m_delayedReconnection - reconnecting...");
                    connectToServer();

                } else {

                    AppLog.writeToLog(m_tag, "skip reconecting");
                    m_handler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * Does nothing while a retry is already pending. Otherwise it replaces any queued retry with
     * one due in 1000 ms and marks pending requests for resending.
     */
    public void reconnect() {

        synchronized (this) {
            if (!m_isReconnecting) {

                m_isReconnecting = true;
                m_needResend = true;
                m_handler.removeCallbacks(m_delayedReconnection);
                m_handler.postDelayed(m_delayedReconnection, 1000);
                AppLog.writeToLog(m_tag, "reconnecting");
            }
        }
    }

    /**
     * Adds one value to a JSON object according to its type. ArrayList elements go through the
     * array overload, and Integer, Long and Boolean become JSON numbers or booleans. A Date
     * becomes local time with no zone, in the form yyyy-MM-dd'T'HH:mm:ss.SSS. Any other value is
     * cast to String, so other types throw ClassCastException, and Gson stores a null value as
     * JSON null.
     */
    void addObject(String name, Object value, JsonObject json) throws Exception {

        if (value instanceof ArrayList<?>) {

            ArrayList<?> value1 = (ArrayList<?>) value;

            JsonArray filters = new JsonArray();

            for (int j = 0; j < value1.size(); j++) {
                Object item = value1.get(j);
                addObject(item, filters);
            }

            json.add(name, filters);
        } else if (value instanceof Date) {
            Date dt = (Date) value;
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            String dt_str = sdf.format(dt);

            json.addProperty(name, dt_str);
        } else if (value instanceof Integer) {
            Integer intValue = (Integer) value;
            json.addProperty(name, intValue);
        } else if (value instanceof Long) {
            Long longValue = (Long) value;
            json.addProperty(name, longValue);
        } else if (value instanceof Boolean) {
            Boolean boolValue = (Boolean) value;
            json.addProperty(name, boolValue);
        } else if (value instanceof Double) {
            Double d = (Double) value;
            // "%f" always gives six decimals, and a locale's decimal comma is turned into a dot.
            // Example: 1.5 in a comma locale gives "1,500000" and then "1.500000". The value is
            // sent as a JSON string, not as a number.
            String dvalue = String.format(Locale.getDefault(), "%f", d);
            dvalue = dvalue.replace(",", ".");
            json.addProperty(name, dvalue);
        } else {
            json.addProperty(name, (String) value);
        }
    }

    /**
     * A Bundle becomes one JSON object. Inside a Bundle, array values must be Strings or null, and
     * other value types, Long among them, throw. Nested lists are flattened into the same array,
     * so [[1,2],3] gives [1,2,3]. Top-level values of other types, null among them, are skipped
     * without any error.
     */
    void addObject(Object value, JsonArray filters) throws Exception {

        if (value instanceof Bundle) {

            Bundle dict = (Bundle) value;

            JsonObject item = new JsonObject();

            Set<String> keys = dict.keySet();

            for (String key : keys) {

                Object value1 = dict.get(key);

                if (value1 == null) {

                    item.add(key, new JsonNull());

                } else if (value1 instanceof String) {

                    String value2 = (String) value1;

                    item.addProperty(key, value2);

                } else if (value1 instanceof Integer) {

                    Integer value2 = (Integer) value1;

                    item.addProperty(key, value2);

                } else if (value1 instanceof Boolean) {

                    Boolean value2 = (Boolean) value1;

                    item.addProperty(key, value2);

                } else if (value1 instanceof Double) {

                    Double d = (Double) value1;
                    String dvalue = String.format(Locale.getDefault(), "%f", d);
                    dvalue = dvalue.replace(",", ".");

                    item.addProperty(key, dvalue);

                } else if (value1 instanceof Date) {

                    Date dt = (Date) value1;
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                    String dt_str = sdf.format(dt);

                    item.addProperty(key, dt_str);

                } else if (value1 instanceof ArrayList<?>) {

                    ArrayList<?> value2 = (ArrayList<?>) value1;

                    JsonArray valueArray = new JsonArray();

                    for (int j = 0; j < value2.size(); j++) {

                        Object value3 = value2.get(j);

                        if (value3 == null) {

                            valueArray.add(new JsonNull());

                        } else {

                            JsonPrimitive value4 = new JsonPrimitive((String) value3);
                            valueArray.add(value4);
                        }
                    }

                    item.add(key, valueArray);

                } else {

                    throw new Exception("Не корректный тип");
                }
            }

            filters.add(item);
        } else if (value instanceof Integer) {

            filters.add(new JsonPrimitive((Integer) value));

        } else if (value instanceof Boolean) {

            filters.add(new JsonPrimitive((Boolean) value));

        } else if (value instanceof ArrayList<?>) {

            ArrayList<?> value1 = (ArrayList<?>) value;

            for (int j = 0; j < value1.size(); j++) {
                Object item = value1.get(j);
                addObject(item, filters);
            }
        } else if (value instanceof String) {

            filters.add(new JsonPrimitive((String) value));
        }
    }

    /**
     * m_ws must already exist; the public overloads call this only while connected, and
     * resendCommands only after connecting. AddTask is built with org.json and gets no version
     * property. Every other command goes through addObject with Gson.
     */
    void sendCommand(HashMap<String, Object> cb_fields) throws Exception {

        if (cb_fields.containsKey("buffer")) {
            Log.e(TAG, "Connector_sendCommand_" + cb_fields);
            return;
        }

        Bundle params = (Bundle) cb_fields.get("params");
        String command = (String) cb_fields.get("command");
        String requestId = (String) cb_fields.get("RequestId");
        String version = (String) cb_fields.get("version");

        if (command != null && command.equals("AddTask")) {
            JSONObject obj = new JSONObject();
            obj.put("command", command);
            obj.put("RequestId", requestId);

            if (params != null) {
                JSONObject dataObject = new JSONObject();
                JsonObject json = new JsonObject();

                JSONArray subTasks = new JSONArray();
                JSONArray links = new JSONArray();

                Set<String> keys = params.keySet();
                for (String key : keys) {
                    Object value = params.get(key);
                    // SubTasks and Links must hold ArrayList<String>; their items are copied one
                    // by one into JSON arrays.
                    if (key.equals("SubTasks")) {
                        ArrayList<String> arr = (ArrayList<String>) value;
                        for (String str : arr) {
                            subTasks.put(str);
                        }
                        dataObject.put(key, subTasks);
                    } else if (key.equals("Links")) {
                        ArrayList<String> arr = (ArrayList<String>) value;
                        for (String str : arr) {
                            links.put(str);
                        }
                        dataObject.put(key, links);
                    } else if (key.contains("DateBegin") || key.contains("DateStart") || key.contains("DateEnd")) {
                        this.addObject(key, value, json);
                        String date = json.get(key).toString();
                        date = date.substring(1, date.length() - 1);
                        dataObject.put(key, date);
                    } else {
                        // Other values are stored as they are, so a Double stays a JSON number
                        // here, while the Gson path turns it into a string.
                        dataObject.put(key, value);
                    }
                }
                obj.put("data", dataObject);
            }
            String str_json = obj.toString();

            AppLog.writeToLog("socket", String.format("send: %s", str_json));

            m_ws.sendText(str_json, true);
        } else {
            JsonObject json = new JsonObject();

            json.addProperty("command", command);
            json.addProperty("RequestId", requestId);

            if (version != null) {
                json.addProperty("version", version);
            }

            if (params != null) {

                JsonObject dataValue = new JsonObject();
                Set<String> keys = params.keySet();

                for (String key : keys) {
                    Object value = params.get(key);
                    this.addObject(key, value, dataValue);
                }

                json.add("data", dataValue);
            }

            String str_json = json.toString();

            AppLog.writeToLog("socket", String.format("send: %s", str_json));

            m_ws.sendText(str_json, true);
        }
    }

    /**
     * Sends one 16 KiB part of a file as a binary message; partNumber counts from 1. Example: a
     * 40000-byte file with part 3 starts at 32768, and 7232 bytes remain, fewer than 16384, so
     * those 7232 bytes form the final part. Nothing is sent if the read returns fewer bytes than
     * requested. A part past the end of the file makes the size negative, and creating the array
     * then throws.
     */
    void sendCommand(String path, int partNumber) throws IOException {

        File file = new File(path);
        BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(file));

        long partSize = 1024 * 16;

        // partSize is a long, so the product is computed in long arithmetic.
        long start = (partNumber - 1) * partSize;

        buffer.skip(start);

        long available = file.length() - start;

        boolean finish = true;
        int current = (int) available;
        if (available > partSize) {
            finish = false;
            current = (int) partSize;
        }

        byte[] buf = new byte[current];

        int count = buffer.read(buf, 0, current);

        if (count > 0 && current == count) {
            if (finish) {
                m_ws.sendBinary(buf, finish);
            } else {
                m_ws.sendBinary(buf);
            }
        }

        buffer.close();
    }

    /**
     * Returns the live list rather than a copy, so callers must synchronize on this Connector when
     * they use it.
     */
    public ArrayList<HashMap<String, Object>> getResponseCallbacks() {
        return m_responseCallbacks;
    }

    public interface OnServerResponseListener {
        void OnResult(String response, Exception error);
    }

    public interface OnServerConnectListener {
        void OnResult(Exception error);
    }

    /**
     * Success is reported as a call with a null error.
     */
    private void onServerConnect() {

        if (m_serverConnectListener == null) {
            return;
        }

        Exception e = null;
        m_serverConnectListener.OnResult(e);
    }

    private void onErrorServerConnect(Exception error) {

        if (m_serverConnectListener == null) {
            return;
        }
        Exception e = this.checkError(error);
        m_serverConnectListener.OnResult(e);
    }

    /**
     * When the cause is a socket timeout, a refused connection or a rejected opening handshake,
     * the error is replaced by one carrying the localized error_connect_to_server text. Any other
     * exception is passed through unchanged.
     */
    private Exception checkError(Exception error) {
        if (error == null) {
            return null;
        }
        boolean isServerConnect = this.isServerConnect(error);
        if (isServerConnect) {
            return this.errorConnect();
        }

        return error;
    }

    private boolean isServerConnect(Exception error) {
        return this.isTimeout(error) || this.isConnect(error);
    }

    private boolean isTimeout(Exception error) {
        return error.getCause() instanceof SocketTimeoutException;
    }

    private boolean isConnect(Exception error) {
        return error.getCause() instanceof ConnectException ||
                error.getCause() instanceof OpeningHandshakeException;
    }

    private Exception errorConnect() {
        String err = OApplication.getAppContext().getString(R.string.error_connect_to_server);
        return new Exception(err);
    }
}
