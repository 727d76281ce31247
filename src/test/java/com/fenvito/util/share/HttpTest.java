/*
 * Starts a JDK HttpServer on the loopback address with a fixed answer per path, calls Http.get
 * against it, and records in three fields what the listener receives. It then checks the error
 * code, the raw text and the parsed JSON for each case. A second test covers a port with no
 * listener, a URL that cannot be parsed and a null URL. The assertions read the fields straight
 * after each call, so they rely on get with true as its last argument having delivered its result
 * by then.
 */
package com.fenvito.util.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fenvito.util.json.JSoNField;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How Http.get turns a server's answer or a failure into the listener's result. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /**
     * Set by the listener. Only error is cleared before each call, so text and json keep the
     * previous call's values if the listener does not run.
     */
    private Http.Error error;
    private String text;
    private JSONObject json;

    private void get(String url) {
        error = null;
        Http.get(url, null, (e, result, jsonResult) -> {
            error = e;
            text = result;
            json = jsonResult;
        }, true);
    }

    /**
     * Each context answers any request with the given status and the UTF-8 body, sending its exact
     * byte length as the response length.
     */
    private static void serve(HttpServer server, String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void bodiesBecomeJsonOrJsonError() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "/list", 200, "[{\"id\":\"a\"},{\"id\":\"b\"}]");
        serve(server, "/one", 200, "{\"id\":\"é\"}");
        // 5000 two-byte characters give a 10000-byte body, checking that a long answer with
        // multi-byte characters comes back whole.
        serve(server, "/long", 200, "{\"id\":\"" + "é".repeat(5000) + "\"}");
        serve(server, "/text", 200, "geen json");
        // A 404 answer that still carries a valid JSON body.
        serve(server, "/gone", 404, "{}");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            get(base + "/list");
            assertEquals(Http.Error.NOERROR, error);
            // A top-level array comes back wrapped in an object under the ARRAY key.
            assertEquals("b", json.getJSONArray(JSoNField.ARRAY.toString()).getJSONObject(1).getString("id"));

            get(base + "/one");
            assertEquals(Http.Error.NOERROR, error);
            assertEquals("é", json.getString("id"));
            // A top-level object is handed over as it is, without that key.
            assertFalse(json.has(JSoNField.ARRAY.toString()));

            get(base + "/long");
            assertEquals("é".repeat(5000), json.getString("id"));

            get(base + "/text");
            // A body that is not JSON gives JSONERROR but still hands over the raw text, with no
            // JSON.
            assertEquals(Http.Error.JSONERROR, error);
            assertEquals("geen json", text);
            assertNull(json);

            get(base + "/gone");
            // The 404 status counts as IOERROR even though its body is valid JSON.
            assertEquals(Http.Error.IOERROR, error);
            assertNull(json);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableOrMalformedUrlsGiveErrors() throws Exception {
        // Opening and then closing a server socket yields a port that was free and now has no
        // listener, so connecting to it should fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        get("http://127.0.0.1:" + closedPort + "/list");
        assertEquals(Http.Error.IOERROR, error);
        assertNull(json);

        get("geen-url");
        assertEquals(Http.Error.MALFORMEDURL, error);
        // A null URL makes get return false; the listener here only stores the error.
        assertFalse(Http.get(null, null, (e, result, jsonResult) -> error = e, true));
    }
}
