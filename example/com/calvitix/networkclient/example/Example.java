/*
 * Drives the library end to end against a local BackendStub. First comes an HTTP get whose
 * parameters the stub's echo path sends back. Then a WebSocket session opens, authenticates, sends
 * one request and closes. Each delegate callback prints its name and arguments and records the
 * name in callbacks. MainLooperPump.until pumps the main looper while it polls that list, so the
 * code waits after the get, after the request and after the close. The three socket calls in
 * between go out back to back. The same token builds the backend and goes into the Authorization
 * header and the auth frame.
 */
package com.calvitix.networkclient.example;

import android.content.Context;

import com.calvitix.networkclient.MainLooperPump;
import com.calvitix.networkclient.httpclient.GDHttpClient;
import com.calvitix.networkclient.stubs.BackendStub;
import com.calvitix.networkclient.websocket.GDSocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's example, run by `mvn test -Dtest=Example`: against BackendStub, a GDHttpClient get
 * with a header and two parameters, then a GDSocketManager connect, auth, request and close, each
 * delegate callback printed as it comes. It pumps the main looper while it waits, as an app's would.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Only callback names are kept, in arrival order, so each wait tests for a kind of callback
     * and ignores its arguments.
     */
    private final List<String> callbacks = new ArrayList<>();

    private void print(String callback, Object... arguments) {
        StringBuilder line = new StringBuilder(callback);
        for (Object argument : arguments) {
            // Each argument is joined with one space through its string form, so a null error
            // prints as null, and raw data appears only as the length the caller passes.
            line.append(' ').append(argument);
        }
        System.out.println(line);
        callbacks.add(callback);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stub compares a sent Authorization header and the token in an auth frame with this
        // value.
        BackendStub backend = new BackendStub("example-token");

        GDHttpClient http = new GDHttpClient(backend.startHttp());
        http.setDelegate(new GDHttpClient.GDHttpClientDelegate() {
            public void httpClientReceiveResponse(GDHttpClient client, String requestId, String jsonString, String jsonError) {
                print("httpClientReceiveResponse", requestId, jsonString, jsonError);
            }

            public void httpClientReceiveProgress(GDHttpClient client, String requestId, float completionRatio) {
                print("httpClientReceiveProgress", requestId, completionRatio);
            }

            public void httpClientReceiveData(GDHttpClient client, String requestId, byte[] rawData) {
                print("httpClientReceiveData", requestId, rawData.length);
            }
        });
        http.setValueForHttpHeader("Authorization", "Bearer example-token");
        // The last argument is a JSON object of parameters; the stub's /echo path replies with the
        // HTTP method and the query pairs it decoded.
        http.get(context, "get-city", "echo", "{\"city\":\"Lyon\",\"page\":2}");
        // Only the response callback ends this wait; progress or data callbacks, if any, just
        // print as they arrive.
        MainLooperPump.until(() -> callbacks.contains("httpClientReceiveResponse"));

        // Port 0 lets the stub take a free port, and a null SSLContext makes it return a ws URL
        // rather than a wss one.
        GDSocketManager socket = new GDSocketManager(context, backend.startWebSocket(0, null));
        socket.setDelegate(new GDSocketManager.GDSocketManagerDelegate() {
            public void socketManagerDidOpen(GDSocketManager manager) {
                print("socketManagerDidOpen");
            }

            public void socketManagerDidAuth(GDSocketManager manager, String message, String error) {
                print("socketManagerDidAuth", message, error);
            }

            public void socketManagerDidClose(GDSocketManager manager, String error) {
                print("socketManagerDidClose", error);
            }

            public void socketManagerDidReceiveMessage(GDSocketManager manager, String message) {
                print("socketManagerDidReceiveMessage", message);
            }

            public void socketManagerDidReceiveException(GDSocketManager manager, String error) {
                print("socketManagerDidReceiveException", error);
            }

            public void socketManagerDidReceiveResponse(GDSocketManager manager, String callId, String message, String error) {
                print("socketManagerDidReceiveResponse", callId, message, error);
            }
        });
        socket.startConnection();
        socket.auth("{\"token\":\"example-token\"}");
        // The stub answers with the method and params echoed under call-1 only for an
        // authenticated connection; otherwise the reply carries a 401 error.
        socket.sendRequest("call-1", "greet", "{\"name\":\"world\"}");
        MainLooperPump.until(() -> callbacks.contains("socketManagerDidReceiveResponse"));
        // Closing from the client comes before backend.stop, which would otherwise drop the
        // connection with code 1001.
        socket.close();
        MainLooperPump.until(() -> callbacks.contains("socketManagerDidClose"));
        // Stops both the HTTP and the WebSocket side started on this stub.
        backend.stop();
    }
}
