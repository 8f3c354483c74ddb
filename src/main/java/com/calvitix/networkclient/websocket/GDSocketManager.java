/*
 * Serializes all socket work through a single action queue, so at most one connect, auth, ping,
 * close, logout or send is in progress at a time. Public methods only wrap their arguments in an
 * action map and post it to the "socket" dispatch queue. Each action runs from the head of
 * actionQueue and is finished either at once or later, when the matching socket callback arrives;
 * the next action then starts. Socket callbacks are moved to the main queue, and the code that
 * finishes actions hops back to the socket queue. After a successful auth, messages kept while
 * unauthenticated can be re-queued, and failed connections can be retried after a delay.
 */
package com.calvitix.networkclient.websocket;

import android.content.Context;
import android.util.Log;

import com.calvitix.networkclient.external.thread.Dispatch;
import com.calvitix.networkclient.external.thread.DispatchQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class GDSocketManager {

    public GDSocketManagerDelegate getDelegate() {
        return this.delegate;
    }
    public void setDelegate(GDSocketManagerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Optional listener for socket events; every notification is skipped while it is null.
     */
    private GDSocketManagerDelegate delegate;
    private boolean willAutoRetry;
    private int retryDelaySeconds;
    private boolean authSuccess;
    private String baseUrl;
    /**
     * Call id of the auth request in flight, used to tell the auth response apart from ordinary
     * responses.
     */
    private String authCallbackId;
    private boolean shouldSendPendingMessageAfterAuth;
    /**
     * Messages given to sendMessage or sendRequest that have not yet had a response, kept for
     * re-sending after auth.
     */
    private List<String> pendingMessages;
    private GDWebSocketClient conn;
    /**
     * Time of the last scheduled reconnect, used to space out retries.
     */
    private Date reconnectingDate;
    private DispatchQueue queue;
    /**
     * FIFO of pending actions; while an action runs it stays at index 0 and is removed only when
     * it finishes.
     */
    private List<AbstractMap<String, Object>> actionQueue;
    private AbstractMap<String, Object> currentActionData;
    private boolean isExecutingAction;
    /**
     * The message of the latest send action, removed from pendingMessages once its response
     * arrives.
     */
    private String currentPendingMessage;
    private Context context;

    public GDSocketManager(Context context, String baseURL) {
        this.context = context;
        // Must run before any wss connection, because handleStartConnection takes its socket
        // factory from the SSL context built here.
        SSLManager.start(context);
        this.baseUrl = baseURL;
        this.shouldSendPendingMessageAfterAuth = false;
        this.queue = new DispatchQueue("socket");
        this.actionQueue = new ArrayList<>();
        this.pendingMessages = new ArrayList<>();
    }

    /**
     * Only turns auto retry on; nothing in the class turns it off again.
     */
    public void setShouldAutoRetry(int retryAfterDelayInSeconds) {
        this.willAutoRetry = true;
        this.retryDelaySeconds = retryAfterDelayInSeconds;
    }

    public void setShouldSendPendingMessageAfterAuth(boolean shouldSendPendingMessageAfterAuth) {
        this.shouldSendPendingMessageAfterAuth = shouldSendPendingMessageAfterAuth;
    }

    public void startConnection() {
        AbstractMap<String, Object> actionData = new HashMap<>();
        actionData.put("method", "startConnection");
        this.queueAction(actionData);
    }

    public void sendPing(String payload) {
        AbstractMap<String, Object> actionData = new HashMap<>();
        actionData.put("method", "ping");
        AbstractMap<String, Object> data = new HashMap<>();
        data.put("data", payload);
        actionData.put("data", data);
        this.queueAction(actionData);
    }

    public void auth(String authData) {
        AbstractMap<String, Object> actionData = new HashMap<>();
        actionData.put("method", "auth");
        actionData.put("data", mapFromJSONString(authData));
        this.queueAction(actionData);
    }

    public void close() {
        AbstractMap<String, Object> actionData = new HashMap<>();
        actionData.put("method", "close");
        this.queueAction(actionData);
    }

    public void logout() {
        AbstractMap<String, Object> actionData = new HashMap<>();
        actionData.put("method", "logout");
        this.queueAction(actionData);
    }

    public void sendRequest(String callId, String method, String params) {
        AbstractMap<String, Object> actionData = new HashMap<>();
        actionData.put("method", "sendRequest");
        AbstractMap<String, Object> data = new HashMap<>();
        data.put("callId", callId);
        data.put("method", method);
        data.put("params", mapFromJSONString(params));
        actionData.put("data", data);
        this.queueAction(actionData);
    }

    public void sendMessage(String message) {
        AbstractMap<String, Object> actionData = new HashMap<>();
        actionData.put("method", "sendMessage");
        AbstractMap<String, Object> data = new HashMap<>();
        data.put("message", message);
        actionData.put("data", data);
        this.queueAction(actionData);
    }

    /**
     * Both the add and the scheduling check run on the socket queue, so actionQueue and
     * isExecutingAction are only changed from that queue.
     */
    private void queueAction(final AbstractMap<String, Object> actionData) {
        final GDSocketManager manager = this;
        Dispatch.dispatchAsync(this.queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                manager.actionQueue.add(actionData);
                manager.notifyNewActionAddedToQueue();
            }
        });
    }

    private void markStartExecutingAction() {
        this.isExecutingAction = true;
    }

    /**
     * Used by callbacks that run on the main queue, so that finishing still happens on the socket
     * queue.
     */
    private void markFinishExecutingActionWithQueue() {
        final GDSocketManager manager = this;
        Dispatch.dispatchAsync(this.queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                manager.markFinishExecutingAction();
            }
        });
    }

    /**
     * remove(Object) drops the first element equal to the current map; since the current action is
     * always taken from index 0, that head entry is the one removed.
     */
    private void markFinishExecutingAction() {
        this.isExecutingAction = false;
        if (this.currentActionData != null) {
            this.actionQueue.remove(this.currentActionData);
        }
        this.notifyFinishAction();
    }

    private void notifyNewActionAddedToQueue() {
        this.tryToProcessNewAction();
    }

    private void notifyFinishAction() {
        this.tryToProcessNewAction();
    }

    /**
     * While an action is running, new actions only wait in the queue; the finish path calls back
     * here to start the next one.
     */
    private void tryToProcessNewAction() {
        if (!isExecutingAction) {
            this.processNewAction();
        }
    }

    private void processNewAction() {
        if (this.actionQueue.size() > 0) {
            AbstractMap<String, Object> actionData = this.actionQueue.get(0);
            this.handleActionData(actionData);
        }
    }

    /**
     * Sets the busy flag before dispatching, so each handler either finishes the action itself or
     * leaves it open until a socket callback finishes it.
     */
    private void handleActionData(AbstractMap<String, Object> actionData) {
        this.markStartExecutingAction();
        this.currentActionData = actionData;
        String method = (String) actionData.get("method");
        AbstractMap<String, Object> data = null;
        if (actionData.containsKey("data")) {
            data = (AbstractMap<String, Object>) actionData.get("data");
        }

        // An unknown method finishes at once, so the queue never stalls on it.
        if (method.equals("startApp")) {
            this.handleStartApp();
        } else if (method.equals("startConnection")) {
            this.handleStartConnection();
        } else if (method.equals("ping")) {
            this.handlePing((String) (data.get("data")));
        } else if (method.equals("auth")) {
            this.handleAuth(data);
        } else if (method.equals("close")) {
            this.handleClose();
        } else if (method.equals("logout")) {
            this.handleLogout();
        } else if (method.equals("sendMessage")) {
            this.handleSendMessage((String) data.get("message"));
        } else if (method.equals("sendRequest")) {
            this.handleSendRequest(data);
        } else {
            Log.d("avachat", String.format("no such method %s", method));
            this.markFinishExecutingAction();
        }
    }

    private void handleStartApp() {
        this.markFinishExecutingAction();
    }

    /**
     * Already open means there is nothing to do. Otherwise the action stays open until the open
     * callback finishes it, or until the error or close callback does.
     */
    private void handleStartConnection() {
        if (this.isOpen()) {
            this.markFinishExecutingAction();
        } else {
            try {
                final GDSocketManager manager = this;
                // Every listener event is moved to the main queue before it touches manager state.
                conn = new GDWebSocketClient(new URI(baseUrl), new Draft_17(), new GDWebSocketClient.GDWebSocketListener() {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleOpenConnectionCallback();
                            }
                        });

                    }

                    @Override
                    public void onMessage(final String message) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleOnMessageCallback(message);
                            }
                        });
                    }

                    @Override
                    public void onClose(int code, final String reason, boolean remote) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleCloseConnectionCallback(code, reason);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception ex) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleExceptionWhenOpenCallback(ex);
                            }
                        });
                    }
                });

                // Only wss URLs get a socket from the shared SSL context; other URLs keep the
                // library's default socket.
                if (this.baseUrl.startsWith("wss")) {
                    SSLSocketFactory factory = SSLManager.sslContext.getSocketFactory();
                    this.conn.setSocket(factory.createSocket());
                }

                this.conn.connect();

            } catch (URISyntaxException e) {
                // A bad URL is reported like a failed open: conn is cleared, the delegate is told,
                // the action finishes and a retry may be scheduled.
                this.handleExceptionWhenOpenCallback(e);
            } catch (IOException e) {
                e.printStackTrace();
                // Reported as the socket's own errors are: through its listener, on the main queue.
                this.conn.onError(e);
            }
        }

    }

    /**
     * No reply is awaited, so the ping action finishes right after sending.
     */
    private void handlePing(String data) {
        this.send(data);
        this.markFinishExecutingAction();
    }

    /**
     * The auth action is left open after sending; it is finished by the auth response in
     * handleOnMessageCallback, or by the error or close callback.
     */
    private void handleAuth(AbstractMap<String, Object> data) {
        if (this.isAuth()) {
            this.markFinishExecutingAction();
        } else if (!this.isOpen()) {
            this.markFinishExecutingAction();
        } else if (data == null) {
            this.cleanUpToCloseSocket();
            this.sendExceptionNotification(errorData(403, "err:no_authentication"));
            this.markFinishExecutingAction();
        } else {
            GDSocketRequest request = new GDSocketRequest();
            request.callId = "auth_call_id_default";
            request.method = "auth";
            request.data = data;
            this.authCallbackId = request.callId;
            this.send(request.payload());
        }
    }

    /**
     * Close and logout send a request and wait; only the close callback finishes them.
     */
    private void handleClose() {
        if (!this.isOpen()) {
            this.markFinishExecutingAction();
        } else {
            GDSocketRequest request = new GDSocketRequest();
            request.callId = "close_call_id_default";
            request.method = "close_connection";
            this.send(request.payload());
        }
    }

    private void handleLogout() {
        if (!this.isOpen()) {
            this.markFinishExecutingAction();
        } else {
            GDSocketRequest request = new GDSocketRequest();
            request.callId = "close_call_id_default";
            request.method = "logout";
            this.send(request.payload());
        }
    }

    /**
     * The message is kept in pendingMessages before sending. Unauthenticated, the action finishes
     * at once and the message stays pending for a possible re-send after auth; authenticated, the
     * action waits for a response.
     */
    private void handleSendMessage(String message) {
        this.currentPendingMessage = message;
        this.pendingMessages.add(message);
        if (this.isAuth()) {
            this.send(message);
        } else {
            this.markFinishExecutingAction();
        }
    }

    /**
     * The data map holds callId, method and params, and is turned into the request JSON that is
     * then handled like a plain message.
     */
    private void handleSendRequest(AbstractMap<String, Object> data) {
        GDSocketRequest request = new GDSocketRequest(data);
        this.handleSendMessage(request.payload());
    }

    private boolean isOpen() {
        return this.conn != null && (this.conn.getReadyState() == WebSocket.READYSTATE.OPEN);
    }

    /**
     * authSuccess alone is not enough, because it can outlive a dropped connection until a
     * callback clears it.
     */
    public boolean isAuth() {
        return this.isOpen() && this.authSuccess;
    }

    /**
     * Clearing both fields means any later connection must authenticate again before messages are
     * sent.
     */
    private void cleanUpToCloseSocket() {
        this.authSuccess = false;
        this.conn = null;
    }

    /**
     * Socket callbacks clear conn on the main queue, and the socket can close at any time, so an
     * action that passed its open check may find no open connection here. Its frame is then
     * dropped: a ping finishes at once, and any other action is finished by the close callback.
     */
    private void send(String payload) {
        GDWebSocketClient conn = this.conn;
        if (conn != null) {
            try {
                conn.send(payload);
            } catch (WebsocketNotConnectedException e) {
            }
        }
    }

    /**
     * Each pending message is queued again as a new sendMessage action rather than sent here;
     * handleSendMessage puts it back into pendingMessages when that action runs.
     */
    private void handleFinishAuthConnection() {
        this.authSuccess = true;
        if (this.shouldSendPendingMessageAfterAuth) {
            for (String message: this.pendingMessages) {
                this.sendMessage(message);
            }
        }
        this.pendingMessages.clear();
    }

    /**
     * Every checkAndMarkFinish method runs on the socket queue and ends the current action only if
     * its method matches. A callback that arrives for an unrelated action, for example an ordinary
     * response during auth, therefore leaves that action running.
     */
    private void checkAndMarkFinishForOpenOrAuthAction() {
        final GDSocketManager manager = this;
        Dispatch.dispatchAsync(this.queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (manager.isExecutingAction) {
                    String currentMethod = (String) manager.currentActionData.get("method");
                    if (currentMethod.equals("startConnection") || currentMethod.equals("auth")) {
                        manager.markFinishExecutingAction();
                    }
                }
            }
        });
    }

    private void checkAndMarkFinishForResponse() {
        final GDSocketManager manager = this;
        Dispatch.dispatchAsync(this.queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (manager.isExecutingAction) {
                    String currentMethod = (String) manager.currentActionData.get("method");
                    if (currentMethod.equals("sendMessage") || currentMethod.equals("sendRequest")) {
                        // The response has arrived, so the message is no longer pending and will
                        // not be re-sent after a later auth.
                        manager.pendingMessages.remove(manager.currentPendingMessage);
                        manager.markFinishExecutingAction();
                    }
                }
            }
        });
    }

    private void checkAndMarkFinishForClose() {
        final GDSocketManager manager = this;
        Dispatch.dispatchAsync(this.queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (manager.isExecutingAction) {
                    String currentMethod = (String) manager.currentActionData.get("method");
                    if (currentMethod.equals("close")) {
                        manager.markFinishExecutingAction();
                    }
                }
            }
        });
    }

    private void checkAndMarkFinishForLogout() {
        final GDSocketManager manager = this;
        Dispatch.dispatchAsync(this.queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (manager.isExecutingAction) {
                    String currentMethod = (String) manager.currentActionData.get("method");
                    if (currentMethod.equals("logout")) {
                        manager.markFinishExecutingAction();
                    }
                }
            }
        });
    }

    private void handleOpenConnectionCallback() {
        this.sendOpenNotification();
        this.markFinishExecutingActionWithQueue();
    }

    /**
     * Ends whichever open, auth, close or send action was waiting, since no callback for it will
     * come after the failure.
     */
    private void handleExceptionWhenOpenCallback(Exception exception) {
        this.cleanUpToCloseSocket();
        this.sendExceptionNotification(errorData(0, exception.toString()));
        this.checkAndMarkFinishForOpenOrAuthAction();
        this.checkAndMarkFinishForClose();
        this.checkAndMarkFinishForResponse();

        // Retries only if none was scheduled within the delay. Example: with a 5 second delay and
        // the last retry 3 seconds ago, 3000 > 5000 is false, so no new retry is scheduled.
        if (this.willAutoRetry && (this.reconnectingDate == null || (new Date().getTime() - this.reconnectingDate.getTime() > this.retryDelaySeconds * 1000))) {
            this.reconnectingDate = new Date();
            final GDSocketManager manager = this;
            Dispatch.dispatchDelay(this.retryDelaySeconds, new Dispatch.Executor() {
                @Override
                public void execute() {
                    manager.startConnection();
                }
            });
        }
    }

    /**
     * Ends any waiting action of the five kinds; a null reason is sent as an empty string and the
     * code is boxed as Long.
     */
    private void handleCloseConnectionCallback(int code, String reason) {
        this.cleanUpToCloseSocket();
        AbstractMap<String, Object> closeData = new HashMap<String, Object>();
        if (reason != null) {
            closeData.put("reason", reason);
        } else {
            closeData.put("reason", "");
        }
        closeData.put("code", new Long(code));
        this.sendCloseNotification(closeData);
        this.checkAndMarkFinishForOpenOrAuthAction();
        this.checkAndMarkFinishForClose();
        this.checkAndMarkFinishForLogout();
        this.checkAndMarkFinishForResponse();
        // No auto retry after a normal close
        if (this.willAutoRetry && code != CloseFrame.NORMAL && (this.reconnectingDate == null || ((new Date().getTime() - this.reconnectingDate.getTime()) > this.retryDelaySeconds * 1000))) {
            // Uses the same spacing rule as the error path, but skips normal closes so that a
            // deliberate close does not reconnect.
            this.reconnectingDate = new Date();
            final GDSocketManager manager = this;
            Dispatch.dispatchDelay(this.retryDelaySeconds, new Dispatch.Executor() {
                @Override
                public void execute() {
                    manager.startConnection();
                }
            });
        }
    }

    private void didReceivePong(String data) {
        this.sendPing(data);
    }

    /**
     * Messages with a "method" key are server pushes, passed to the delegate as they are; all
     * others are responses matched by callId. Parsing yields a null map for empty input, and the
     * map lookups here expect a JSON object.
     */
    private void handleOnMessageCallback(String message) {
        Gson gson = new Gson();
        Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
        HashMap<String, Object> messageData = gson.fromJson(message, mapType);
        if (messageData.get("method") != null) {
            this.sendReceiveMessageNotification(messageData);
        } else {
            GDSocketResponse response = new GDSocketResponse(messageData);
            // An auth response without an error sets authSuccess; with or without an error it ends
            // the auth action and reaches the delegate.
            if (response.callId.equals(this.authCallbackId)) {
                if (response.errorData == null) {
                    this.handleFinishAuthConnection();
                }
                this.checkAndMarkFinishForOpenOrAuthAction();
                this.sendAuthNotification(response.data, response.errorData);
            } else {
                this.sendReceiveResponseNotification(response.callId, response.data, response.errorData);
                this.checkAndMarkFinishForResponse();
            }
        }
    }

    private void sendOpenNotification() {
        if (delegate != null) {
            delegate.socketManagerDidOpen(this);
        }
    }

    /**
     * Each notification passes its maps to the delegate as JSON strings, or null where a map is
     * null.
     */
    private void sendAuthNotification(AbstractMap<String, Object> data, AbstractMap<String, Object> errorData) {
        if (delegate != null) {
            delegate.socketManagerDidAuth(this, jsonStringFromMap(data), jsonStringFromMap(errorData));
        }
    }

    private void sendCloseNotification(AbstractMap<String, Object> closeData){
        if (delegate != null) {
            delegate.socketManagerDidClose(this, jsonStringFromMap(closeData));
        }
    }

    private void sendReceiveMessageNotification(AbstractMap<String, Object> messageData) {
        if (delegate != null) {
            delegate.socketManagerDidReceiveMessage(this, jsonStringFromMap(messageData));
        }
    }

    private void sendExceptionNotification(AbstractMap<String, Object> exception) {
        if (delegate != null) {
            delegate.socketManagerDidReceiveException(this, jsonStringFromMap(exception));
        }
    }

    private void sendReceiveResponseNotification(String callId, AbstractMap<String, Object> data, AbstractMap<String, Object> errorData) {
        if (delegate != null) {
            delegate.socketManagerDidReceiveResponse(this, callId, jsonStringFromMap(data), jsonStringFromMap(errorData));
        }
    }


    /**
     * Storing the code as Long makes Gson write 403, not 403.0, in the JSON the delegate gets.
     */
    private AbstractMap<String, Object> errorData(int code, String message) {
        AbstractMap<String, Object> errorData = new HashMap<String, Object>();
        errorData.put("error_code", new Long(code));
        errorData.put("message", message);
        return errorData;
    }

    /**
     * Numbers in the parsed map come back as Double, as Gson does for Object values, so an id sent
     * as 7 reads as 7.0.
     */
    private HashMap<String, Object> mapFromJSONString(String jsonString) {
        if (jsonString == null) {
            return null;
        } else {
            Gson gson = new Gson();
            Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
            return gson.fromJson(jsonString, mapType);
        }
    }

    private String jsonStringFromMap(AbstractMap<String, Object> map) {
        if (map == null) {
            return null;
        } else {
            Gson gson = new Gson();
            Type mapType = new TypeToken<AbstractMap<String, Object>>(){}.getType();
            return gson.toJson(map, mapType);
        }
    }

    private String errorString(int code, String message) {
        AbstractMap<String, Object> dict = new HashMap<>();
        dict.put("error_code", new Long(code));
        dict.put("message", message);
        return this.jsonStringFromMap(dict);
    }

    /**
     * Socket events reach these methods from the main queue; the 403 auth error is sent from the
     * socket queue.
     */
    public interface GDSocketManagerDelegate {
        public void socketManagerDidOpen(GDSocketManager manager);
        public void socketManagerDidAuth(GDSocketManager manager, String message, String error);
        public void socketManagerDidClose(GDSocketManager manager, String error);
        public void socketManagerDidReceiveMessage(GDSocketManager manager, String message);
        public void socketManagerDidReceiveException(GDSocketManager manager, String error);
        public void socketManagerDidReceiveResponse(GDSocketManager manager, String methodName, String message, String error);
    }

}
