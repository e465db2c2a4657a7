// Stand-in for org.apache.cordova.thermalprinter.ThermalPrinter, the Bluetooth thermal-printer part
// of an app-side Cordova plugin that no registry serves. A device is not rebuilt: this build has no
// printer support, so the printer is created (init succeeds) but never pairs: a scan is only
// logged, unpairing and printing answer "No printer paired".
package org.apache.cordova.thermalprinter;

import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class ThermalPrinter {
    private static final String NO_PRINTER = "No printer paired";

    /** Answers the init call: the printer object is ready. */
    public ThermalPrinter(Context context, CallbackContext callbackContext) {
        callbackContext.success();
    }

    /** No Bluetooth printer can be found; the call hands in no callback, so this is only logged. */
    public void scanAndPair(Context context) {
        Log.w("ThermalPrinter", "scanAndPair: " + NO_PRINTER + " (no printer support in this build)");
    }

    public void unPairThermalPrinter(CallbackContext callbackContext) {
        callbackContext.error(NO_PRINTER);
    }

    public void printWithThermalPrinter(Context context, JSONArray data, CallbackContext callbackContext) {
        callbackContext.error(NO_PRINTER);
    }
}
