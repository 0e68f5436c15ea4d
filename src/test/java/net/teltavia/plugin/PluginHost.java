/*
 * Wraps a fully set-up MainActivity and its Cordova web view, read from the private appView field
 * by reflection, so tests call plug-ins directly. Each result a plug-in sends is queued instead of
 * reaching JavaScript, and tests take them in order with nextResult.
 */
package net.teltavia.plugin;

import eu.obritro.tribe.app.MainActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Reaches a plug-in as cordova.exec does: the started MainActivity's PluginManager, a JSON string as argument. */
class PluginHost extends CallbackContext {

    final MainActivity activity;
    private final CordovaWebView webView;
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    private PluginHost(MainActivity activity, CordovaWebView webView) {
        super("callback", webView);
        this.activity = activity;
        this.webView = webView;
    }

    static PluginHost start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return new PluginHost(activity, (CordovaWebView) ReflectionHelpers.getField(activity, "appView"));
    }

    boolean exec(String service, String action, JSONObject request) throws Exception {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        // The request becomes a string inside a one-element JSON array, itself serialised, so the
        // plug-in receives its argument as JSON text; the return value says whether the plug-in
        // handled the action.
        return plugin.execute(action, new JSONArray().put(request.toString()).toString(), this);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    PluginResult nextResult() throws InterruptedException {
        // Gives null after ten seconds without a result, which makes the caller's next access
        // fail.
        return results.poll(10, TimeUnit.SECONDS);
    }
}
