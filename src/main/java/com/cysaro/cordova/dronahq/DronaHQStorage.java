/*
 * Exposes a per-category key-value store and several database and document lookups to JavaScript
 * as a Cordova plugin. `execute` maps each action name to one store call and reports the outcome
 * through the `CallbackContext`. The `get`, `set`, `clearAll` and `getAll` actions run on
 * Cordova's thread pool; the rest run directly inside `execute`. Every action reads the current
 * category key and environment from `Utils` statics at the moment of the call. Results and errors
 * reach JavaScript as small JSON objects built by `sendSuccess`, `sendError` or `handleException`.
 */
package com.cysaro.cordova.dronahq;

import android.content.Context;
import android.util.Log;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.ijp.R;

import dhq__.e7.AppDatabase;
import dhq__.e7.CouchDbStore;
import dhq__.l7.ChannelStore;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova creates the plugin instance and calls `execute` once per JavaScript request; the
 * instance keeps no per-request state beyond the three fields below.
 */
public class DronaHQStorage extends CordovaPlugin {
    public static final String TAG = "DronaHQStorage";

    /**
     * Overwritten at the start of every `execute` call from `Utils.currentCategoryKey` and
     * `Utils.currentEnv`, so they always reflect the latest request rather than the first.
     */
    public String catId, envType;
    public Context context;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // These fields are refreshed on every call. The pool tasks use local copies taken here,
        // so a later call to execute cannot change what a pending task sees.
        catId = Utils.currentCategoryKey;
        envType = Utils.currentEnv;
        context = cordova.getActivity();
        final String catId = this.catId;
        final String envType = this.envType;
        final Context context = this.context;

        // `get` expects args `[key, where?]`. A `where` of 1 checks the key in the global scope;
        // any other value checks it in the scope of `catId` plus `envType`. For example,
        // `["theme"]` is a category lookup and `["theme",1]` is a global lookup.
        if (action.equals("get")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("kv", "inside get kv");
                        String key = args.getString(0);
                        int where = 0;
                        // `optInt` yields 0 when the entry is not a number, so `["theme","x"]`
                        // also falls back to the category scope.
                        if (args.length() > 1) {
                            where = args.optInt(1);
                        }

                        boolean isKeyPresent;
                        if (where == 1) {
                            isKeyPresent = AppDatabase.getInstance().isGlobalKeyPresent(key);
                        } else {
                            isKeyPresent = AppDatabase.getInstance().isKeyPresent(catId, key, envType);
                        }

                        // An empty key and a key that is not present both end in the
                        // `no_key_present` error; `getValue` is only asked once presence is
                        // confirmed.
                        if (!key.isEmpty() && isKeyPresent) {
                            // An empty string from `getValue` is treated as "no value" and
                            // reported as the `no_value_present` error instead of being sent as a
                            // success.
                            String value = AppDatabase.getInstance().getValue(catId, key, context, callbackContext, envType,where);
                            if (value.equals("")) {
                                Log.e("kv", "no value for that");
                                sendError(context.getResources().getString(R.string.no_value_present), callbackContext);
                            } else {
                                Log.e("kv succeses: ", value);
                                sendSuccess(value, callbackContext);
                            }
                        } else {
                            Log.e("kv", "inside get kv");
                            sendError(context.getResources().getString(R.string.no_key_present), callbackContext);
                        }
                    } catch (Exception ex) {
                        Log.e("kv exception", ex.getMessage());
                        handleException(ex, "get", callbackContext);
                    }
                }
            });
        } else if (action.equals("set")) {
            // `set` expects args `[key, value, where?, indefinite?]`. An empty key or an empty
            // value is rejected before any store call.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String key = args.getString(0);
                        if (key.isEmpty()) {
                            sendError(context.getResources().getString(R.string.no_key_present), callbackContext);
                        } else {
                            // `getString` throws `JSONException` when index 1 is absent; the catch
                            // below turns that into the numeric error 0.
                            String value = args.getString(1);
                            if (value.isEmpty()) {
                                sendError(context.getResources().getString(R.string.no_value_present), callbackContext);
                            } else {

                                int where = 0;
                                if (args.length() > 2) {
                                    where = args.optInt(2);
                                }

                                boolean isIndefinite = false;

                                if (args.length() > 3) {
                                    int l = args.optInt(3);
                                    // Only the exact value 1 marks the entry as indefinite. For
                                    // example, `["k","v",0,1]` gives true, while `["k","v",0,2]`
                                    // or a missing fourth arg gives false.
                                    isIndefinite = l == 1;
                                }
                                // No success is sent from this method on this path;
                                // `callbackContext` is handed to `setValue` along with the values.
                                AppDatabase.getInstance().setValue(catId, key, value, where, context, callbackContext, isIndefinite, envType);
                            }
                        }
                    } catch (Exception e) {
                        handleException(e, "set", callbackContext);
                    }
                }
            });
        } else if (action.equals("remove")) {
            // `remove` is not posted to the thread pool, so `removeValue` runs on the thread that
            // called `execute`. Args are `[key, where?]`, and the result is again left to the
            // store call that receives `callbackContext`.
            try {
                String key = args.getString(0);
                int where = 0;
                if (args.length() > 1) {
                    where = args.optInt(1);
                }
                AppDatabase.getInstance().removeValue(catId, key, context, callbackContext, envType, where);
            } catch (Exception e) {
                handleException(e, "remove", callbackContext);
            }
        } else if (action.equals("clearAll")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int where = 0;
                        // Args may be null or empty here; `where` then stays 0.
                        if (args != null && args.length() > 0) {
                            where = args.optInt(0);
                        }
                        AppDatabase.getInstance().clearAll(where, catId, context, callbackContext, envType);
                        // The success message is sent only when `clearAll` returns without
                        // throwing.
                        sendSuccess(context.getResources().getString(R.string.value_removed_successfully), callbackContext);
                    } catch (Exception e) {
                        handleException(e, "clearAll", callbackContext);
                    }
                }
            });
        } else if (action.equals("getAll")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // `getAll` ignores args and reads every value for the current category and
                        // environment.
                        ArrayList< String > arrVal = AppDatabase.getInstance().getAllValues(catId, envType);

                        JSONObject result = new JSONObject();
                        JSONArray arr = new JSONArray();
                        for (int i = 0; i < arrVal.size(); i++) {
                            arr.put(arrVal.get(i));
                        }
                        // An empty result is reported as the `no_value_present` error rather than
                        // as `{"values":[]}`; a non-empty one is sent as `{"values":[...]}`.
                        if (arr.length() == 0) {
                            sendError(context.getResources().getString(R.string.no_value_present), callbackContext);

                        } else {
                            result.put("values", arr);
                            callbackContext.success(result);
                        }
                    } catch (Exception e) {
                        handleException(e, "getAll", callbackContext);
                    }
                }
            });
        } else if (action.equals("getChannelDB")) {
            try {
                // The store result is cast to `JSONObject`; a result of another type throws
                // `ClassCastException`, which lands in the catch like any other failure.
                JSONObject json = (JSONObject) ChannelStore.getInstance(context.getApplicationContext()).getChannelDB();
                if (json == null) {
                    sendError(context.getResources().getString(R.string.no_value_present), callbackContext);
                } else {
                    callbackContext.success(json);
                }
            } catch (Exception e) {
                sendError(e.toString(), callbackContext);
                handleException(e, "getChannelDB", callbackContext);
            }
        } else if (action.equals("getAppDB")) {
            try {
                // catId starts with the three-character "cat" prefix
                String appId = catId.substring(3);
                JSONObject json = (JSONObject) ChannelStore.getInstance(context.getApplicationContext()).getAppDB(appId);
                if (json == null) {
                    sendError(context.getResources().getString(R.string.no_value_present), callbackContext);
                } else {
                    callbackContext.success(json);
                }
            } catch (Exception e) {
                sendError(e.toString(), callbackContext);
                handleException(e, "getAppDB", callbackContext);
            }
        }else if (action.equals("getDBDetails")) {
            try {
                // Only the environment selects the details; the category plays no part.
                JSONObject json = CouchDbStore.getInstance(context.getApplicationContext()).getDBDetails(envType);
                if (json == null) {
                    sendError(context.getResources().getString(R.string.couch_db_details_not_found), callbackContext);
                } else {
                    callbackContext.success(json);
                }
            } catch (Exception e) {
                sendError(e.toString(), callbackContext);
                handleException(e, "getDBDetails", callbackContext);
            }
        } else if (action.equals("getDocument")) {
            try {
                // The raw JavaScript args are passed through unchanged, so their layout is defined
                // by `getDocument`.
                JSONObject detail = CouchDbStore.getInstance(context.getApplicationContext()).getDocument(catId, envType, context, args);
                if (detail == null) {
                    sendError(context.getResources().getString(R.string.requested_document_not_found), callbackContext);
                } else {
                    callbackContext.success(detail);
                }
            } catch (Exception e) {
                sendError(e.toString(), callbackContext);
                handleException(e, "getDocument", callbackContext);
            }
        } else {
            // Returning false tells Cordova the action is unknown, and Cordova then reports an
            // invalid action to JavaScript.
            return false;
        }
        // True only means the action was accepted; for pool actions the result arrives later
        // through `callbackContext`.
        return true;
    }

    /**
     * Sends the bare number 0 as the error value, not a JSON message, then logs the exception
     * tagged with `location`.
     */
    private static void handleException(Exception ex, String location, CallbackContext callbackContext) {
        callbackContext.error(0);
        Utils.logException(ex, location, "DronaHQStorage-Cordova");
    }

    /**
     * The error payload is the string form of `{"error_message": message}`, so JavaScript receives
     * text that still needs parsing.
     */
    public static void sendError(String message, CallbackContext callbackContext) {
        JSONObject json = new JSONObject();
        try {
            json.put("error_message", message);
            callbackContext.error(json.toString());
        } catch (Exception ex) {
            handleException(ex, "sendError", callbackContext);
        }
    }

    /**
     * Unlike `sendError`, the success payload `{"value": message}` is sent as a JSON object, not
     * as a string.
     */
    public static void sendSuccess(String message, CallbackContext callbackContext) {
        JSONObject json = new JSONObject();
        try {
            json.put("value", message);
            callbackContext.success(json);
        } catch (Exception ex) {
            handleException(ex, "sendSuccess", callbackContext);
        }
    }
}
