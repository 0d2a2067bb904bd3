/*
 * Pulls the path segments after "course/" or "program/" out of a URL and passes them to a
 * JavaScript page-jump function in a Cordova web view. The constructor parses the URL and records
 * which keyword it found, and useCourseJump later chooses the course or program call from that
 * keyword.
 */
package tw.net.renneno.hongu.general.url;

import org.apache.cordova.CordovaWebView;

//URL跳轉課程
public class UrlCourseJump {
    private String[] parameterArray = new String[3];
    private boolean fromUrl = false;
    private String searchText = "";

    public UrlCourseJump(String tmpURL) {
        // "course/" is tested first, so a URL containing both keywords is handled as a course.
        if (tmpURL != null && (tmpURL.contains("course/") || tmpURL.contains("program/"))) {
            if (tmpURL.contains("course/")) {
                searchText = "course/";
                // The substring starts right after "course/"; "x/course/1/2/3/4" leaves "1/2/3/4".
                tmpURL = tmpURL.substring(tmpURL.indexOf(searchText) + searchText.length(), tmpURL.length());
            } else {
                searchText = "program/";
                tmpURL = tmpURL.substring(tmpURL.indexOf(searchText) + searchText.length(), tmpURL.length());
            }
            // split drops trailing empty strings, so "1/2/" yields two elements; segments beyond
            // those used are ignored.
            parameterArray = tmpURL.split("/");
            fromUrl = true;
        }
    }

    public void useCourseJump(CordovaWebView webView) {
        if (fromUrl) {
            if (searchText.equals("course/")) {
                CourseJump(webView);
            } else {
                ProgramJump(webView);
            }
        }
    }

    private void CourseJump(CordovaWebView webView) {
        // Fewer than four segments returns without loading anything.
        if (parameterArray.length < 4 || !isSafeParameter(parameterArray[0]) || !isSafeParameter(parameterArray[1]) ||
                !isSafeParameter(parameterArray[2]) || !isSafeParameter(parameterArray[3])) {
            return;
        }
        // Segments "1","2","3","4" produce jumpCoursePage(1,2,3,4).
        String parameter = parameterArray[0] + "," + parameterArray[1] + "," +
                parameterArray[2] + "," + parameterArray[3];
        webView.loadUrl("javascript:HonguLib.UrlCourseJump.jumpCoursePage(" + parameter + ");");
    }

    private void ProgramJump(CordovaWebView webView) {
        // Program jumps need only two segments.
        if (parameterArray.length < 2 || !isSafeParameter(parameterArray[0]) || !isSafeParameter(parameterArray[1])) {
            return;
        }
        String parameter = parameterArray[0] + "," + parameterArray[1];
        webView.loadUrl("javascript:HonguLib.UrlCourseJump.jumpProgramPage(" + parameter + ");");
    }

    // Parameters come from the URL and are inserted unquoted into JavaScript, so only plain tokens are allowed
    private boolean isSafeParameter(String parameter) {
        // Accepts only letters, digits, underscore, dot and hyphen, and also the empty string.
        return parameter != null && parameter.matches("[\\w.\\-]*");
    }
}
