/*
 * Tests GDSocketManager against BackendStub WebSocket servers. The tests cover ws and wss
 * connections, auth, requests and raw messages, pushes to other clients, close and logout,
 * reconnects and pings. Recorder turns each delegate callback into a text line. Its take method
 * pumps the main looper until a line of the wanted kind exists, then removes that line, so the
 * next take of that kind sees a later event. open and openAndAuth put these waits between
 * startConnection and auth, so auth goes out only after the socket has opened. Each stub a test
 * builds is kept in stubs and stopped in tearDown.
 */
package com.calvitix.networkclient.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvitix.networkclient.MainLooperPump;
import com.calvitix.networkclient.stubs.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDSocketManagerTest {
    private static final String TOKEN = "secret-token";
    /**
     * The stub accepts an auth frame only when its data has a token equal to TOKEN.
     */
    private static final String AUTH = "{\"token\":\"" + TOKEN + "\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<BackendStub> stubs = new ArrayList<>();

    /** Records each delegate callback as one line: its kind, then its arguments. */
    private static class Recorder implements GDSocketManager.GDSocketManagerDelegate {
        final List<String> events = new ArrayList<>();

        public void socketManagerDidOpen(GDSocketManager manager) {
            events.add("open");
        }

        public void socketManagerDidAuth(GDSocketManager manager, String message, String error) {
            // A null argument prints as null, so a line ending in " null" means no error was
            // given.
            events.add("auth " + message + " " + error);
        }

        public void socketManagerDidClose(GDSocketManager manager, String error) {
            events.add("close " + error);
        }

        public void socketManagerDidReceiveMessage(GDSocketManager manager, String message) {
            events.add("message " + message);
        }

        public void socketManagerDidReceiveException(GDSocketManager manager, String error) {
            events.add("exception " + error);
        }

        public void socketManagerDidReceiveResponse(GDSocketManager manager, String callId, String message, String error) {
            events.add("response " + callId + " " + message + " " + error);
        }

        /**
         * Matching is by prefix and scans from the oldest line, so it returns the earliest event
         * of that kind.
         */
        private String first(String kind) {
            for (String event : events) {
                if (event.startsWith(kind)) {
                    return event;
                }
            }
            return null;
        }

        /** Waits for the first event of a kind, takes it out and returns it. */
        String take(String kind) {
            MainLooperPump.until(() -> first(kind) != null);
            String event = first(kind);
            // Removing the line makes the next take of the same kind wait for a new event instead
            // of returning this one again.
            events.remove(event);
            return event;
        }
    }

    private BackendStub stub() {
        BackendStub stub = new BackendStub(TOKEN);
        // Registering the stub here lets tearDown stop it even when the test fails partway.
        stubs.add(stub);
        return stub;
    }

    @After
    public void tearDown() throws Exception {
        for (BackendStub stub : stubs) {
            stub.stop();
        }
    }

    private GDSocketManager open(String url, Recorder recorder) {
        GDSocketManager manager = new GDSocketManager(context, url);
        manager.setDelegate(recorder);
        manager.startConnection();
        assertEquals("open", recorder.take("open"));
        return manager;
    }

    private GDSocketManager openAndAuth(String url, Recorder recorder) {
        GDSocketManager manager = open(url, recorder);
        manager.auth(AUTH);
        recorder.take("auth");
        assertTrue(manager.isAuth());
        return manager;
    }

    @Test
    public void startConnectionOpensOverWsAndWss() throws Exception {
        open(stub().startWebSocket(0, null), new Recorder());
        // start has to run before sslContext is read; the stub's wss side uses that same context,
        // and the open that follows shows the manager completes the handshake.
        SSLManager.start(context);
        String wss = stub().startWebSocket(0, SSLManager.sslContext);
        assertTrue(wss.startsWith("wss://"));
        open(wss, new Recorder());
    }

    @Test
    public void authSucceedsFailsOrDropsTheSocket() throws Exception {
        String url = stub().startWebSocket(0, null);
        Recorder accepted = new Recorder();
        GDSocketManager good = open(url, accepted);
        good.auth(AUTH);
        // This is the first authenticated connection on this stub, so the online count is 1.
        assertEquals("auth {\"online\":1.0} null", accepted.take("auth"));
        assertTrue(good.isAuth());

        Recorder refused = new Recorder();
        GDSocketManager wrong = open(url, refused);
        wrong.auth("{\"token\":\"wrong\"}");
        // Only the start is compared, because the stub's error also carries a message after the
        // code.
        assertTrue(refused.take("auth").startsWith("auth null {\"error_code\":401.0"));
        assertFalse(wrong.isAuth());

        Recorder missing = new Recorder();
        GDSocketManager none = open(url, missing);
        none.auth(null);
        // The stub never replies with 403 or this message, so the expected exception line has to
        // come from the manager itself.
        assertEquals("exception {\"error_code\":403,\"message\":\"err:no_authentication\"}", missing.take("exception"));
        assertFalse(none.isAuth());
        // A new startConnection must still lead to an open after the failed auth.
        none.startConnection();
        assertEquals("open", missing.take("open"));
    }

    @Test
    public void sendRequestAnswersInCallOrder() throws Exception {
        Recorder recorder = new Recorder();
        GDSocketManager manager = openAndAuth(stub().startWebSocket(0, null), recorder);
        manager.sendRequest("r1", "echo", "{\"n\":1}");
        manager.sendRequest("r2", "echo", "{\"n\":2}");
        // The stub parses each frame with Gson into a Map, which reads the number 1 as a double,
        // so the echoed params show 1.0 and 2.0.
        assertEquals("response r1 {\"method\":\"echo\",\"params\":{\"n\":1.0}} null", recorder.take("response"));
        assertEquals("response r2 {\"method\":\"echo\",\"params\":{\"n\":2.0}} null", recorder.take("response"));
    }

    @Test
    public void sendMessageGoesAtOnceOrAfterTheNextAuth() throws Exception {
        String url = stub().startWebSocket(0, null);
        Recorder direct = new Recorder();
        // The frame has no data, and the stub's Gson leaves the resulting null params out of the
        // echo, so the reply is just the method under callId m1.
        openAndAuth(url, direct).sendMessage("{\"method\":\"echo\",\"callId\":\"m1\"}");
        assertEquals("response m1 {\"method\":\"echo\"} null", direct.take("response"));

        Recorder recorder = new Recorder();
        GDSocketManager manager = open(url, recorder);
        // With this flag set, a message sent before auth has to go out once auth succeeds and come
        // back as response p1.
        manager.setShouldSendPendingMessageAfterAuth(true);
        manager.sendMessage("{\"method\":\"echo\",\"callId\":\"p1\"}");
        manager.auth(AUTH);
        recorder.take("auth");
        assertEquals("response p1 {\"method\":\"echo\"} null", recorder.take("response"));

        // An answered message is not pending any more: a later auth does not send it again.
        manager.logout();
        // The stub closes the connection with code 1000 on logout, so a close event comes before
        // the reconnect.
        recorder.take("close");
        manager.startConnection();
        manager.auth(AUTH);
        recorder.take("auth");
        // If p1 were sent again after this auth, its response would be the first one taken here
        // instead of the one for last.
        manager.sendRequest("last", "echo", null);
        assertEquals("response last {\"method\":\"echo\"} null", recorder.take("response"));
    }

    @Test
    public void aRequestIsPushedToOtherAuthenticatedManagers() throws Exception {
        String url = stub().startWebSocket(0, null);
        Recorder sender = new Recorder();
        Recorder receiver = new Recorder();
        GDSocketManager first = openAndAuth(url, sender);
        // The receiver has to authenticate too, since the stub pushes only to authenticated
        // connections other than the sender.
        openAndAuth(url, receiver);
        first.sendRequest("c1", "chat", "{\"text\":\"hi\"}");
        // The pushed frame holds method and data but no callId, and the receiver gets it as a
        // message, not as a response.
        assertEquals("message {\"method\":\"chat\",\"data\":{\"text\":\"hi\"}}", receiver.take("message"));
    }

    @Test
    public void closeAndLogoutEndWithCode1000AndNoReconnect() throws Exception {
        String url = stub().startWebSocket(0, null);
        Recorder closing = new Recorder();
        GDSocketManager closed = openAndAuth(url, closing);
        // Auto retry is switched on so that the check at the end shows close and logout still
        // schedule no reconnect.
        closed.setShouldAutoRetry(1);
        closed.close();
        // A deliberate end has to report code 1000 with an empty reason.
        assertEquals("close {\"reason\":\"\",\"code\":1000}", closing.take("close"));

        Recorder leaving = new Recorder();
        GDSocketManager loggedOut = openAndAuth(url, leaving);
        loggedOut.setShouldAutoRetry(1);
        loggedOut.logout();
        assertEquals("close {\"reason\":\"\",\"code\":1000}", leaving.take("close"));

        // A reconnect would have been posted to the main looper with a delay.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime());
    }

    @Test
    public void autoRetryReconnectsAfterAFailedConnectAndADrop() throws Exception {
        int port;
        // Binding port 0 and closing at once finds a free port, so the first connect fails with
        // nothing listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Recorder recorder = new Recorder();
        GDSocketManager manager = new GDSocketManager(context, "ws://127.0.0.1:" + port);
        manager.setDelegate(recorder);
        manager.setShouldAutoRetry(1);
        manager.startConnection();
        // The failed connect shows up as an exception, after which a retry has to open once a stub
        // listens on that same port.
        recorder.take("exception");
        stub().startWebSocket(port, null);
        assertEquals("open", recorder.take("open"));

        // The only stub built so far in this test is the one on that port; stopping it drops the
        // connection with 1001, which must not read as a code-1000 close.
        stubs.remove(0).stop();
        assertFalse(recorder.take("close").contains("\"code\":1000"));
        stub().startWebSocket(port, null);
        assertEquals("open", recorder.take("open"));
    }

    @Test
    public void sendPingPayloadReachesTheServerAndIsDroppedWithoutAConnection() throws Exception {
        BackendStub stub = stub();
        Recorder recorder = new Recorder();
        GDSocketManager manager = new GDSocketManager(context, stub.startWebSocket(0, null));
        manager.setDelegate(recorder);
        // There is no socket yet; this call only has to return without disturbing the open that
        // follows.
        manager.sendPing("too-early");
        manager.startConnection();
        assertEquals("open", recorder.take("open"));
        manager.sendPing("ping-payload");
        // The stub keeps text frames that are not a JSON object with a method in unanswered, so
        // the payload showing up there proves it arrived.
        MainLooperPump.until(() -> stub.unanswered.contains("ping-payload"));
    }
}
