/*
 * Holds the one in-memory list of download jobs, loaded from queue.json in the download folder on
 * the first getQueue and rewritten in full by save. Callers synchronize on the queue object itself
 * before reading or changing jobs; save and updateStatusToUpdate are synchronized methods, so they
 * take that same lock.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.support.v4.util.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.renneno.hongu.general.Common;
import tw.net.renneno.hongu.general.downloadcenter.Utils.JSONHandler;

// The download jobs in order, saved as JSON after each change. Lock the queue to use its jobs.
public class DownloadQueue {
    /**
     * Loaded lazily once per process; later getQueue calls return the same object.
     */
    private static DownloadQueue queue;
    final ArrayList<Job> jobs = new ArrayList<>();

    static class Job {
        final String id;
        String status;
        /**
         * Percent done, from 0 to 100; save does not write it, so it is 0 after a reload.
         */
        int progress;
        /**
         * Each map needs "url" and "path"; any other keys are kept and saved too.
         */
        ArrayList<ArrayMap<String, String>> files;

        Job(String id, String status, ArrayList<ArrayMap<String, String>> files) {
            this.id = id;
            this.status = status;
            this.files = files;
        }
    }

    public static synchronized DownloadQueue getQueue() throws IOException {
        if (queue == null) {
            DownloadQueue loaded = new DownloadQueue();
            File file = file();
            // When the file does not exist yet, the queue starts empty.
            if (file.exists()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                Common.copy(new FileInputStream(file), data);
                try {
                    JSONArray array = new JSONArray(data.toString("UTF-8"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject job = array.getJSONObject(i);
                        loaded.jobs.add(new Job(job.getString("id"), job.getString("status"),
                                JSONHandler.JSONArrayToMapList(job.getJSONArray("files"))));
                    }
                } catch (JSONException e) {
                    // A malformed file makes getQueue throw and leaves queue null, so the next
                    // call tries to load again.
                    throw new IOException(e);
                }
            }
            queue = loaded;
        }
        return queue;
    }

    private static File file() {
        return new File(Common.getDownloadFolder(), "queue.json");
    }

    Job find(String id) {
        for (Job job : jobs) {
            if (job.id.equals(id))
                return job;
        }
        return null;
    }

    synchronized void save() throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Job job : jobs)
                array.put(new JSONObject().put("id", job.id).put("status", job.status)
                        .put("files", JSONHandler.ArrayListToJSONArray(job.files)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Creates the folder on the first save, since the file lives inside it.
        Common.getDownloadFolder().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Ids with no job are skipped, and the file is saved even when none matched; no wake-up is
     * sent, and next() does not pick "update" jobs.
     */
    public synchronized void updateStatusToUpdate(ArrayList<String> ids) throws IOException {
        for (String id : ids) {
            Job job = find(id);
            if (job != null)
                job.status = "update";
        }
        save();
    }
}
