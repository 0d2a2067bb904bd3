/*
 * Two groups of static helpers: JSONHandler converts between org.json arrays and lists of
 * string-to-string maps, the shape DownloadQueue uses for job files, and SpaceManager reports the
 * external storage volume's sizes in bytes.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static class JSONHandler {
        /**
         * Every value is read with getString, so numbers and booleans come back as their text; an
         * element that is not an object throws JSONException.
         */
        public static ArrayList<ArrayMap<String, String>> JSONArrayToMapList(JSONArray array) throws JSONException {
            ArrayList<ArrayMap<String, String>> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ArrayMap<String, String> map = new ArrayMap<>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, object.getString(key));
                }
                list.add(map);
            }
            return list;
        }

        public static JSONArray ArrayListToJSONArray(ArrayList<ArrayMap<String, String>> list) throws JSONException {
            JSONArray array = new JSONArray();
            for (ArrayMap<String, String> map : list)
                array.put(ArrayMapToJSONObject(map));
            return array;
        }

        /**
         * Each element becomes its string form through optString instead of throwing on
         * non-strings.
         */
        public static ArrayList<String> JSONArrayToStringList(JSONArray array) {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                list.add(array.optString(i));
            return list;
        }

        public static JSONObject ArrayMapToJSONObject(ArrayMap<String, String> map) {
            return new JSONObject(map);
        }
    }

    public static class SpaceManager {
        /**
         * Resolved when each SpaceManager is created.
         */
        private final File root = Environment.getExternalStorageDirectory();

        /**
         * Each call returns a new instance.
         */
        public static SpaceManager getManager(Context context) {
            return new SpaceManager();
        }

        public long getTotalSpace() {
            return root.getTotalSpace();
        }

        public long getRemainderSpace() {
            // Usable space is what this app can write, which can be less than the volume's free
            // space.
            return root.getUsableSpace();
        }

        public long getUsageSpace() {
            // Usage is total minus usable, e.g. 64 GB total with 10 GB usable gives 54 GB.
            return getTotalSpace() - getRemainderSpace();
        }
    }
}
