/*
 * Drives HonguActivity under Robolectric and plays the page's part of Cordova's JavaScript bridge.
 * launch() builds the activity, fakes the page load and the gap_init handshake, and keeps the
 * bridge and its secret, so it must run before send, call, poll or permit. Calls go in through
 * exec. Their answers come back either at once or through retrieveJsMessages, and all of them
 * collect in one list that answer() searches by callback id. A shared local HTTP server and a
 * console loop round it out for download tests and manual use.
 */
package tw.net.renneno.hongu.general;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageManager;
import android.net.*;
import android.os.*;
import android.support.v4.content.FileProvider;
import android.webkit.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.apache.cordova.ExposedJsApi;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// The start: HonguActivity on Robolectric, and the JavaScript's and the phone's part. Tests share it.
@RunWith(RobolectricTestRunner.class)
public class Host {
    private static HttpServer server;
    public HonguActivity activity;
    public WebView webView;
    /**
     * Every answer unpacked since launch, in arrival order. Only start() clears it, so answer()
     * returns the earliest match.
     */
    private final List<String> answers = new ArrayList<>();
    private ExposedJsApi bridge;
    /**
     * The number the bridge returned for gap_init. exec and retrieveJsMessages refuse calls
     * without it.
     */
    private int secret;
    /**
     * Not reset by launch, so callback ids stay unique for the life of this Host.
     */
    private int calls;

    public static void main(String[] args) {
        // Runs the start() test as a console program, prints each failure's trace, and then exits
        // with 0 whatever the result.
        JUnitCore.runClasses(Host.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(0);
    }

    public void launch(String link) throws Exception {
        // A new start forgets the storage folder of the one before, as a new process would.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity = Robolectric.buildActivity(HonguActivity.class, intent).setup().get();
        webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // Robolectric loads no page, so the client's start and finish callbacks are fired by hand
        // with the last loaded URL.
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult result = new JsPromptResult(r -> { });
        // The prompt's result carries the secret back as a string.
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    // Sends a call as cordova.js does and returns its callback id.
    public String send(String service, String action, String args) throws Exception {
        // For example, the first call of all to EmbedWebView gets the id "EmbedWebView1", and a
        // following DownloadCenter call gets "DownloadCenter2".
        String id = service + ++calls;
        unpack(bridge.exec(secret, service, action, id, args));
        return id;
    }

    // The answer, e.g. "S01 DownloadCenter1 {...}" or "F09 EmbedWebView2 n5".
    public String call(String service, String action, Object... args) throws Exception {
        return answer(send(service, action, new JSONArray(args).toString()));
    }

    public String answer(String id) {
        // Field 1 of an answer is its callback id. While nothing matches, the check gives null so
        // await keeps polling.
        return await(() -> answers.stream().filter(answer -> answer.split(" ")[1].equals(id)).findFirst().orElse(null));
    }

    // Runs the app until check gives a value, and returns it.
    public <T> T await(Callable<T> check) {
        try {
            // The check runs before the first 20 ms sleep, and gives up after 10 s. An exception
            // thrown by the check turns into an AssertionError.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                poll();
                T value = check.call();
                if (value != null)
                    return value;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    public void poll() throws IllegalAccessException {
        shadowOf(Looper.getMainLooper()).idle();
        // Main-looper work runs first, so messages queued by it are fetched in the same poll.
        unpack(bridge.retrieveJsMessages(secret, false));
    }

    // Cordova's messages: each "<length> <message>", a "*" when more wait.
    private void unpack(String messages) {
        for (int i = 0; messages != null && i < messages.length() && messages.charAt(i) != '*'; ) {
            int space = messages.indexOf(' ', i);
            // For example, "3 abc2 de" gives "abc" (the space is at 1, so i becomes 1+1+3=5) and
            // then "de". A null string or a '*' at i ends the loop.
            i = space + 1 + Integer.parseInt(messages.substring(i, space));
            answers.add(messages.substring(space + 1, i));
        }
    }

    public static String payload(String answer) {
        // The search starts at index 4, which skips the status code, so the result begins after
        // the id: "F07 EmbedWebView1 sInvalid action" gives "sInvalid action".
        return answer.substring(answer.indexOf(' ', 4) + 1);
    }

    public String addJob(Object... files) throws Exception {
        return new JSONObject(payload(call("DownloadCenter", "addJob", new JSONArray(files)))).getString("id");
    }

    public void awaitJob(String id, String status) {
        // Splitting at "}" leaves roughly one job per piece, so the id and the quoted status must
        // appear together. false is mapped to null so that await keeps waiting.
        await(() -> Arrays.stream(call("DownloadCenter", "getJobsList").split("}"))
                .anyMatch(job -> job.contains(id) && job.contains("\"" + status + "\"")) ? true : null);
    }

    // A local server's address: each path's name is its content; "/missing..." answers 404, "/slow..." sends 100 KB in 5 s.
    public static synchronized String url() throws Exception {
        // Synchronized and lazy, so every caller shares one server. Port 0 lets the system choose
        // a free port, and the recursive call at the end reads it back.
        if (server != null)
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int parts = path.startsWith("/slow") ? 100 : 1;
            byte[] body = parts > 1 ? new byte[1000] : path.getBytes();
            // The declared length matches the body: for "/slow" it is 100 × 1000 = 100,000 zero
            // bytes with 50 ms after each chunk, and otherwise it is the path's own bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, parts * body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < parts; i++, Thread.sleep(parts > 1 ? 50 : 0))
                    out.write(body);
            } catch (Exception stopped) {
            }
        });
        server.start();
        return url();
    }

    public void permit(boolean allow) {
        // Needs an earlier permission request, and answers every permission in it the same way.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The results are delivered through the activity-result path that the framework uses for
        // permission requests.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, 0, answer);
    }

    @Test
    public void start() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            // The "\0" line marks the end of input and stops the loop below. The daemon flag keeps
            // this blocked reader from holding the JVM open.
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("\0");
        });
        reader.setDaemon(true);
        reader.start();
        String link = System.getProperty("link", "");
        launch(link.isEmpty() ? null : link);
        System.out.println("page loaded: " + activity.getIntent() + "\ntype: Service action argsJson");
        PermissionsRequest asked = null;
        String loaded = null;
        // An empty line every 100 ms lets the app keep being polled while nothing is typed.
        for (String line = ""; !line.equals("\0"); line = Objects.requireNonNullElse(lines.poll(100, TimeUnit.MILLISECONDS), "")) {
            if (line.equals("allow") || line.equals("deny"))
                permit(line.equals("allow"));
            else if (!line.isBlank())
                send(line.split(" ")[0], line.split(" ")[1], line.replaceFirst("\\S+ \\S+ ?", ""));
            poll();
            answers.forEach(answer -> System.out.println("answer " + answer));
            answers.clear();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("started " + intent.toUri(0));
            // A new request is detected by identity, so each request is announced once.
            if (shadowOf(activity).getLastRequestedPermission() != asked) {
                asked = shadowOf(activity).getLastRequestedPermission();
                System.out.println("permissions asked: " + Arrays.toString(asked.requestedPermissions) + "; type allow or deny");
            }
            if (!shadowOf(webView).getLastLoadedUrl().equals(loaded))
                System.out.println("web view loaded: " + (loaded = shadowOf(webView).getLastLoadedUrl()));
        }
    }
}
