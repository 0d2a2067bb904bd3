/*
 * Keeps a single worker thread that takes jobs from the persisted DownloadQueue one at a time and
 * downloads each job's files in order, each into "path.tmp" and then encrypted to "path.enc".
 * Public methods change the queue only through change(), which holds the queue's lock, saves the
 * queue and wakes the worker waiting on that same lock. The volatile current field is how control
 * methods stop a running download: clearing it makes download() return at its next check, and
 * run() then leaves that job's status as the control method set it.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import tw.net.renneno.hongu.general.Common;

// Downloads the jobs one at a time, in order, on its own thread: each file into "path.tmp", then encrypted to "path.enc".
public class DownloadManager implements Runnable {
    /**
     * Created by the first getManager call, which also starts the worker thread; later calls
     * ignore their context.
     */
    private static DownloadManager manager;
    /**
     * Application context, so the manager holds no activity; it is used to derive the encryption
     * key.
     */
    private final Context context;
    // The job being downloaded; pausing or removing it sets this to null, which stops the download.
    private volatile DownloadQueue.Job current;

    /**
     * A queue edit run under the queue's lock; true means it changed something worth saving.
     */
    private interface Change {
        boolean apply(DownloadQueue queue);
    }

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getManager(Context context) {
        if (manager == null) {
            manager = new DownloadManager(context);
            new Thread(manager).start();
        }
        return manager;
    }

    // Applies change to the locked queue; when it answers true, saves the queue and wakes the worker.
    private boolean change(Change change) {
        // notifyAll wakes the worker waiting in run(); false from apply skips both the save and
        // the wake-up, and a failed save answers false even though apply's change stays in memory.
        try {
            DownloadQueue queue = DownloadQueue.getQueue();
            synchronized (queue) {
                if (!change.apply(queue))
                    return false;
                queue.save();
                queue.notifyAll();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Answers the new job's id, or an error message of at most 32 characters.
    public String addJob(final ArrayList<ArrayMap<String, String>> files) {
        // Every file is checked before queuing, so a job never holds a file without both keys.
        if (files.isEmpty())
            return "error: no files";
        for (ArrayMap<String, String> file : files) {
            if (file.get("url") == null || file.get("path") == null)
                return "error: file without url or path";
        }
        // A random UUID keeps ids distinct across restarts, since jobs persist in queue.json.
        final String id = UUID.randomUUID().toString();
        // The job is appended as "waiting", so it runs after every job ahead of it.
        return change(queue -> queue.jobs.add(new DownloadQueue.Job(id, "waiting", files))) ? id : "error: job list not saved";
    }

    public ArrayList<ArrayMap<String, String>> getJobList() throws IOException {
        DownloadQueue queue = DownloadQueue.getQueue();
        ArrayList<ArrayMap<String, String>> list = new ArrayList<>();
        synchronized (queue) {
            for (DownloadQueue.Job job : queue.jobs) {
                // Each entry is {id, progress, status}, with progress a string from 0 to 100;
                // progress is not saved, so jobs loaded from disk show 0.
                ArrayMap<String, String> map = progress(job);
                map.put("status", job.status);
                list.add(map);
            }
        }
        return list;
    }

    public ArrayMap<String, String> getCurrentProgress() {
        // Reads the volatile once, so a concurrent pause cannot null it between the check and its
        // use; null when nothing is downloading.
        DownloadQueue.Job job = current;
        return job == null ? null : progress(job);
    }

    private static ArrayMap<String, String> progress(DownloadQueue.Job job) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("id", job.id);
        map.put("progress", String.valueOf(job.progress));
        return map;
    }

    // A paused, failed or update job is queued again, with files as its new list unless empty.
    public void startWithJobIdAndNewPath(final String id, final ArrayList<ArrayMap<String, String>> files) {
        change(queue -> {
            DownloadQueue.Job job = queue.find(id);
            // Only these three states restart; for waiting, downloading or finished jobs nothing
            // changes and nothing is saved.
            if (job == null || !Arrays.asList("paused", "failed", "update").contains(job.status))
                return false;
            if (!files.isEmpty())
                job.files = files;
            // The worker picks it up by its position in the queue, not necessarily next.
            job.status = "waiting";
            return true;
        });
    }

    public boolean pauseWithJobId(final String id) {
        return change(queue -> {
            // Only the running job can be paused; a waiting job with this id answers false.
            DownloadQueue.Job job = current;
            if (job == null || !job.id.equals(id))
                return false;
            // Clearing current under the lock makes download() stop and keeps run() from
            // overwriting "paused" with finished or failed.
            current = null;
            job.status = "paused";
            return true;
        });
    }

    public boolean removeWithJobId(String id) {
        return removeBatchJobWithIds(new ArrayList<>(Arrays.asList(id)));
    }

    public boolean removeAllJob() {
        // A null list means every job, and this answers true even when the queue is already empty.
        return removeBatchJobWithIds(null);
    }

    // Stops and deletes the jobs with these ids (all jobs when null) and their files; false when
    // ids name no job.
    public boolean removeBatchJobWithIds(final ArrayList<String> ids) {
        return change(queue -> {
            boolean removed = false;
            // Iterates over a copy because jobs are removed from the list inside the loop.
            for (DownloadQueue.Job job : new ArrayList<>(queue.jobs)) {
                if (ids == null || ids.contains(job.id)) {
                    // Stops the worker's download the same way a pause does.
                    if (job == current)
                        current = null;
                    queue.jobs.remove(job);
                    // Deletes the plain copy, the leftover temp and the encrypted file for each of
                    // the job's paths.
                    delete(job, "");
                    delete(job, ".tmp");
                    delete(job, ".enc");
                    removed = true;
                }
            }
            return removed || ids == null;
        });
    }

    public void deleteDecryptFileByIds(ArrayList<String> ids) {
        deleteFiles(ids, "");
    }

    public void deleteAllDecryptFile() {
        deleteFiles(null, "");
    }

    // Deletes the ".tmp" files that unfinished downloads left, not the running one's.
    public void deleteTempFile() {
        deleteFiles(null, ".tmp");
    }

    private void deleteFiles(final ArrayList<String> ids, final String suffix) {
        change(queue -> {
            for (DownloadQueue.Job job : queue.jobs) {
                // For the running job only plain copies are deleted, since its ".tmp" is still
                // being written.
                if ((ids == null || ids.contains(job.id)) && (job != current || suffix.isEmpty()))
                    delete(job, suffix);
            }
            // Deleting files changes no job, so nothing is saved and the worker is not woken.
            return false;
        });
    }

    private static void delete(DownloadQueue.Job job, String suffix) {
        for (ArrayMap<String, String> file : job.files)
            new File(file.get("path") + suffix).delete();
    }

    @Override
    public void run() {
        try {
            DownloadQueue queue = DownloadQueue.getQueue();
            while (true) {
                DownloadQueue.Job job;
                synchronized (queue) {
                    // Sleeps until change() notifies; the loop checks again because a wake-up may
                    // find nothing to run.
                    while ((job = next(queue)) == null)
                        queue.wait();
                    current = job;
                    // Saved as downloading at once, so a job cut off when the app stopped is
                    // picked again by next() after a restart.
                    job.status = "downloading";
                    job.progress = 0;
                    queue.save();
                }
                String status = "finished";
                try {
                    // Runs outside the lock so control methods can change the queue while bytes
                    // flow.
                    download(job);
                } catch (IOException e) {
                    e.printStackTrace();
                    status = "failed";
                }
                synchronized (queue) {
                    // If a pause or remove cleared current meanwhile, that call already set or
                    // dropped the job, so this result is discarded.
                    if (current == job) {
                        current = null;
                        job.status = status;
                        queue.save();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // A save failure or an interruption ends the worker thread, and getManager starts no
            // other because manager is already set.
            e.printStackTrace();
        }
    }

    // The first job waiting, or one that was downloading when the app last stopped.
    private static DownloadQueue.Job next(DownloadQueue queue) {
        // Scanning from the front keeps queue order; a restarted job runs according to its
        // position, not at the end.
        for (DownloadQueue.Job job : queue.jobs) {
            if (job.status.equals("waiting") || job.status.equals("downloading"))
                return job;
        }
        return null;
    }

    private void download(DownloadQueue.Job job) throws IOException {
        int count = job.files.size();
        // A restarted job downloads again from its first file; current == job is checked before
        // each file.
        for (int i = 0; i < count && current == job; i++) {
            String path = job.files.get(i).get("path");
            File tmp = new File(path + ".tmp");
            HttpURLConnection connection = (HttpURLConnection) new URL(job.files.get(i).get("url")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
            // -1 when the server sends no length.
            long length = connection.getContentLengthLong();
            long done = 0;
            tmp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                // current is checked after each read of up to 8 KB, so a pause takes effect within
                // one read.
                for (int n; (n = in.read(buffer)) > 0 && current == job; done += n) {
                    out.write(buffer, 0, n);
                    // Overall percent is each finished file's 100 plus this file's share, divided
                    // by count; e.g. count 2, i 1, 512 of 1024 bytes gives (100 + 50) / 2 = 75.
                    // Math.max caps the file's share at 100 when length is -1 or too small.
                    job.progress = (int) ((i * 100 + (done + n) * 100 / Math.max(length, done + n)) / count);
                }
            }
            // Stopped by a pause or remove: the .tmp stays and no .enc is written.
            if (current != job)
                return;
            // When length is -1, done is never below it, so only a known length is checked.
            if (done < length)
                throw new IOException("incomplete " + connection.getURL());
            Common.getInstance().encryptFile(context, tmp, new File(path + ".enc"));
            // Once a file is done only its encrypted copy remains.
            tmp.delete();
        }
    }
}
