/*
 * Runs an HTTP or HTTPS server on a free local port whose single handler records each request into
 * shared fields (count, headers, multipart parts, filenames and types) and answers with whatever
 * status and reply text the test has set. The maps are cleared at the start of each request, so
 * after a call they describe only the last one. The Handler stands in for a caller's Handler: it
 * collects messages posted to the main looper, and reply() idles that looper and returns exactly
 * one of them. Tests set status or reply before a call and read the fields after the helper
 * returns.
 */
package com.valbebex.wntech.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A server on 127.0.0.1 for the upload helpers: answers every request with the status and reply set,
 * and keeps the headers and multipart parts of the last one; its handler stands for a caller's Handler.
 */
class UploadServer implements AutoCloseable {
    /**
     * Either a plain HttpServer or an HttpsServer; url() picks the scheme from which one it is.
     */
    final HttpServer server;
    int status = 200;
    /**
     * The spaces and newline around the text let tests see whether a helper trims the reply.
     */
    String reply = "  上传成功 ok \n";
    /**
     * Counts every request reaching handle, including ones without a multipart body.
     */
    int requests;
    Headers headers;
    /**
     * Part bytes by field name, in the order the parts appear in the body.
     */
    final Map<String, List<byte[]>> parts = new HashMap<String, List<byte[]>>();
    /**
     * Filled only for parts whose header carries a filename.
     */
    final Map<String, List<String>> fileNames = new HashMap<String, List<String>>();
    /**
     * Keyed by filename, not by field name.
     */
    final Map<String, String> types = new HashMap<String, String>();
    private final List<Message> replies = new ArrayList<Message>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Copies the message because the looper recycles the original once handleMessage
            // returns.
            replies.add(Message.obtain(message));
        }
    };

    private UploadServer(HttpServer server) {
        this.server = server;
        // The root context sends every path to handle; starting here makes url() usable as soon as
        // the constructor returns.
        server.createContext("/", this::handle);
        server.start();
    }

    static UploadServer http() throws Exception {
        // Port 0 lets the system pick a free port, read back in url().
        return new UploadServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** HTTPS with the self-signed certificate for 127.0.0.1 in certs/server.p12 (certs/server.cer). */
    static UploadServer https() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(UploadServer.class.getResourceAsStream("/certs/server.p12"), "changeit".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and random source mean the defaults.
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new UploadServer(server);
    }

    String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The one reply the handler got since the last call, as what:data. */
    String reply() {
        // Runs the messages queued on the main looper so the handler has received them before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails when the helper posted no message or more than one since the last call.
        assertEquals(1, replies.size());
        Message message = replies.remove(0);
        return message.what + ":" + message.getData().getString("data");
    }

    String field(String name) {
        // The stored bytes are the raw request bytes, so decoding them as UTF-8 turns the second
        // field back into 你好.
        return new String(parts.get(name).get(0), StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so one request's recording is not interleaved with another's.
     */
    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        requests++;
        headers = exchange.getRequestHeaders();
        parts.clear();
        fileNames.clear();
        types.clear();
        try (InputStream in = exchange.getRequestBody()) {
            // ISO-8859-1 maps each byte to one char and back, so binary file parts survive the
            // string splitting and become the same bytes again when stored.
            String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            String type = headers.getFirst("Content-Type");
            if (type != null && type.contains("boundary=")) {
                // Takes everything after boundary= to the end of the header, e.g.
                // "multipart/form-data; boundary=XyZ" gives XyZ.
                parse(body, type.substring(type.indexOf("boundary=") + 9));
            }
        }
        byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        // The length is that of the UTF-8 bytes, not of the string, because the reply holds
        // non-ASCII characters.
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Multipart parts by name; the CRLF before each boundary belongs to the boundary. */
    private void parse(String body, String boundary) {
        // Group 1 is the field name; group 2, the filename, matches only when filename follows the
        // name after a semicolon.
        Pattern name = Pattern.compile("name=\"?([^\";\r\n]+)\"?(?:;\\s*filename=\"([^\"]*)\")?");
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            // Skips the preamble before the first boundary, which has no blank line, and the piece
            // after the closing boundary, which starts with "--".
            if (part.startsWith("--") || head < 0) continue;
            Matcher matcher = name.matcher(part.substring(0, head));
            matcher.find();
            // Removes the one CRLF at the very end of the piece, which comes before the next
            // boundary and is not content.
            String content = part.substring(head + 4).replaceAll("\r\n\\z", "");
            parts.computeIfAbsent(matcher.group(1), k -> new ArrayList<byte[]>()).add(content.getBytes(StandardCharsets.ISO_8859_1));
            if (matcher.group(2) != null) {
                fileNames.computeIfAbsent(matcher.group(1), k -> new ArrayList<String>()).add(matcher.group(2));
                Matcher type = Pattern.compile("Content-Type: (\\S+)").matcher(part.substring(0, head));
                // The type is stored only for file parts that carry a Content-Type header, e.g.
                // v.mp4 to mengffmpeg/mp4.
                if (type.find()) types.put(matcher.group(2), type.group(1));
            }
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
