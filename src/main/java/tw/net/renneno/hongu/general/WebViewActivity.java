/*
 * Builds a FrameLayout with a WebView and, when asked, a semi-transparent image stacked on top,
 * then loads the intent's data URL. The watermark path is resolved through DownloadTask, and the
 * image is set when processFinish is called back.
 */
package tw.net.renneno.hongu.general;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

// Shows the intent's URL; with isUseWatermark, the image watermarkSrc lies over it, see-through.
public class WebViewActivity extends Activity implements AsyncResponse {
    private ImageView watermark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        FrameLayout layout = new FrameLayout(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        layout.addView(webView);
        if (intent.getBooleanExtra("isUseWatermark", false)) {
            watermark = new ImageView(this);
            watermark.setAlpha(0.3f);
            // Added after the WebView, so it draws over it; alpha 0.3 keeps the page visible
            // underneath.
            layout.addView(watermark);
            DownloadTask.getLocalFile(intent.getStringExtra("watermarkSrc"), this);
        }
        setContentView(layout);
        webView.loadUrl(intent.getDataString());
    }

    @Override
    public void processFinish(String output) {
        // An empty output means the download failed; the page then shows with no watermark.
        if (!output.equals(""))
            watermark.setImageBitmap(BitmapFactory.decodeFile(output));
    }
}
