/*
 * Resolves a watermark source to a local file through DownloadTask, then puts that path in the
 * given intent as "watermarkSrc" and starts that intent from the activity. If the file cannot be
 * fetched, the caller gets error code 2 instead.
 */
package tw.net.renneno.hongu.general.plugins;

import android.content.Intent;

import org.apache.cordova.CallbackContext;

import tw.net.renneno.hongu.general.AsyncResponse;
import tw.net.renneno.hongu.general.DownloadTask;
import tw.net.renneno.hongu.general.HonguActivity;

// Gets the watermark image, downloaded when remote, then starts the viewer with its local path.
public class Watermark implements AsyncResponse {
    /**
     * Sent as the error payload when the download fails.
     */
    private static final int MSG_DOWNLOAD_ERROR = 2;
    private HonguActivity activity;
    private Intent intent;
    private CallbackContext callbackContext;

    /**
     * The fields hold this call's arguments until processFinish runs, so one instance serves one
     * request at a time.
     */
    public void getWatermark(String src, HonguActivity activity, Intent intent, CallbackContext callbackContext) {
        this.activity = activity;
        this.intent = intent;
        this.callbackContext = callbackContext;
        DownloadTask.getLocalFile(src, this);
    }

    @Override
    public void processFinish(String output) {
        if (output.equals("")) {
            callbackContext.error(MSG_DOWNLOAD_ERROR);
            return;
        }
        intent.putExtra("watermarkSrc", output);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(intent);
        callbackContext.success();
    }
}
