/*
 * Gives the web layer control over download jobs and reports storage figures. Each action hands
 * its work to the Cordova thread pool, so the caller returns at once and the reply arrives later
 * through the CallbackContext. Most actions fetch the DownloadManager for the current activity,
 * turn the JSON arguments into Java lists or maps with JSONHandler, call one manager method and
 * map its result onto success or error. Refusals are mostly reported as a JSON object with code
 * 999 and a message. Argument parsing failures are reported as a plain string.
 */
package tw.net.renneno.hongu.general.plugins;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.renneno.hongu.general.downloadcenter.DownloadManager;
import tw.net.renneno.hongu.general.downloadcenter.DownloadQueue;
import tw.net.renneno.hongu.general.downloadcenter.Utils.JSONHandler;
import tw.net.renneno.hongu.general.downloadcenter.Utils.SpaceManager;

/**
 * Holds no state of its own; every action looks up the shared managers again, so actions queued on
 * the pool may run concurrently and finish in any order.
 */
public class DownloadCenter extends HonguPluginBase {
    // An id longer than 32 characters means the job was added; anything else is an error message
    public void addJob(final JSONArray args, final CallbackContext callbackContext) {
        // The reply is sent from inside this Runnable once the manager call returns, not from
        // addJob itself.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    DownloadManager dm = DownloadManager.getManager(cordova.getActivity());

                    // args[0] must be an array of dictionaries, each becoming one map in the list
                    // given to addJob; the returned string is read either as the new id or as an
                    // error message.
                    String id = dm.addJob(JSONHandler.JSONArrayToMapList(args.getJSONArray(0)));
                    JSONObject responseJSON = new JSONObject();
                    // Worked case: a 36-character return passes (36 > 32) and comes back as {"id":
                    // ...}, while a return of 32 characters or fewer is sent as the message of an
                    // error with code 999.
                    if (id.length() > 32) {
                        responseJSON.put("id", id);
                        callbackContext.success(responseJSON);
                    } else {
                        responseJSON.put("code", 999);
                        responseJSON.put("message", id);
                        callbackContext.error(responseJSON);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Covers a missing or non-array args[0] as well as failures while building the
                    // reply.
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    // type: NA
    public void getJobsList(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                    // Each ArrayMap holds one job's fields as strings, and the list is converted
                    // into a JSON array for the reply.
                    ArrayList<ArrayMap<String, String>> jobs = dm.getJobList();
                    callbackContext.success(JSONHandler.ArrayListToJSONArray(jobs));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // An IOException from getJobList is reported under this same
                    // JSONException-labelled message.
                    callbackContext.error("getJobsList JSONException");
                }
            }
        });
    }

    // type: array(string(id), array(dictionary))
    public void startJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                    // args[0] is the job id; args[1] is the array of dictionaries handed to the
                    // manager as the new path data.
                    String id = args.getString(0);

                    dm.startWithJobIdAndNewPath(id, JSONHandler.JSONArrayToMapList(args.getJSONArray(1)));
                    JSONObject responseJSON = new JSONObject();
                    responseJSON.put("id", id);

                    // The choice rests on the id argument itself: the literal "error" yields an
                    // error carrying {"id":"error"}, and any other id succeeds.
                    if (id.equals("error"))
                        callbackContext.error(responseJSON);
                    else
                        callbackContext.success(responseJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    // type: string(id)
    public void pauseJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    String id = args.getString(0);
                    DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                    // A false result gets one fixed message, covering both an unknown id and a job
                    // that is not downloading.
                    boolean isSuccess = dm.pauseWithJobId(id);
                    JSONObject responseJSON = new JSONObject();
                    if (isSuccess) {
                        responseJSON.put("id", id);
                        callbackContext.success(responseJSON);
                    } else {
                        responseJSON.put("code", 999);
                        responseJSON.put("message", "error: id wrong or not downloading");
                        callbackContext.error(responseJSON);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    // type: string(id)
    public void removeJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    String id = args.getString(0);
                    DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                    // Any false result from removeWithJobId gets the same fixed message, so the
                    // caller cannot tell causes apart.
                    boolean isSuccess = dm.removeWithJobId(id);
                    JSONObject responseJSON = new JSONObject();
                    if (isSuccess) {
                        responseJSON.put("id", id);
                        callbackContext.success(responseJSON);
                    } else {
                        responseJSON.put("code", 999);
                        responseJSON.put("message", "default error: Exception throw");
                        callbackContext.error(responseJSON);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    // type: NA
    // return: void
    public void removeAll(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                // No try wraps this part; only building the error object below can throw
                // JSONException.
                DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                boolean isSuccess = dm.removeAllJob();
                if (isSuccess) {
                    // Success carries no payload.
                    callbackContext.success();
                } else {
                    JSONObject responseJSON = null;
                    try {
                        responseJSON = new JSONObject();
                        responseJSON.put("code", 999);
                        responseJSON.put("message", "default error");
                        callbackContext.error(responseJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("JSONException");
                    }
                }

            }
        });
    }

    // type: array(string)
    // return: void
    public void removeBatchJob(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The whole argument array is read as the id list, so the web side passes ids
                    // directly, e.g. ["a","b"], not wrapped in an outer array as
                    // markJobsStatusToUpdate expects.
                    ArrayList<String> ids = JSONHandler.JSONArrayToStringList(args);
                    JSONObject responseJSON;
                    DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                    // One false from the manager fails the whole batch reply with code 999; no
                    // per-id detail is returned.
                    boolean isSuccess = dm.removeBatchJobWithIds(ids);
                    if (isSuccess) {
                        callbackContext.success();
                    } else {
                        responseJSON = new JSONObject();
                        responseJSON.put("code", 999);
                        responseJSON.put("message", "default error");
                        callbackContext.error(responseJSON);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    // type: NA
    // return: dictionary{
    //    @"fullSize": number,
    //    @"freeSize": number,
    //    @"usageSize": number,
    // }
    public void getDeviceSizeInfo(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    JSONObject responseJSON = new JSONObject();
                    // Each figure comes from its own getManager call. Success needs a total above
                    // 0, so a zero total sends the string error even though all three fields were
                    // filled.
                    responseJSON.put("fullSize", SpaceManager.getManager(cordova.getActivity()).getTotalSpace());
                    responseJSON.put("freeSize", SpaceManager.getManager(cordova.getActivity()).getRemainderSpace());
                    responseJSON.put("usageSize", SpaceManager.getManager(cordova.getActivity()).getUsageSpace());
                    // getTotalSpace is read again here, so the check uses a fresh reading rather
                    // than the fullSize value already stored.
                    if (SpaceManager.getManager(cordova.getActivity()).getTotalSpace() > 0.0) {
                        callbackContext.success(responseJSON);
                    } else {
                        callbackContext.error("GetTotalSpace error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    public void markJobsStatusToUpdate(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Unlike removeBatchJob, the ids come from args[0], e.g. [["a","b"]]; the
                    // change goes straight to the DownloadQueue singleton and needs no activity.
                    ArrayList<String> ids = JSONHandler.JSONArrayToStringList(args.getJSONArray(0));
                    DownloadQueue dq = DownloadQueue.getQueue();
                    dq.updateStatusToUpdate(ids);
                    callbackContext.success();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // An IOException from the queue is reported with this same "JSONException"
                    // string.
                    callbackContext.error("JSONException");
                }
            }
        });
    }

    // type: NA
    public void getCurrentProgress(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                // A null map and an empty map both lead to an error with an empty message;
                // otherwise the map's string pairs become one JSON object.
                ArrayMap<String, String> response = dm.getCurrentProgress();
                if (response != null && response.size() > 0) {
                    JSONObject obj = JSONHandler.ArrayMapToJSONObject(response);
                    callbackContext.success(obj);
                } else {
                    callbackContext.error("");
                }
            }
        });
    }

    // type: array(string)
    public void deleteDecryptFileByIds(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Ids are read from the whole argument array, as in removeBatchJob.
                ArrayList<String> ids = JSONHandler.JSONArrayToStringList(args);
                DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                dm.deleteDecryptFileByIds(ids);
                // Success is sent once the manager call returns; nothing from that call is read
                // back.
                callbackContext.success();
            }
        });

    }

    public void deleteAllDecryptFile(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONHandler.JSONArrayToStringList(args);
                DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                dm.deleteAllDecryptFile();
                callbackContext.success();
            }
        });

    }

    public void deleteAllTempFiles(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONHandler.JSONArrayToStringList(args);
                DownloadManager dm = DownloadManager.getManager(cordova.getActivity());
                // Success is sent once deleteTempFile returns, with no result read back from the
                // manager.
                dm.deleteTempFile();
                callbackContext.success();
            }
        });

    }
}
