/*
 * Robolectric tests that drive the DownloadCenter plug-in through a Host helper, with file URLs
 * built from Host.url() and saved under c1 on external storage. setUp clears every job and its
 * files first, so each test starts from an empty queue. The tests cover encryption, pause and
 * resume, removal, the update status, storage figures, decrypted copies, temp files and error
 * answers.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.*;

import android.os.*;

import java.io.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {
    private final Host host = new Host();
    /**
     * Every job file is saved here, so exists() can check its .tmp, .enc and plain copies.
     */
    private final String dir = Environment.getExternalStorageDirectory() + "/c1/";

    @Before
    public void setUp() throws Exception {
        host.launch(null);
        // Clears jobs and files left by an earlier test.
        call("removeAll");
    }

    private String call(String action, Object... args) throws Exception {
        return host.call("DownloadCenter", action, args);
    }

    private JSONObject file(String name) throws Exception {
        return new JSONObject().put("url", Host.url() + name).put("path", dir + name);
    }

    private boolean exists(String name) {
        return new File(dir + name).exists();
    }

    // Adds a slow download and returns its id once it runs.
    private String startSlowJob() throws Exception {
        String id = host.addJob(file("slow.bin"));
        host.awaitJob(id, "downloading");
        // getCurrentProgress answers only for the running job, so its id proves the slow job
        // started.
        assertTrue(call("getCurrentProgress").contains(id));
        return id;
    }

    @Test
    public void downloadsJobEncryptedAndListsIt() throws Exception {
        host.awaitJob(host.addJob(file("a.pdf"), file("b.html")), "finished");
        // Progress is a string in the JSON, so a finished job shows "100" in quotes.
        assertTrue(call("getJobsList").contains("\"progress\":\"100\""));
        assertTrue(exists("a.pdf.enc") && exists("b.html.enc"));
        // Only the encrypted copy is left, with no plain file and no temp.
        assertFalse(exists("a.pdf") || exists("a.pdf.tmp"));
    }

    @Test
    public void pausesAndResumesTheRunningJob() throws Exception {
        String id = startSlowJob();
        // Pausing a job that is not running answers with code 999.
        assertTrue(call("pauseJob", "other").contains("999"));
        call("pauseJob", id);
        host.awaitJob(id, "paused");
        assertEquals("s", Host.payload(call("getCurrentProgress")));
        // Resuming with a new file list replaces slow.bin with a.pdf.
        call("startJob", id, new JSONArray().put(file("a.pdf")));
        host.awaitJob(id, "finished");
        assertTrue(exists("a.pdf.enc"));
    }

    @Test
    public void removesOneSeveralAndAllJobsWithTheirFiles() throws Exception {
        String a = host.addJob(file("a.pdf"));
        String b = host.addJob(file("b.html"));
        host.awaitJob(host.addJob(file("c.txt")), "finished");
        call("removeJob", a);
        // Removing an id that is already gone answers 999.
        assertTrue(call("removeJob", a).contains("999"));
        call("removeBatchJob", b);
        assertTrue(!exists("a.pdf.enc") && !exists("b.html.enc") && exists("c.txt.enc"));
        startSlowJob();
        // removeAll stops the running slow job and also deletes its .tmp, as the last assert
        // checks.
        call("removeAll");
        assertEquals("[]", Host.payload(call("getJobsList")));
        assertFalse(exists("c.txt.enc") || exists("slow.bin.tmp"));
    }

    @Test
    public void marksJobsForUpdate() throws Exception {
        String id = host.addJob(file("a.pdf"));
        host.awaitJob(id, "finished");
        // The worker does not pick "update" jobs, so the job stays in that state.
        call("markJobsStatusToUpdate", new JSONArray().put(id));
        host.awaitJob(id, "update");
    }

    @Test
    public void answersStorageFigures() throws Exception {
        JSONObject size = new JSONObject(Host.payload(call("getDeviceSizeInfo")));
        assertTrue(size.getLong("freeSize") > 0);
        // usageSize must equal fullSize minus freeSize exactly.
        assertEquals(size.getLong("fullSize") - size.getLong("freeSize"), size.getLong("usageSize"));
    }

    @Test
    public void deletesPlainCopiesAndTempFiles() throws Exception {
        String a = host.addJob(file("a.pdf"));
        host.awaitJob(host.addJob(file("b.html")), "finished");
        // Writes the plain copies a.pdf and b.html next to their .enc files.
        Common.getInstance().decryptAllFile(host.activity, dir);
        call("deleteDecryptFileByIds", a);
        // Only the named job's plain copy is deleted, and encrypted files stay.
        assertTrue(!exists("a.pdf") && exists("b.html") && exists("a.pdf.enc"));
        call("deleteAllDecryptFile");
        assertTrue(!exists("b.html") && exists("b.html.enc"));
        // The paused slow job keeps its partial .tmp until deleteAllTempFiles.
        call("pauseJob", startSlowJob());
        assertTrue(exists("slow.bin.tmp"));
        call("deleteAllTempFiles");
        assertFalse(exists("slow.bin.tmp"));
    }

    @Test
    public void answersErrors() throws Exception {
        // Errors arrive as {code, message} with code 999.
        assertEquals("{\"code\":999,\"message\":\"error: no files\"}", Host.payload(call("addJob", new JSONArray())));
        assertTrue(call("addJob", new JSONArray().put(new JSONObject().put("path", "x"))).contains("error: file without url or path"));
        // A URL that does not answer 200 marks the job failed.
        host.awaitJob(host.addJob(file("missing.pdf")), "failed");
    }
}
