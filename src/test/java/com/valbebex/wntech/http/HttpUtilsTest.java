/*
 * Tests of the HttpUtils upload helpers against a fresh plain-HTTP UploadServer per test, closed
 * after it. fields() and files() build the name/value and name/path pairs the helpers take, and
 * assertUploaded checks what the server parsed from the last request. Replies are checked through
 * server.reply(), which runs the main looper and formats the Handler message as what:data; the
 * server sends its text with surrounding spaces and a newline, so the expected strings show the
 * helpers trim it.
 */
package com.valbebex.wntech.http;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The multipart helpers against a server on this machine; replies are read from the Handler as callers do. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    /**
     * Holds zeros and bytes above 0x7F, so an exact match shows the file travelled byte for byte
     * and not through a text conversion.
     */
    static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, 'A', 'A', 'A', (byte) 0xFF, (byte) 0xD9};
    private UploadServer server;

    @Before
    public void serve() throws Exception {
        server = UploadServer.http();
    }

    @After
    public void stop() {
        server.close();
    }

    static ArrayList<String[]> fields() {
        // The second value is non-ASCII so the encoding of text fields is checked too.
        return new ArrayList<String[]>(Arrays.asList(new String[]{"user", "jane"}, new String[]{"note", "你好"}));
    }

    /**
     * Each pair is {given name, temporary file path}; createTempFile puts a random part before the
     * suffix, so a server filename of exactly a.jpg can only come from the first element.
     */
    static ArrayList<String[]> files(String... names) throws Exception {
        ArrayList<String[]> files = new ArrayList<String[]>();
        for (String name : names) {
            File file = File.createTempFile("upload", name);
            Files.write(file.toPath(), PHOTO);
            files.add(new String[]{name, file.getPath()});
        }
        return files;
    }

    /**
     * Requires exactly one filename under the field and compares only the first file part.
     */
    private void assertUploaded(String fileField) {
        assertEquals("jane", server.field("user"));
        assertEquals("你好", server.field("note"));
        assertArrayEquals(PHOTO, server.parts.get(fileField).get(0));
        assertEquals(Arrays.asList("a.jpg"), server.fileNames.get(fileField));
    }

    @Test
    public void postsFieldsAndFilesAndTheReplyReachesTheHandler() throws Exception {
        // With a null field name and no code, the file goes under uploadedfile[] and the message's
        // what is 0.
        HttpUtils.HttpPost2Server(server.url("/up.php"), server.handler, fields(), files("a.jpg"), null, "app");
        assertEquals("0:上传成功 ok", server.reply());
        assertUploaded("uploadedfile[]");

        // The longer overload carries the message code, 7 here, and sends the session value as the
        // CEMUNGSESSION cookie.
        HttpUtils.HttpPost2Server(server.url("/up.php"), server.handler, fields(), files("a.jpg"), "photo", "app", 7, "s1");
        assertEquals("7:上传成功 ok", server.reply());
        assertUploaded("photo");
        assertEquals("CEMUNGSESSION=s1", server.headers.getFirst("Cookie"));
    }

    @Test
    public void loginPostAndPostWithAgentCarryTheirCode() throws Exception {
        HttpUtils.HttpPost2LoginServer(server.url("/login.php"), server.handler, fields(), files("a.jpg"), null, "app", 3);
        assertEquals("3:上传成功 ok", server.reply());
        assertUploaded("uploadedfile[]");

        // Called with a null certificate and a plain http URL; the check at the end shows this
        // helper also sets its own User-Agent suffix.
        HttpUtils.HttpsPost2ServerWithCrt(server.url("/up.php"), null, server.handler, fields(), files("a.jpg"), null, "app", 5, "s2");
        assertEquals("5:上传成功 ok", server.reply());
        assertUploaded("uploadedfile[]");
        assertEquals("CEMUNGSESSION=s2", server.headers.getFirst("Cookie"));
        assertTrue(server.headers.getFirst("User-Agent").endsWith("valbebex-tech 1.0"));
    }

    @Test
    public void errorReplyGivesTheCanNotConnectText() throws Exception {
        // The status stays in force for every later request of this test.
        server.status = 500;
        HttpUtils.HttpPost2Server(server.url("/up.php"), server.handler, fields(), null, null, "app");
        // The short overload reports a generic text, while the long one at the next step names the
        // URL and the status code.
        assertEquals("0:Can not connect to server,Please check...", server.reply());
        HttpUtils.HttpPost2Server(server.url("/up.php"), server.handler, fields(), null, null, "app", 7, null);
        assertEquals("7:Can not connect to url:" + server.url("/up.php") + ",Code=(500)", server.reply());
    }

    @Test
    public void uploadFileOriginalReturnsTheReply() throws Exception {
        // Both files go under the same field in order, so index 1 is the second file's bytes.
        ArrayList<String[]> two = files("a.jpg", "b.jpg");
        assertEquals("上传成功 ok", HttpUtils.uploadFileOriginal(RuntimeEnvironment.getApplication(), server.url("/up.php"), two, null));
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), server.fileNames.get("uploadedfile[]"));
        assertArrayEquals(PHOTO, server.parts.get("uploadedfile[]").get(1));

        server.status = 404;
        // A 404 reply makes this helper return an empty string instead of the server's text.
        assertEquals("", HttpUtils.uploadFileOriginal(RuntimeEnvironment.getApplication(), server.url("/up.php"), two, null));
    }
}
