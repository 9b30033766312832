/*
 * Capacitor bridge that exposes the availability check and single or multiple file opening to the
 * web layer. load builds one RalriBex from the plugin context. Each method turns its call into a
 * request, runs it, and resolves with a small result object or rejects with an error code.
 */
package com.ralribex;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RalriBex")
public class RalriBexPlugin extends Plugin {

    private RalriBex implementation;

    @Override
    public void load() {
        implementation = new RalriBex(getContext());
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        boolean available = implementation.isAvailable();
        JSObject result = new JSObject();
        result.put("available", available);
        result.put("platform", "android");
        // "reason" is set only when the app is unavailable.
        if (!available) {
            result.put("reason", "UNAVAILABLE");
        }
        call.resolve(result);
    }

    @PluginMethod
    public void openFile(PluginCall call) {
        try {
            RalriBex.OpenRequest request = RalriBex.OpenRequest.fromCall(call);
            implementation.openFile(request);

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (RalriBex.RalriBexException exception) {
            // Validation and open errors keep their own message and code.
            call.reject(exception.getMessage(), exception.getCode(), exception);
        } catch (Exception exception) {
            call.reject("Failed to open file with WPS.", "OPEN_FAILED", exception);
        }
    }

    @PluginMethod
    public void openFiles(PluginCall call) {
        try {
            RalriBex.OpenFilesRequest request = RalriBex.OpenFilesRequest.fromCall(call);
            implementation.openFiles(request);

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (RalriBex.RalriBexException exception) {
            call.reject(exception.getMessage(), exception.getCode(), exception);
        } catch (Exception exception) {
            call.reject("Failed to open files with WPS.", "OPEN_FAILED", exception);
        }
    }
}
