/*
 * Starts a loopback HTTP server with three endpoints, points the bridge's base URL at it, then
 * drives the bridge's invoke, httpGet, cookie and base-URL calls and checks the javascript:
 * callback URL each one loads into the first tab's WebView. The server counts hits on /api/items,
 * so a test can tell a fresh fetch from a cached answer by the "n" it gets back. startServer
 * builds a new server, activity and bridge before every test, and stopServer frees the port
 * afterward. Callbacks for JSON answers carry two arguments, while text answers add a third, which
 * these tests expect as true for remote text and false for localhost files.
 */
package my.com.welmelia.amspexclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpTest extends AppTest {

    private HttpServer server;
    /**
     * Bumped once per request to /api/items and echoed as "n", so two answers with the same n mean
     * the second never reached the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written on the server's handler thread and read on the test thread after the callback
     * arrives, hence volatile.
     */
    private volatile String upload;
    private String base;
    private WebView webView;
    private WebViewInterface bridge;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so runs never depend on a fixed one; the real
        // port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/items", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            // getQuery is null when the URL has none, and string concatenation turns that into the
            // text null, which is why the tests expect "q":"null".
            respond(exchange, "application/json", "{\"n\":" + hits.incrementAndGet() + ",\"q\":\"" + exchange.getRequestURI().getQuery() + "\"}");
        });
        // The percent sign and CRLF check how the bridge escapes text inside the callback URL.
        server.createContext("/api/text", exchange -> respond(exchange, "text/plain", "hello%20\r\n"));
        server.createContext("/api/upload", exchange -> {
            // ISO-8859-1 maps every byte to one char, so a multipart body with binary parts still
            // becomes a string that contains() can search.
            upload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            respond(exchange, "text/plain", "saved");
        });
        server.start();
        // The trailing slash lets relative URLs such as api/items resolve to base + "api/items".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        webView = tab(start(), 0);
        bridge = bridge(webView);
        bridge.setBaseURL("{\"baseURL\":\"" + base + "\"}", null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length must be the UTF-8 byte count, not body.length(), or a multi-byte body would
        // be cut short or left hanging.
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void invokeCachesGetsUntilRefreshedAndServesThemOffline() {
        bridge.invoke("{\"url\":\"api/items\",\"dataType\":\"json\"}", "a");
        // First call reaches the server, so n is 1.
        assertEquals("javascript:a('{\"n\":1,\"q\":\"null\"}','a');", await(webView, "javascript:a"));
        bridge.invoke("{\"url\":\"api/items\",\"dataType\":\"json\"}", "b");
        // Same URL without refresh is answered from the cache: n stays 1.
        assertEquals("javascript:b('{\"n\":1,\"q\":\"null\"}','b');", await(webView, "javascript:b"));
        bridge.invoke("{\"url\":\"api/items\",\"dataType\":\"json\",\"refresh\":true}", "c");
        // refresh forces a new request, so n becomes 2 and that answer replaces the cached one.
        assertEquals("javascript:c('{\"n\":2,\"q\":\"null\"}','c');", await(webView, "javascript:c"));

        // With the server gone and no active network, only the cache can answer.
        server.stop(0);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        bridge.invoke("{\"url\":\"api/items\",\"dataType\":\"json\"}", "d");
        assertEquals("javascript:d('{\"n\":2,\"q\":\"null\"}','d');", await(webView, "javascript:d"));
        bridge.invoke("{\"url\":\"api/items?page=2\",\"dataType\":\"json\"}", "e");
        // A different query string is a different URL, so nothing is cached for it and the JSON
        // error object comes back.
        assertEquals("javascript:e('{\"code\":\"E_NONETWORK\",\"error\":\"E_NONETWORK\"}','e');", await(webView, "javascript:e"));
        bridge.invoke("{\"url\":\"api/text\"}", "f");
        // For a text request the same error arrives as plain text with the third argument.
        assertEquals("javascript:f('E_NONETWORK','f', true);", await(webView, "javascript:f"));
    }

    @Test
    public void invokeAnswersTextAndPostsFilesAsParts() {
        bridge.invoke("{\"url\":\"api/text\"}", "text");
        // The WebView percent-decodes a javascript: URL, so "%" goes as "%25"
        assertEquals("javascript:text('hello%2520\\r\\n','text', true);", await(webView, "javascript:text"));

        // The files map is sent as a POST multipart body: the key becomes the part name and, as
        // the assertion shows, the filename is the key plus an extension taken from the data URL's
        // MIME type.
        bridge.invoke("{\"url\":\"api/upload\",\"type\":\"POST\",\"files\":{\"photo\":\"data:image/png;base64,aGVsbG8=\"}}", "post");
        assertEquals("javascript:post('saved','post', true);", await(webView, "javascript:post"));
        assertTrue(upload, upload.contains("name=\"photo\"; filename=\"photo.png\""));
        assertTrue(upload, upload.contains("hello"));
    }

    @Test
    public void localhostUrlsReadTheHtmlFolderOnly() throws IOException {
        File html = new File(app().getFilesDir(), "html");
        html.mkdirs();
        Files.write(new File(html, "data.json").toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app().getFilesDir(), "secret.json").toPath(), "{\"s\":1}".getBytes(StandardCharsets.UTF_8));

        bridge.invoke("{\"url\":\"http://localhost/data.json\",\"dataType\":\"json\"}", "a");
        assertEquals("javascript:a('{\"a\":1}','a', false);", await(webView, "javascript:a"));
        bridge.httpGet("{\"url\":\"http://localhost/data.json\"}", "b");
        assertEquals("javascript:b('{\"a\":1}','b', false);", await(webView, "javascript:b"));
        // A path that climbs out of the html folder is refused with "File not found" rather than
        // reading secret.json, through both httpGet and invoke.
        bridge.httpGet("{\"url\":\"http://localhost/../secret.json\"}", "c");
        assertEquals("javascript:c('{\"error\":\"File not found\",\"exception\":\"File not found\"}','c');", await(webView, "javascript:c"));
        bridge.invoke("{\"url\":\"http://localhost/../secret.json\",\"dataType\":\"json\"}", "d");
        assertEquals("javascript:d('{\"error\":\"File not found\",\"exception\":\"File not found\"}','d');", await(webView, "javascript:d"));
    }

    @Test
    public void httpGetAnswersJsonAndAMissingUrl() {
        // parameters are turned into the query string, so the server sees page=2; this fresh
        // server's counter gives n = 1.
        bridge.httpGet("{\"url\":\"" + base + "api/items\",\"parameters\":{\"page\":2}}", "a");
        assertEquals("javascript:a('{\"n\":1,\"q\":\"page=2\"}','a');", await(webView, "javascript:a"));
        bridge.httpGet("{}", "b");
        assertEquals("javascript:b('{\"error\":\"URL not provided\"}','b');", await(webView, "javascript:b"));
        bridge.invoke("{}", "c");
        assertEquals("javascript:c('{\"error\":\"URL not provided\"}','c');", await(webView, "javascript:c"));
        // An empty string is treated like a body without url.
        bridge.httpGet("", "d");
        assertEquals("javascript:d('{\"error\":\"URL not provided\"}','d');", await(webView, "javascript:d"));
        // httpGet does not resolve against the base URL the way invoke does, so a relative URL has
        // no scheme and is refused.
        bridge.httpGet("{\"url\":\"api/items\"}", "e");
        assertEquals("javascript:e('{\"error\":\"No valid URI scheme was provided\"}','e');", await(webView, "javascript:e"));
    }

    @Test
    public void cookiesFromTheServerReachGetCookiesAndTheBrowser() {
        bridge.invoke("{\"url\":\"api/items\",\"dataType\":\"json\"}", "a");
        await(webView, "javascript:a");
        bridge.getCookies("{}", "b");
        String cookies = await(webView, "javascript:b");
        // The Set-Cookie header from the items response is stored by the bridge and listed by
        // getCookies as key/value pairs.
        assertTrue(cookies, cookies.contains("\"key\":\"session\",\"value\":\"abc\""));
        // setBrowserCookies copies the stored cookies into the WebView CookieManager for the given
        // URL.
        bridge.setBrowserCookies("{\"url\":\"" + base + "\"}", "c");
        await(webView, "javascript:c");
        assertTrue(CookieManager.getInstance().getCookie(base).contains("session=abc"));
    }

    @Test
    public void setBaseURLIsAnsweredAndKeptForTheNextStart() {
        bridge.getBaseURL("{}", "a");
        assertEquals("javascript:a('{\"baseURL\":\"" + base.replace("/", "\\\\/") + "\"}','a');", await(webView, "javascript:a"));
        // A second start reads the saved base URL and loads index.html from it.
        assertEquals(base + "index.html", shadowOf(tab(start(), 0)).getLastLoadedUrl());
    }
}
