/*
 * Implements a Cordova plugin action, "DFUUpdate", that sends firmware to a Bluetooth device
 * through the Nordic DFU library. execute reads the device address, file name and server settings
 * from a JSON string, asks DFUUpdate for a zip URL and bearer token, and registers a broadcast
 * receiver for "Action" intents, which drive a native progress panel drawn over the WebView.
 * downloadZipFile then fetches the zip on Cordova's thread pool into a local DFU folder and starts
 * DFUService with it. The DFU progress listener turns each stage into a {"status": ...} result on
 * the shared callback context. Every result keeps the callback open, so one JavaScript callback
 * receives the whole sequence of events.
 */
package net.teltavia.plugin;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import net.teltavia.update.DFUConfig;
import net.teltavia.update.DFUUpdate;
import net.teltavia.update.DFUUpdateException;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DFUImpl extends CordovaPlugin {

    /**
     * Application context taken in execute; the receiver, connectivity checks, file paths and view
     * construction all go through it, so execute must run before any of them.
     */
    Context ctx;
    /**
     * Overwritten on every execute call, so all later results, including listener events from a
     * transfer started by an earlier call, go to the most recent JavaScript callback.
     */
    CallbackContext globalcallbackContext;
    /**
     * Parent of the WebView's view, looked up lazily by showProgressView and showOverlay; the
     * remove methods do nothing while it is still null.
     */
    FrameLayout layout;
    RelativeLayout progressView;
    ProgressBar progressbar;
    Activity activity;
    RelativeLayout overlayView;
    TextView progressLabel;
    IntentFilter intentFilter;
    MyReceiver myReceiver;
    /**
     * These colours are passed to showProgressView when a zero-percent broadcast arrives; as int
     * fields they start at 0, which as an ARGB colour is fully transparent.
     */
    int borderColor;
    int backgroundColor;
    int textColor;
    /**
     * These strings start empty and are filled from the request in execute; zip_urlString holds
     * the URL returned by DFUUpdate.
     */
    String zipFileName = "";
    String urlString = "";
    String zip_urlString = "";
    String version_urlString = "";
    String device_address = "";

    /**
     * These server settings are copied into the DFUConfig built for each request.
     */
    String dfuServerProtocol = "";
    String dfuServerURL = "";
    String dfuServerPort = "";
    String dfuAPIVersion = "";

    JSONObject request;

    /**
     * Handles broadcasts with action "Action". A "percentage" extra drives the progress panel, and
     * a "removeOverlay" extra tears down both the overlay and the panel.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d("DFU MyReceiver","ON RECEIVE");
            if(intent.hasExtra("percentage")) {
                final int percentage = intent.getIntExtra("percentage",0);

                // At zero the connecting overlay is swapped for a new progress panel.
                // runOnUiThread either runs a task at once or queues it in order, so the panel's
                // progressbar and progressLabel exist before the update posted just below runs.
                if(percentage == 0) {
                    removeOverlay();
                    showProgressView(backgroundColor,borderColor,textColor);
                }
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Negative percentages are ignored; for example, 42 sets the bar to 42 and
                        // the label to "42 %".
                        if(percentage >= 0){
                            Log.d("DFU  ","dfu started XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
                        progressbar.setProgress(percentage);
                        progressLabel.setText(percentage + " %");
                        }
                    }
                });
            } else if(intent.hasExtra("removeOverlay")) {
                removeOverlay();
                removeProgressView();
            }
        }
    }

    /**
     * Only "DFUUpdate" is handled. It returns true even when the update fails, because failures
     * are reported through the callback. Any other action returns false, which Cordova reports to
     * JavaScript as an unknown action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        globalcallbackContext = callbackContext;

        switch (action) {
            case "DFUUpdate":
                ctx = cordova.getActivity().getApplicationContext();

                // The first argument is a JSON string that is parsed again here. A missing key
                // makes getString throw JSONException out of execute before any network work
                // starts.
                request = new JSONObject(args.getString(0));

                device_address = request.getString("address");
                zipFileName = request.getString("dfuZipFileName");

                dfuServerProtocol = request.getString("serverProtocol");
                dfuServerURL = request.getString("serverURL");
                dfuServerPort = request.getString("serverPort");
                dfuAPIVersion = request.getString("apiVersion");


                final String manufacturer = request.getString("manufacturer");
                final String model =  request.getString("model");

                // The constructor takes the URL, port, protocol and API version in that order,
                // which differs from the order they are read above.
                DFUConfig config = new DFUConfig(dfuServerURL, dfuServerPort, dfuServerProtocol, dfuAPIVersion);

                try {
                    // The zip URL and token are fetched synchronously on the calling thread; only
                    // the file download is moved to the thread pool.
                    DFUUpdate update = new DFUUpdate(config);
                    zip_urlString = update.getZipFileUrl(manufacturer, model);
                    Log.i("DFUUpdate", zip_urlString);

                    // The activity is captured once and reused; the listener and UI helpers
                    // dereference it.
                    if(activity == null){
                        activity = cordova.getActivity();
                    }
                    if(ctx == null){
                        ctx = cordova.getActivity().getApplicationContext();
                    }

                    // Unregistering the earlier receiver keeps repeated DFUUpdate calls from
                    // stacking receivers that would each redraw the progress panel.
                    if (myReceiver != null) {
                        ctx.unregisterReceiver(myReceiver);
                    }
                    myReceiver = new MyReceiver();
                    intentFilter = new IntentFilter();
                    // Only intents whose action is exactly "Action" reach the receiver.
                    intentFilter.addAction("Action");
                    ctx.registerReceiver(myReceiver, intentFilter);

                    // This returns at once; the download, the DFU start and all further status
                    // results happen asynchronously.
                    downloadZipFile(zip_urlString,zipFileName, update.getToken());
                } catch (DFUUpdateException e) {
                    // Any DFUUpdateException is reported to JavaScript as "No internet
                    // connection", whatever its cause; the cause is only logged. The callback is
                    // kept open like every other result.
                    if (e.getCause() != null) {
                        Log.e("DFUUpdate", e.getCause().getMessage(), e.getCause());
                    }
                    JSONObject temp = new JSONObject();
                    addProperty(temp,"status", "No internet connection");
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, temp);
                    result.setKeepCallback(true);
                    globalcallbackContext.sendPluginResult(result);
                    Log.e("DFUUpdate", e.getMessage(), e);
                    e.printStackTrace();
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * The receiver is unregistered when the plugin is destroyed, and the field is cleared so a
     * later execute does not unregister it a second time.
     */
    @Override
    public void onDestroy() {
        if (myReceiver != null) {
            ctx.unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }

    /**
     * Copies a bundled asset byte by byte into a DFU folder on shared external storage, replacing
     * any file already there. It then copies the "DFUReleaseDate" preference (default "00") into
     * "lastModifiedDate". An IOException stops the copy without any report.
     */
    private void copyFileFromAssetsToDFU(final String configFile) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int read;
                try {
                    AssetManager manager = ctx.getAssets();
                    InputStream dataInputStream = manager.open(configFile);
                    // Unlike downloadZipFile, this path does not depend on the API level.
                    File dfuFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DFU");
                    if (!dfuFolder.exists()) {
                        dfuFolder.mkdirs();
                    }
                    File file = new File(dfuFolder, configFile);
                    if (file.exists()) {
                        boolean d = file.delete();
                        Log.d("deleted", "   " + d);
                    }
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(dataInputStream);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    while ((read = bufferedInputStream.read()) != -1) {
                        fileOutputStream.write(read);
                    }


                    // Mode 0 is Context.MODE_PRIVATE.
                    SharedPreferences prefs = ctx.getSharedPreferences("FileCheck", 0);
                    String modifiedDate = prefs.getString("DFUReleaseDate", "00");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lastModifiedDate", modifiedDate);
                    editor.commit();

                    fileOutputStream.close();
                    dataInputStream.close();
                } catch (IOException e) {

                }
            }
        });
    }


    /**
     * Runs on the thread pool. It checks connectivity, downloads the zip with the bearer token
     * into a DFU folder, then starts DFUService on that file for device_address and registers the
     * progress listener.
     */
    private void downloadZipFile(final String fileUrl, final String fileName, final String token) {
        Log.d("UpdateTrace", fileUrl);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                File root;

                // Before Android Q use the shared external storage, otherwise the app-specific directory
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    root = new File(Environment.getExternalStorageDirectory() + "/DFU");
                } else {
                    root = new File(ctx.getExternalFilesDir(null) + "/DFU");
                }

                // mkdirs creates missing parent folders too; its result is not checked, so a
                // failure shows up later as an IOException when the file is opened.
                if (!root.exists()) {
                    root.mkdirs();
                }
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo connecNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    // This availability check only decides between logging and sending a "No
                    // connection" error. Execution falls through to the state check below, which
                    // alone decides whether the download happens.
                    if (wifiNwInfo != null && wifiNwInfo.isAvailable()) {
                        Log.d("UpdateTrace", "wifi");
                    } else if (connecNwInfo != null && connecNwInfo.isAvailable()) {
                        Log.d("UpdateTrace", "mobile");
                    } else {
                        JSONObject temp = new JSONObject();
                        addProperty(temp,"status", "No connection");
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, temp);
                        result.setKeepCallback(true);
                        globalcallbackContext.sendPluginResult(result);
                        Log.d("UpdateTrace", "no network");
                    }
                    Log.d("UpdateTrace", String.valueOf(connecNwInfo == null ? null : connecNwInfo.getState()) + " state " + String.valueOf(wifiNwInfo == null ? null : wifiNwInfo.getState()));
                    // The download goes ahead if either the mobile or the Wi-Fi network reports
                    // CONNECTED.
                    if ((connecNwInfo != null && connecNwInfo.getState() == android.net.NetworkInfo.State.CONNECTED) || (wifiNwInfo != null && wifiNwInfo.getState() == android.net.NetworkInfo.State.CONNECTED)) {
                        URL url = new URL(fileUrl);
                        File file = new File(root, fileName);
                        // The canonical path check keeps the file inside root. With root
                        // /sdcard/DFU and fileName "../a.zip", the file resolves to /sdcard/a.zip,
                        // which lacks the prefix "/sdcard/DFU/", so an IOException is thrown. The
                        // appended separator also rejects a sibling such as /sdcard/DFUx/a.zip.
                        String rootPath = root.getCanonicalPath() + File.separator;
                        if (!file.getCanonicalPath().startsWith(rootPath)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }


                        URLConnection conn = url.openConnection();
                        conn.setRequestProperty("Content-Type", "application/json");
                        // The token returned by DFUUpdate in execute is sent as a bearer
                        // credential with the file request.
                        conn.setRequestProperty ("Authorization", "Bearer " + token);
                        conn.connect();

                        // try-with-resources closes all three streams even if a read or write
                        // fails. The bytes are copied one at a time through the buffered stream.
                        try (InputStream in = conn.getInputStream();
                             BufferedInputStream bin = new BufferedInputStream(in);
                             FileOutputStream fout = new FileOutputStream(file)) {
                            int read = -1;
                            while ((read = bin.read()) != -1) {
                                fout.write(read);
                            }
                        }

                        Log.d("UpdateTrace", "Starting uploading : " + file.getAbsolutePath());

                        // The initiator is given the device address from the request and the
                        // absolute path of the file just written. start hands the work to
                        // DFUService, which runs apart from this thread.
                        final DfuServiceInitiator starter = new DfuServiceInitiator(device_address);
                        starter.setZip(file.getAbsolutePath());

                        starter.start(ctx, DFUService.class);

                        // The listener is registered after start. It is a single field instance,
                        // so every run registers that same object.
                        DfuServiceListenerHelper.registerProgressListener(ctx, mDfuProgressListener);
                    } else if ((connecNwInfo != null && connecNwInfo.getState() == android.net.NetworkInfo.State.DISCONNECTED) || (wifiNwInfo != null && wifiNwInfo.getState() == android.net.NetworkInfo.State.DISCONNECTED)) {
                        Log.d("network", "not connected");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, "Enable network to download file.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    JSONObject temp = new JSONObject();
                    addProperty(temp,"status", "Download failed");
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, temp);
                    result.setKeepCallback(true);
                    globalcallbackContext.sendPluginResult(result);
                }
            }
        });
    }

    /**
     * Maps DFU library events to callback results of the form {"status": X}. Connecting, starting,
     * enabling, validating, disconnecting, progress and completion are sent as OK; "Aborted" and
     * "Error" are sent as ERROR. It is created with the plugin, so it exists before
     * downloadZipFile registers it.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d("mDfuProgressListener", "test");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "Connected");
            PluginResult result = new PluginResult(PluginResult.Status.OK, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d("mDfuProgressListener", "test");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "Started");
            PluginResult result = new PluginResult(PluginResult.Status.OK, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d("UpdateTrace", "test");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "DFUEnabled");
            PluginResult result = new PluginResult(PluginResult.Status.OK, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d("UpdateTrace", "test");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "Validating");
            PluginResult result = new PluginResult(PluginResult.Status.OK, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d("UpdateTrace", "test");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "Disconnecting");
            PluginResult result = new PluginResult(PluginResult.Status.OK, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d("UpdateTrace", "onDfuCompleted");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "Completed");
            PluginResult result = new PluginResult(PluginResult.Status.OK, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);
            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d("mDfuProgressListener", "test");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "Aborted");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);

            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d("mDfuProgressListener", "test");
            JSONObject temp = new JSONObject();
            JSONObject temp_info = new JSONObject();

            addProperty(temp_info,"percent", percent);
            addProperty(temp_info,"speed", speed);
            addProperty(temp_info,"avgSpeed", avgSpeed);
            addProperty(temp_info,"currentPart", currentPart);
            addProperty(temp_info,"partsTotal", partsTotal);

            addProperty(temp,"status", "ProgressChanged");
            addProperty(temp,"info", temp_info);

            PluginResult result = new PluginResult(PluginResult.Status.OK, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.d("mDfuProgressListener", "test");
            JSONObject temp = new JSONObject();
            addProperty(temp,"status", "Error");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, temp);
            result.setKeepCallback(true);
            globalcallbackContext.sendPluginResult(result);

            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }
    };

    /**
     * A null value is stored as JSONObject.NULL, so the key still appears with a JSON null,
     * because org.json's put with a null value removes the key. If put throws, the key is left out
     * and the caller carries on.
     */
    private void addProperty(JSONObject obj, String key, Object value){
        try {
            if (value == null)
                obj.put(key, JSONObject.NULL);
            else
                obj.put(key, value);
        } catch (JSONException e){}
    }

    /**
     * Downloads a JSON document from fileUrl on the thread pool and compares its "date" field with
     * swVersionString as integers. It sends "Update" if the remote value is larger and "Skip"
     * otherwise, for example 105 against 100 gives Update and 100 against 100 gives Skip. Both
     * results are JSON-formatted strings, not objects, and keep the callback open.
     */
    private void downloadJson(final String fileUrl, final String swVersionString, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo wifiNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo connecNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    // As in downloadZipFile, availability is only logged; the CONNECTED state
                    // check further down decides whether to fetch.
                    if (wifiNwInfo.isAvailable()) {
                        Log.d("DFUUpdate", "wifi");
                    } else if (connecNwInfo.isAvailable()) {
                        Log.d("DFUUpdate", "mobile");
                    } else {
                        Log.d("DFUUpdate", "no network");
                    }

                    Log.d("DFUUpdate", String.valueOf(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()) + "state   " + String.valueOf(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()));

                    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == android.net.NetworkInfo.State.CONNECTED || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == android.net.NetworkInfo.State.CONNECTED) {
                        URL url = new URL(fileUrl);
                        InputStream inputStream = url.openConnection().getInputStream();
                        String result = "";
                        try {
                            // The body is decoded as ISO-8859-1 with an 8-character buffer, and
                            // each line is re-joined with "\n".
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                            StringBuilder sb = new StringBuilder();
                            String line = null;

                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }

                            inputStream.close();
                            result = sb.toString();

                        } catch (Exception e) {
                            Log.e("DFUUpdate", "Error converting result " + e.toString());
                        }

                        try {
                            JSONObject json = new JSONObject(result);

                            PluginResult result_callback;
                            // Both sides are parsed as ints, so "date" must be a decimal string
                            // such as "105" rather than a JSON number.
                            if (Integer.parseInt(json.getString("date")) > Integer.parseInt(swVersionString)) {
                                result_callback = new PluginResult(PluginResult.Status.OK, "{\"status\":\"Update\"}");
                            }
                            else {
                                result_callback = new PluginResult(PluginResult.Status.OK, "{\"status\":\"Skip\"}");
                            }

                            result_callback.setKeepCallback(true);
                            callbackContext.sendPluginResult(result_callback);

                        } catch (JSONException e) {
                            Log.e("JSON Parser", "Error parsing data " + e.toString());
                        }
                    } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == android.net.NetworkInfo.State.DISCONNECTED || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == android.net.NetworkInfo.State.DISCONNECTED) {
                        Log.d("DFUUpdate", "not connected to internet");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Builds a new full-screen grey layer holding a 600x600 pixel box, centred through margins. On
     * a 1080x1920 screen the left margin is 540-300=240 and the top margin is 960-300=660. Inside
     * the box are an "Updating" label at (220,220), a 500-pixel bar at (50,280) and the percent
     * label at (270,330). These offsets are raw pixels, not dp. Each call replaces the
     * progressView, progressbar and progressLabel fields.
     */
    private void showProgressView(final int backgroundColor,
                                  final int borderColor,
                                  final int textColor) {

        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                // The WebView's parent is assumed to be a FrameLayout; the cast throws
                // ClassCastException otherwise.
                if (layout == null) {
                    layout = (FrameLayout) webView.getView().getParent();
                }
                // Create progressView
//                此处可修改progress界面,需要对控件的位置等参数进行适应
                DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                //view背景
                progressView = new RelativeLayout(ctx);
                // Alpha 200 of 255 makes the layer about 78% opaque.
                progressView.setBackgroundColor(Color.argb(200,50,50,50));
                RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(width, height);
                layoutParameters.setMargins(0, 0, 0, 0);
                progressView.setLayoutParams(layoutParameters);
                progressView.setClickable(false);

                RelativeLayout container = new RelativeLayout(ctx);
                RelativeLayout.LayoutParams containerParameters = new RelativeLayout.LayoutParams(600, 600);
                containerParameters.setMargins((width / 2) - 300, (height / 2) - 300, (width / 2) - 300, (height / 2) - 300);
                container.setLayoutParams(containerParameters);
                container.setClickable(false);

                GradientDrawable containerDrawable = new GradientDrawable();
                // The box gets a 5-pixel border in borderColor over a fill of backgroundColor.
                containerDrawable.setStroke(5, borderColor);
                containerDrawable.setColor(backgroundColor);

                container.setBackground(containerDrawable);

                //参数编辑完成便可将其加入到progressView中

                //进度显示控件
                progressLabel = new TextView(ctx);
                progressLabel.setText("");
                progressLabel.setTextColor(textColor);
                RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100, 60);
                progressParams.setMargins(270, 330, 0, 0);
                progressLabel.setLayoutParams(progressParams);


                TextView infoLabel = new TextView(ctx);
                infoLabel.setText("Updating");
                infoLabel.setTextColor(textColor);
                RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(200, 60);
                infoParams.setMargins(220, 220, 0, 0);
                infoLabel.setLayoutParams(infoParams);
                //进度条控制
                progressbar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
                RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(500, RelativeLayout.LayoutParams.WRAP_CONTENT);
                barParams.setMargins(50, 280, 0, 0);
                progressbar.setLayoutParams(barParams);

                container.addView(infoLabel);
                container.addView(progressbar);
                container.addView(progressLabel);
                progressView.addView(container);

                // Adding to the WebView's parent stacks the panel above the WebView, and this must
                // run on the UI thread, hence the runOnUiThread wrapper.
                layout.addView(progressView);

            }
        });
    }

    /**
     * This removes whichever panel was created most recently, because progressView is replaced on
     * each show.
     */
    private void removeProgressView() {
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (layout != null) {
                    layout.removeView(progressView);
                }
            }
        });
    }

    /**
     * Draws a full-screen grey layer with a white "Connecting" label of 300x60 pixels centred on
     * screen; on a 1080x1920 screen its left margin is 540-150=390 and its top margin is
     * 960-30=930. The receiver removes it when a zero-percent or "removeOverlay" broadcast
     * arrives.
     */
    private void showOverlay() {
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (layout == null) {
                    layout = (FrameLayout) webView.getView().getParent();
                }

                // Create a view
//                此处可修改progress界面,需要对控件的位置等参数进行适应
                DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;

                overlayView = new RelativeLayout(ctx);
                overlayView.setBackgroundColor(Color.argb(200,50,50,50));
                RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(width, height);
                layoutParameters.setMargins(0, 0, 0, 0);
                overlayView.setLayoutParams(layoutParameters);

                TextView infoLabel = new TextView(ctx);
                infoLabel.setText("Connecting");
                infoLabel.setTextColor(Color.WHITE);
                RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(300, 60);
                infoParams.setMargins((width / 2) - 150, (height / 2) - 30, (width / 2) - 150, (height / 2) - 30);
                infoLabel.setLayoutParams(infoParams);

                overlayView.addView(infoLabel);

                layout.addView(overlayView);
            }
        });
    }

    /**
     * Removes the most recent overlayView from the WebView's parent; this runs on the UI thread
     * like showOverlay.
     */
    private void removeOverlay() {
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (layout != null) {
                    layout.removeView(overlayView);
                }
            }
        });
    }

    /**
     * Maps a case-sensitive colour name such as "darkGray" or "clear" to an Android Color
     * constant, rebuilding the map on each call. An unknown name makes get return null, and
     * unboxing that null to int throws NullPointerException.
     */
    private int colorFromString(String color) {
        Map<String, Integer> colorMap = new HashMap<String, Integer>();
        colorMap.put("black", new Integer(Color.BLACK));
        colorMap.put("darkGray", new Integer(Color.DKGRAY));
        colorMap.put("lightGray", new Integer(Color.LTGRAY));
        colorMap.put("white", new Integer(Color.WHITE));
        colorMap.put("gray", new Integer(Color.GRAY));
        colorMap.put("red", new Integer(Color.RED));
        colorMap.put("green", new Integer(Color.GREEN));
        colorMap.put("blue", new Integer(Color.BLUE));
        colorMap.put("cyan", new Integer(Color.CYAN));
        colorMap.put("yellow", new Integer(Color.YELLOW));
        colorMap.put("magenta", new Integer(Color.MAGENTA));
        colorMap.put("clear", new Integer(Color.TRANSPARENT));
        return colorMap.get(color);
    }
}
