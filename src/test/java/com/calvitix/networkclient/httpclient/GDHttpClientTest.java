/*
 * Tests GDHttpClient over real HTTP against a BackendStub built for each test. The tests cover get
 * and post parameters, error replies, multipart upload with progress, and download of an uploaded
 * file. The delegate appends callbacks to the responses, progress and data lists. nextResponse
 * pumps the main looper until one more response arrives, so each test makes a call and then waits
 * on its callback. The stub checks the Authorization header only when one is sent, which is why
 * calls without setValueForHttpHeader are accepted.
 */
package com.calvitix.networkclient.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvitix.networkclient.MainLooperPump;
import com.calvitix.networkclient.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDHttpClientTest {
    private static final String TOKEN = "secret-token";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {requestId, jsonString, jsonError}, kept in arrival order so nextResponse can
     * read them by index.
     */
    private final List<String[]> responses = new ArrayList<>();
    private final List<byte[]> data = new ArrayList<>();
    private final List<Float> progress = new ArrayList<>();
    private BackendStub stub;
    private GDHttpClient client;

    @Before
    public void setUp() throws Exception {
        stub = new BackendStub(TOKEN);
        // A new stub and client for each test keep uploaded files and set headers from leaking
        // into the next test.
        client = new GDHttpClient(stub.startHttp());
        client.setDelegate(new GDHttpClient.GDHttpClientDelegate() {
            public void httpClientReceiveResponse(GDHttpClient c, String requestId, String jsonString, String jsonError) {
                responses.add(new String[] {requestId, jsonString, jsonError});
            }

            public void httpClientReceiveProgress(GDHttpClient c, String requestId, float completionRatio) {
                progress.add(completionRatio);
            }

            public void httpClientReceiveData(GDHttpClient c, String requestId, byte[] rawData) {
                data.add(rawData);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Stops the stub's HTTP and WebSocket servers after each test.
        stub.stop();
    }

    /** Waits for the next response and returns it as {requestId, jsonString, jsonError}. */
    private String[] nextResponse() {
        // Counting from the size before the wait returns the response to the latest call, not one
        // already read: with 1 response recorded, it waits for a second one and returns index 1.
        final int count = responses.size();
        MainLooperPump.until(() -> responses.size() > count);
        return responses.get(count);
    }

    private void assertEcho(String method, String requestId, String[] response) throws Exception {
        assertEquals(requestId, response[0]);
        assertNull(response[2]);
        JSONObject echo = new JSONObject(response[1]);
        assertEquals(method, echo.getString("method"));
        JSONObject params = echo.getJSONObject("params");
        // The stub decodes the form into strings, so the JSON number 1 comes back as "1" and the
        // space in "two words" survives encoding; exactly two keys means nothing extra was sent.
        assertEquals(2, params.length());
        assertEquals("1", params.getString("a"));
        assertEquals("two words", params.getString("b"));
    }

    @Test
    public void getSendsParamsAsQueryWithTheHeader() throws Exception {
        client.setValueForHttpHeader("Authorization", "Bearer " + TOKEN);
        client.get(context, "get-1", "echo", "{\"a\":1,\"b\":\"two words\"}");
        assertEcho("GET", "get-1", nextResponse());
    }

    @Test
    public void postSendsParamsAsForm() throws Exception {
        client.post(context, "post-1", "echo", "{\"a\":1,\"b\":\"two words\"}");
        assertEcho("POST", "post-1", nextResponse());
    }

    @Test
    public void errorsReachTheDelegateAsJsonError() throws Exception {
        // For an unknown path the stub replies with HTTP 404 and an error body, and the test
        // requires it as jsonError with a null jsonString.
        client.get(context, "missing", "nothing-here", null);
        String[] notFound = nextResponse();
        assertNull(notFound[1]);
        assertEquals(404, new JSONObject(notFound[2]).getInt("error_code"));

        // Parameters that are not JSON still let the request go out, and the echo shows an empty
        // params map.
        client.post(context, "not-json", "echo", "not json");
        String[] noParams = nextResponse();
        assertEquals(0, new JSONObject(noParams[1]).getJSONObject("params").length());

        // For a wrong token the stub answers with status 200 but an error_code 401 body, and that
        // also has to reach the delegate as jsonError.
        client.setValueForHttpHeader("Authorization", "Bearer wrong");
        client.get(context, "wrong-token", "echo", null);
        String[] refused = nextResponse();
        assertNull(refused[1]);
        assertEquals(401, new JSONObject(refused[2]).getInt("error_code"));
    }

    private File tempFile(String name, byte[] content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void uploadSendsFilesAsMultipartAndReportsProgress() throws Exception {
        HashMap<String, File> files = new HashMap<>();
        files.put("first", tempFile("a.txt", "hello".getBytes("UTF-8")));
        // The bytes 0x00 and 0xff check that binary content is uploaded intact; the stub then
        // reports 4 bytes saved for b.bin.
        files.put("second", tempFile("b.bin", new byte[] {0, 1, 2, (byte) 0xff}));
        client.upload(context, "up-1", "files", "{\"note\":\"two files\"}", files);
        String[] response = nextResponse();
        assertEquals("up-1", response[0]);
        JSONObject saved = new JSONObject(response[1]).getJSONObject("saved");
        // The stub replies with the byte count saved under each file name: "hello" is 5 bytes in
        // UTF-8.
        assertEquals(5, saved.getInt("a.txt"));
        assertEquals(4, saved.getInt("b.bin"));
        assertFalse(progress.isEmpty());
        for (float ratio : progress) {
            assertTrue(ratio >= 0 && ratio <= 1);
        }
        // Every ratio lies in 0..1, and the last one must be exactly 1.0, marking the finished
        // upload.
        assertEquals(1.0f, progress.get(progress.size() - 1), 0.0f);
    }

    @Test
    public void downloadHandsOverTheBytesOfAKeptFile() throws Exception {
        byte[] content = {10, 0, (byte) 0x80, 42};
        HashMap<String, File> files = new HashMap<>();
        files.put("file", tempFile("kept.bin", content));
        // The stub stores the upload under its file name, kept.bin, which the path files/kept.bin
        // then addresses.
        client.upload(context, "up", "files", null, files);
        nextResponse();

        client.download(context, "down", "files/kept.bin", null, new HashMap<String, File>());
        // A successful download arrives through httpClientReceiveData rather than as a response,
        // so this wait is on the data list.
        MainLooperPump.until(() -> !data.isEmpty());
        assertArrayEquals(content, data.get(0));

        client.download(context, "down-missing", "files/none.bin", null, new HashMap<String, File>());
        String[] missing = nextResponse();
        assertEquals("down-missing", missing[0]);
        assertNull(missing[1]);
        // Only the error_code key is checked, since the stub's 404 body also holds a message
        // naming the path.
        assertTrue(missing[2].contains("error_code"));
    }
}
