/*
 * Checks how HonguActivity handles the link it is started with. Well-formed course and program
 * links become a JavaScript jump call once the page has loaded, while other links fall back to the
 * start page. An action the EmbedWebView service does not know fails with a message.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HonguActivityTest {
    private final Host host = new Host();

    /**
     * A fresh Host launch per link, so each assertion sees only the URL loaded after that start's
     * simulated page load.
     */
    private String loadedAfterLaunch(String link) throws Exception {
        host.launch(link);
        return shadowOf(host.webView).getLastLoadedUrl();
    }

    @Test
    public void linkJumpsToItsPageOnceThePageHasLoaded() throws Exception {
        assertEquals("javascript:HonguLib.UrlCourseJump.jumpCoursePage(1,2,3,4);", loadedAfterLaunch("hongu://h/course/1/2/3/4"));
        assertEquals("javascript:HonguLib.UrlCourseJump.jumpProgramPage(7,8);", loadedAfterLaunch("hongu://h/program/7/8"));
        // A course link needs four segments, and here one of them is not a plain number, so the
        // page is not jumped to.
        assertEquals("file:///android_asset/www/index.html", loadedAfterLaunch("hongu://h/course/1/a;b/3/4"));
        assertEquals("file:///android_asset/www/index.html", loadedAfterLaunch("hongu://h/course/1/2"));
        assertEquals("file:///android_asset/www/index.html", loadedAfterLaunch("hongu://h/program/7"));
        assertEquals("file:///android_asset/www/index.html", loadedAfterLaunch(null));
    }

    @Test
    public void unknownActionAnswersInvalidAction() throws Exception {
        host.launch(null);
        assertEquals("F07 EmbedWebView1 sInvalid action", host.call("EmbedWebView", "noSuchAction"));
    }
}
