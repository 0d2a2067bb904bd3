package tw.net.renneno.hongu.general;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

import tw.net.renneno.hongu.general.url.UrlCourseJump;

public class HonguActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    // Once the first page has loaded, the link that opened the app (if any) jumps to its course or program.
    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id)) {
            new UrlCourseJump(getIntent().getDataString()).useCourseJump(appView);
            getIntent().setData(null);
        }
        return super.onMessage(id, data);
    }
}
