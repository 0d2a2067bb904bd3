/*
 * Dispatches each Cordova action to the public method of the same name on the concrete plug-in
 * class, found by reflection.
 */
package tw.net.renneno.hongu.general.plugins;

import java.lang.reflect.InvocationTargetException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

// Runs each action as the plug-in's public method of that name, taking (JSONArray, CallbackContext).
public class HonguPluginBase extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            // getMethod sees only public methods, inherited ones included, and the parameters must
            // be exactly (JSONArray, CallbackContext).
            getClass().getMethod(action, JSONArray.class, CallbackContext.class).invoke(this, args, callbackContext);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // false tells Cordova the action is unknown.
            return false;
        } catch (InvocationTargetException e) {
            // A JSONException thrown by the action is passed on unchanged; any other failure is
            // rethrown unchecked.
            if (e.getCause() instanceof JSONException)
                throw (JSONException) e.getCause();
            throw new RuntimeException(e.getCause());
        }
        return true;
    }
}
