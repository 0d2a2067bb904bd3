package tw.net.renneno.hongu.general;

public interface AsyncResponse {
    // output is the local path of the finished download, or "" when it failed.
    void processFinish(String output);
}
