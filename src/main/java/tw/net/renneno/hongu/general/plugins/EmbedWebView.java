/*
 * Opens a document, given as a URL or local path, in an in-app viewer or an external app chosen by
 * file extension. setUrl is the entry point. It stores the URL and CallbackContext in fields,
 * decrypts the containing folder when an encrypted local copy exists, reads optional watermark
 * arguments, then routes to the PDF, office or generic branch. Office files behind http are first
 * downloaded by DownloadTask, which reports back through processFinish. If storage permission is
 * missing, the download waits for onRequestPermissionResult, which reads the stored URL.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.AsyncResponse;
import tw.net.renneno.hongu.general.Common;
import tw.net.renneno.hongu.general.DownloadTask;
import tw.net.renneno.hongu.general.HonguActivity;
import tw.net.renneno.hongu.general.WebViewActivity;
import tw.net.renneno.hongu.general.mupdf.MuPDFActivity;

public class EmbedWebView extends HonguPluginBase implements AsyncResponse {
    private static final int MSG_NO_PLAYER = 1;
    private static final int MSG_DOWNLOAD_ERROR = 2;
    private static final int MSG_NETWORK_ERROR = 3;
    private static final int MSG_MIME_TYPE_ERROR = 4;
    private static final int MSG_PERMISSION_ERROR = 5;
    private static final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public CallbackContext callbackContext;
    public String openFileUrl;
    private File sdCardRoot = Environment.getExternalStorageDirectory();
    private final String filePath = "/download/tw.net.renneno.hongu.general/";
    private final File fileDir = new File(sdCardRoot + filePath);
    public Boolean isUseWatermark;
    public String watermarkSrc;
    public String str;

    public void setUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Spaces become underscores before any use, so "my file.pdf" is looked up and opened as
        // "my_file.pdf".
        String url = args.getString(0).replace(" ", "_");

        openFileUrl = url;
        this.callbackContext = callbackContext;
        // Only a local path whose sibling "<url>.enc" exists triggers decryption; http(s) URLs
        // skip it.
        if (!url.toLowerCase().startsWith("http") && (new File(url + ".enc")).exists()) {
            if (url.indexOf("/Zipped/") != -1) {
                int i = url.indexOf("/Zipped/");
                // i + 8 keeps the whole 8-character "/Zipped/" segment: "/a/Zipped/b/c.html" gives
                // "/a/Zipped/", so the full unpacked tree is decrypted.
                Common.getInstance().decryptAllFile(cordova.getActivity(), url.substring(0, i + 8));
            } else {
                int i = url.lastIndexOf("/");
                // i + 1 keeps the trailing slash: "/a/b/doc.pdf" gives "/a/b/".
                Common.getInstance().decryptAllFile(cordova.getActivity(), url.substring(0, i + 1));
            }
        }
        // Watermark settings apply only with exactly three arguments; with any other count the
        // flag is false and watermarkSrc keeps whatever an earlier call left.
        if (args.length() == 3) {
            isUseWatermark = args.getBoolean(1);
            watermarkSrc = args.getString(2);
        } else {
            isUseWatermark = false;
        }
        if (url.toLowerCase().endsWith(".pdf")) {
            setPdfUrl(url);
        } else if (url.toLowerCase().endsWith(".doc") || url.toLowerCase().endsWith(".docx") ||
                url.toLowerCase().endsWith(".ppt") || url.toLowerCase().endsWith(".pptx") ||
                url.toLowerCase().endsWith(".pps") || url.toLowerCase().endsWith(".ppsx") ||
                url.toLowerCase().endsWith(".xls") || url.toLowerCase().endsWith(".xlsx")) {
            setOfficeUrl(url);
        } else {
            setOtherUrl(url);
        }
    }

    private void executeDownloadTask(String url)
    {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.delegate = this;
        // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks instead of
        // queueing on the serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void setOtherUrl(String url) {
        final HonguActivity activity = (HonguActivity) cordova.getActivity();
        String filePath;

        if (url.startsWith("/"))
            filePath = "file://" + url;
        else
            filePath = url;

        Intent intent = new Intent(activity, WebViewActivity.class);
        Uri uri = Uri.parse(filePath);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("isUseWatermark", isUseWatermark);
        if (isUseWatermark) {
            intent.putExtra("watermarkSrc", watermarkSrc);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(intent);
        callbackContext.success();
    }

    private void setPdfUrl(String url) {
        final HonguActivity activity = (HonguActivity) cordova.getActivity();
        String filePath;
        if (url.startsWith("/")) {
            // The document is shown through the bundled PdfJS viewer page, its location passed in
            // the file query parameter.
            filePath = "file:///android_asset/www-general/lib/PdfJS/viewer.html?file=" + "file://" + url;
        } else {
            filePath = "file:///android_asset/www-general/lib/PdfJS/viewer.html?file=" + url;
        }

        Intent intent = new Intent(activity, WebViewActivity.class);
        Uri uri = Uri.parse(filePath);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("isUseWatermark", isUseWatermark);
        if (isUseWatermark) {
            Watermark watermark = new Watermark();
            // This branch neither starts the activity nor answers the callback here; the intent
            // and the callback both go to Watermark.
            watermark.getWatermark(watermarkSrc, activity, intent, callbackContext);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            activity.startActivity(intent);
            callbackContext.success();
        }
    }

    private void setOfficeUrl(String url) {
        if (url.startsWith("http")) {
            // When permission is missing nothing starts now; the download resumes in
            // onRequestPermissionResult.
            if (isAgreeStoragePermission(this)) {
                executeDownloadTask(url);
            }
        } else {
            // Local office files skip the download and get the same handling as a finished
            // download.
            processFinish(url);
        }
    }

    @Override
    public void processFinish(String output) {
        // DownloadTask reports failure as an empty path.
        if (output.equalsIgnoreCase("")) {
            callbackContext.error(MSG_DOWNLOAD_ERROR);
        } else if (output.toLowerCase().endsWith(".pdf")) {
            final HonguActivity activity = (HonguActivity) cordova.getActivity();

            Uri uri = Uri.parse(output);
            Intent it = new Intent(activity, MuPDFActivity.class);
            it.putExtra("isUseWatermark", isUseWatermark);
            if (isUseWatermark) {
                it.putExtra("watermarkSrc", watermarkSrc);
            }
            it.setAction(Intent.ACTION_VIEW);
            it.setData(uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            activity.startActivity(it);
            callbackContext.success();
        } else {
            String mimeType = Common.getInstance().getOfficeMIMEType(output);
            if (!mimeType.equals("")) {
                try {
                    final HonguActivity activity = (HonguActivity) cordova.getActivity();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(activity, "tw.com.sun.ctms.lungyen.provider", new File(output));
                        // setFlags replaces all flags, so it must come before the addFlags calls
                        // below, which keep the read grant.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    else {
                        uri = Uri.fromFile(new File(output));
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                    intent.setDataAndType(uri, mimeType);
                    activity.startActivity(intent);
                    callbackContext.success();
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this MIME type.
                    callbackContext.error(MSG_NO_PLAYER);
                }
            } else {
                callbackContext.error(MSG_MIME_TYPE_ERROR);
            }
        }
    }

    /**
     * Returns true only when both read and write are granted; otherwise it requests both with code
     * 0 and returns false, leaving the caller to wait for the result callback.
     */
    private boolean isAgreeStoragePermission(CordovaPlugin plugin) {
        if (cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        cordova.requestPermissions(plugin, 0, permissions);
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        boolean isPermission = true;
        // A single denial marks the whole request as refused.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                isPermission = false;
                break;
            }
        }
        // With an empty result array neither branch runs and the stored callback gets no reply;
        // requestCode is not checked.
        if (grantResults.length > 0) {
            if (isPermission) {
                executeDownloadTask(openFileUrl);
            } else {
                callbackContext.error(MSG_PERMISSION_ERROR);
            }
        }
    }
}
