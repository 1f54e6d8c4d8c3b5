/*
 * Tests of the HttpsUtils helpers against an HTTPS UploadServer whose certificate is self-signed,
 * with trust supplied from certificate files on the test classpath. The server's request counter
 * tells whether a TLS handshake succeeded, since only requests that reach the handler are counted;
 * replies are read through the Handler as in the HTTP tests.
 */
package com.valbebex.wntech.http;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

import static org.junit.Assert.*;

/** The HTTPS helpers against a server on this machine with a self-signed certificate. */
@RunWith(RobolectricTestRunner.class)
public class HttpsUtilsTest {
    private UploadServer server;

    @Before
    public void serve() throws Exception {
        server = UploadServer.https();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Opens a new stream on each call so no helper is handed a stream another call has already
     * read.
     */
    private static InputStream certificate(String name) {
        return HttpsUtilsTest.class.getResourceAsStream("/certs/" + name);
    }

    @Test
    public void trustsTheGivenCertificate() throws Exception {
        // One counted request shows the handshake with the given certificate succeeded and reached
        // the handler.
        HttpsUtils.initSSL(server.url("/index.php"), certificate("server.cer"));
        assertEquals(1, server.requests);

        HttpsUtils.HttpsPost2ServerWithCrt(server.url("/up.php"), certificate("server.cer"), server.handler,
                HttpUtilsTest.fields(), HttpUtilsTest.files("a.jpg"), null, null, 9, "s9");
        assertEquals("9:上传成功 ok", server.reply());
        assertEquals("jane", server.field("user"));
        assertArrayEquals(HttpUtilsTest.PHOTO, server.parts.get("uploadedfile[]").get(0));
        assertEquals("CEMUNGSESSION=s9", server.headers.getFirst("Cookie"));

        // With a certificate that is not the server's, the message comes back with code 9 and
        // empty data, and the count stays at 2, so this call never reached the handler.
        HttpsUtils.HttpsPost2ServerWithCrt(server.url("/up.php"), certificate("other.cer"), server.handler,
                HttpUtilsTest.fields(), null, null, null, 9, null);
        assertEquals("9:", server.reply());
        assertEquals(2, server.requests);
    }

    @Test
    public void bigUploadNamesVideoAndCover() throws Exception {
        // The prefix argument becomes the video part's type, giving mengffmpeg/mp4; the video goes
        // under uploadedfile and the cover under cover, sent with chunked transfer.
        HttpsUtils.HttpsPost2ServerForBigdata(server.url("/video.php"), certificate("server.cer"), server.handler,
                HttpUtilsTest.fields(), HttpUtilsTest.files("v.mp4", "v.jpg"), "mengffmpeg", null, 4, null);
        assertEquals("4:上传成功 ok", server.reply());
        assertEquals("chunked", server.headers.getFirst("Transfer-Encoding"));
        assertEquals(Arrays.asList("v.mp4"), server.fileNames.get("uploadedfile"));
        assertEquals(Arrays.asList("v.jpg"), server.fileNames.get("cover"));
        assertEquals("mengffmpeg/mp4", server.types.get("v.mp4"));
        assertArrayEquals(HttpUtilsTest.PHOTO, server.parts.get("cover").get(0));
    }

    @Test
    public void trustAllReadsThePageWithoutItsCertificate() throws Exception {
        // Reaches the page without any certificate; the plain URL connection afterwards still
        // fails its handshake and adds no request, showing the trust-all setting does not become
        // the default for other connections.
        HttpsUtils.initSSLALL(server.url("/index.php"));
        assertEquals(1, server.requests);
        assertThrows(SSLHandshakeException.class, () -> new URL(server.url("/index.php")).openStream().close());
        assertEquals(1, server.requests);
    }
}
