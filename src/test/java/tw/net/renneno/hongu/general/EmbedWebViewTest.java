/*
 * Robolectric tests of the EmbedWebView plug-in's setUrl action that check which activity and URL
 * each path or link opens. PDFs open in WebViewActivity through a bundled viewer page, document
 * files such as docx and xlsx open in another app through a content URI with their MIME type, and
 * other URLs open straight in WebViewActivity. The tests also check watermark downloads,
 * decryption of stored ".enc" files before opening, and the failure codes.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import java.io.*;
import java.nio.file.Files;

import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class EmbedWebViewTest {
    private final Host host = new Host();
    /**
     * Root of external storage; the tests build local paths from it.
     */
    private final String dir = Environment.getExternalStorageDirectory().getPath();
    /**
     * Prefix that the expected intents' content URIs start with.
     */
    private final String provider = "content://tw.com.sun.ctms.lungyen.provider/external";
    private String url;

    @Before
    public void setUp() throws Exception {
        url = Host.url();
        host.launch(null);
    }

    private Intent open(Object... args) throws Exception {
        // A successful answer starts with "S"; the activity it started is then read from the
        // shadow.
        assertTrue(host.call("EmbedWebView", "setUrl", args).startsWith("S"));
        return shadowOf(host.activity).getNextStartedActivity();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void opensPdfInTheBundledViewerWithOrWithoutWatermark() throws Exception {
        Intent intent = open(dir + "/my file.pdf");
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The space in "my file.pdf" becomes an underscore in the viewer's file argument.
        assertEquals("file:///android_asset/www-general/lib/PdfJS/viewer.html?file=file://" + dir + "/my_file.pdf", intent.getDataString());
        // The watermarkSrc extra must name a local file holding the downloaded bytes.
        assertEquals("/wm.png", read(open(dir + "/a.pdf", true, url + "wm.png").getStringExtra("watermarkSrc")));
    }

    @Test
    public void downloadsOfficeFileAndOpensItInAnotherApp() throws Exception {
        String id = host.send("EmbedWebView", "setUrl", "[\"" + url + "a.docx\"]");
        // The download waits for the permission answer given here.
        host.permit(true);
        assertTrue(host.answer(id).startsWith("S"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // Downloaded files land in the app's download folder, so the URI ends with that folder and
        // the file name.
        assertEquals(provider + "/download/tw.net.renneno.hongu.general/a.docx", intent.getDataString());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", intent.getType());
    }

    @Test
    public void opensLocalOfficeFileWithoutDownload() throws Exception {
        Intent intent = open(dir + "/b.xlsx");
        // A local file opens with ACTION_VIEW and needs no download.
        assertEquals(provider + "/b.xlsx " + Intent.ACTION_VIEW, intent.getDataString() + " " + intent.getAction());
    }

    @Test
    public void showsOtherUrlsInWebViewActivityWithTheWatermark() throws Exception {
        Intent intent = open(url + "page.html", true, url + "wm.png");
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url + "page.html", shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
        // Waits until the watermark ImageView gets a drawable, which happens once processFinish
        // gets a good path.
        host.await(((ImageView) layout.getChildAt(1))::getDrawable);
    }

    @Test
    public void decryptsStoredFilesBeforeOpeningThem() throws Exception {
        // All three paths are fetched from one URL: two under Zipped and one outside it.
        String[] paths = {"/Zipped/c1/b.html", "/Zipped/c2/d.html", "/c3/e.html"};
        Object[] files = new Object[paths.length];
        for (int i = 0; i < paths.length; i++)
            files[i] = new JSONObject().put("url", url + "b.html").put("path", dir + paths[i]);
        host.awaitJob(host.addJob(files), "finished");
        // Opening one file under Zipped also decrypts the c2 tree, as the next assert shows.
        assertEquals("file://" + dir + "/Zipped/c1/b.html", open(dir + "/Zipped/c1/b.html").getDataString());
        assertEquals("/b.html", read(dir + "/Zipped/c2/d.html"));
        // Outside Zipped, the plain file appears only once that path is opened.
        assertFalse(new File(dir + "/c3/e.html").exists());
        open(dir + "/c3/e.html");
        assertEquals("/b.html", read(dir + "/c3/e.html"));
    }

    @Test
    public void answersErrors() throws Exception {
        String id = host.send("EmbedWebView", "setUrl", "[\"" + url + "a.docx\"]");
        host.permit(false);
        // Failures answer F09 with a code that depends on the cause: n5 after a denied permission,
        // n2 after a failed download, n1 below.
        assertEquals("F09 " + id + " n5", host.answer(id));
        id = host.send("EmbedWebView", "setUrl", "[\"" + url + "missing.docx\"]");
        host.permit(true);
        assertEquals("F09 " + id + " n2", host.answer(id));
        // With checkActivities(true), starting an activity fails when none resolves the intent,
        // which yields the n1 answer.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals("F09 EmbedWebView3 n1", host.call("EmbedWebView", "setUrl", dir + "/b.xlsx"));
    }
}
