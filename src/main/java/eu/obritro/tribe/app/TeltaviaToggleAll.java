/*
 * Runs a home-screen widget whose icons toggle devices or groups kept as JSON strings in the
 * shared preferences file PREFS_NAME. A comma-separated id list under TOGGLE_PARAM_ID_LIST names
 * the entries. loadControlCommands reads that list and turns each stored string into a
 * structToggleParams through getToggleParams and printJsonObject, filling toggleParamsList.
 * onUpdate gives each entry a slot with a tinted icon, a short name and a broadcast whose action
 * is the entry's s_id. onReceive matches that action, flips the entry's state, passes it to
 * bleManager, stores it with storeToggleParams and redraws through onUpdate.
 */
package eu.obritro.tribe.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implementation of App Widget functionality.
 */
public class TeltaviaToggleAll extends AppWidgetProvider {

    TeltaviaUtils utils = new TeltaviaUtils();
    TeltaviaBLEManager bleManager = new TeltaviaBLEManager();
    private static final String LOG = "TeltaviaToggleAll";
    public static final String PREFS_NAME = "teltaviaPreferences";

    private final int MAX_NUM_OF_FAVORITS = 6;
    private static final String TOGGLE_STATE = "toggle_state";
    private static final String ACTION_TOGGLE_STATE_CHANGED = "net.teltavia.widget_adv.TOGGLE_STATE_CHANGED";
    /**
     * Fixed id used for the click extras, the update call and super.onUpdate in place of the ids
     * the system passes in.
     */
    private static final int widgetID = 6543;

    private static final String TOGGLE_PARAM_ID_LIST = "toggle_param_id_list";

    /**
     * Rebuilt from preferences at the start of each onUpdate and onReceive; it stays null, or
     * keeps its earlier contents, when the id list is missing or empty.
     */
    private ArrayList<structToggleParams> toggleParamsList;

    private boolean freeWidgetUpdate = false;

    /**
     * Matches "dev_" anywhere in the id, ignoring case, so "DEV_3" and "x_dev_3" both count.
     * Callers test this before isItemAGroup, so an id holding both markers is handled as a device.
     */
    private static boolean isItemADevice(String s_id)
    {
        if(s_id.toLowerCase().contains("dev_"))
            return true;
        else
            return false;
    }

    private static boolean isItemAGroup(String s_id)
    {
        if(s_id.toLowerCase().contains("grp_"))
            return true;
        else
            return false;
    }

    /**
     * Serialises one entry and writes it under its own s_id, replacing any earlier entry; commit
     * writes synchronously and the method returns true whatever commit reports. The common fields
     * are always written. The colour fields depend on the id prefix and the type, and an unlisted
     * type stores only the common fields.
     */
    private boolean storeToggleParams(Context context, structToggleParams structToggleParam){

        JSONObject newToggleParams = new JSONObject();
        newToggleParams.put("dev_type", new Integer(structToggleParam.deviceType));
        newToggleParams.put("s_id", structToggleParam.s_id);
        newToggleParams.put("dev_id", structToggleParam.dev_id);
        newToggleParams.put("name", structToggleParam.name);
        newToggleParams.put("on_off_status", new Boolean(structToggleParam.onOffStatus));
        // Each address half becomes lowercase hex without padding: {0x1a, 0x05} gives "1a:5", and
        // the default {0xff, 0xff} gives "ff:ff".
        String lmp_adr = Integer.toHexString(structToggleParam.lmp_address[0]) + ":" + Integer.toHexString(structToggleParam.lmp_address[1]);
        newToggleParams.put("lmp_address", lmp_adr);

        if(isItemADevice(structToggleParam.s_id)){
            // 401 stores value; 402 adds saturation and hue; 403 also adds white_level; 404 stores
            // warm_white and cold_white instead of value. Each listed type stores led_mode.
            switch (structToggleParam.deviceType) {
                case 401:
                    newToggleParams.put("color_value", new Integer(structToggleParam.value));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    break;

                case 402:
                    newToggleParams.put("color_value", new Integer(structToggleParam.value));
                    newToggleParams.put("color_saturation", new Integer(structToggleParam.saturation));
                    newToggleParams.put("color_hue", new Integer(structToggleParam.hue));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    break;

                case 403:
                    newToggleParams.put("color_value", new Integer(structToggleParam.value));
                    newToggleParams.put("color_saturation", new Integer(structToggleParam.saturation));
                    newToggleParams.put("color_hue", new Integer(structToggleParam.hue));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    newToggleParams.put("white_level", new Integer(structToggleParam.white_level));
                    break;

                case 404:
                    newToggleParams.put("warm_white", new Integer(structToggleParam.warm_white));
                    newToggleParams.put("cold_white", new Integer(structToggleParam.cold_white));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    break;
            }
        } else if(isItemAGroup(structToggleParam.s_id)){
            // Group types 17, 18, 19 and 20 store the same field sets as device types 401, 402,
            // 403 and 404 respectively.
            switch (structToggleParam.deviceType) {
                case 17:
                    newToggleParams.put("color_value", new Integer(structToggleParam.value));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    break;

                case 18:
                    newToggleParams.put("color_value", new Integer(structToggleParam.value));
                    newToggleParams.put("color_saturation", new Integer(structToggleParam.saturation));
                    newToggleParams.put("color_hue", new Integer(structToggleParam.hue));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    break;

                case 19:
                    newToggleParams.put("color_value", new Integer(structToggleParam.value));
                    newToggleParams.put("color_saturation", new Integer(structToggleParam.saturation));
                    newToggleParams.put("color_hue", new Integer(structToggleParam.hue));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    newToggleParams.put("white_level", new Integer(structToggleParam.white_level));
                    break;

                case 20:
                    newToggleParams.put("warm_white", new Integer(structToggleParam.warm_white));
                    newToggleParams.put("cold_white", new Integer(structToggleParam.cold_white));
                    newToggleParams.put("led_mode", new Integer(structToggleParam.led_mode));
                    break;
            }
        }

        // Mode 0 is MODE_PRIVATE, and this is the same file that getToggleParams and
        // getCommandIDList read.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString(structToggleParam.s_id, newToggleParams.toString());
        editor.commit();

        return true;
    }

    /**
     * Rebuilds a structToggleParams from one stored entry; without dev_type it returns field
     * defaults only (address ff:ff, null s_id and name). json-simple parses whole numbers as Long,
     * hence the Long casts for dev_type, dev_id and led_mode. Colour fields go through toString
     * and Double.valueOf, so 40 and 40.7 are both accepted, the latter truncated to 40 by
     * intValue.
     */
    public static structToggleParams printJsonObject(JSONObject jsonObj) {

        structToggleParams newToggleParams = new structToggleParams();

        if(jsonObj.get("dev_type") != null){
            int device_type = ((Long)jsonObj.get("dev_type")).intValue();
            newToggleParams.deviceType = device_type;
            newToggleParams.s_id = (String) jsonObj.get("s_id");
            newToggleParams.dev_id = ((Long)jsonObj.get("dev_id")).intValue();
            newToggleParams.name = (String) jsonObj.get("name");
            String lmpA = (String) jsonObj.get("lmp_address");
            String[] subStr;
            String delimeter = ":";
            // Splitting on ':' and parsing each half with radix 16 undoes storeToggleParams, e.g.
            // "1a:5" gives {26, 5}.
            subStr = lmpA.split(delimeter);
            Log.d(LOG, subStr[0]);
            Log.d(LOG, subStr[1]);
            newToggleParams.lmp_address[0] = Integer.parseInt(subStr[0], 16);
            newToggleParams.lmp_address[1] = Integer.parseInt(subStr[1], 16);
            newToggleParams.onOffStatus = (Boolean) jsonObj.get("on_off_status");

            if(isItemADevice(newToggleParams.s_id)){
                switch (device_type) {
                    case 401:

                        Object objColorValue = jsonObj.get("color_value");
                        Log.d(LOG, objColorValue.getClass().getName());

                        Double dColorValue = Double.valueOf(jsonObj.get("color_value").toString());
                        newToggleParams.value = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;

                    case 402:

                        objColorValue = jsonObj.get("color_value");
                        Log.d(LOG, objColorValue.getClass().getName());

                        dColorValue = Double.valueOf(jsonObj.get("color_value").toString());
                        newToggleParams.value = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_saturation").toString());
                        newToggleParams.saturation = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_hue").toString());
                        newToggleParams.hue = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;

                    case 403:

                        Log.d(LOG, "Value : " + Double.valueOf(jsonObj.get("color_value").toString()).intValue());

                        dColorValue = Double.valueOf(jsonObj.get("color_value").toString());
                        newToggleParams.value = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_saturation").toString());
                        newToggleParams.saturation = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_hue").toString());
                        newToggleParams.hue = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("white_level").toString());
                        newToggleParams.white_level = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;

                    case 404:
                        dColorValue = Double.valueOf(jsonObj.get("warm_white").toString());
                        newToggleParams.warm_white = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("cold_white").toString());
                        newToggleParams.cold_white = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;
                }
            } else if(isItemAGroup(newToggleParams.s_id)){
                switch (device_type) {
                    case 17:
                        Log.d(LOG, "Value : " + Double.valueOf(jsonObj.get("color_value").toString()).intValue());

                        Double dColorValue = Double.valueOf(jsonObj.get("color_value").toString());
                        newToggleParams.value = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;

                    case 18:
                        Log.d(LOG, "Value : " + Double.valueOf(jsonObj.get("color_value").toString()).intValue());

                        dColorValue = Double.valueOf(jsonObj.get("color_value").toString());
                        newToggleParams.value = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_saturation").toString());
                        newToggleParams.saturation = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_hue").toString());
                        newToggleParams.hue = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;

                    case 19:
                        Log.d(LOG, "Value : " + Double.valueOf(jsonObj.get("color_value").toString()).intValue());

                        dColorValue = Double.valueOf(jsonObj.get("color_value").toString());
                        newToggleParams.value = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_saturation").toString());
                        newToggleParams.saturation = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("color_hue").toString());
                        newToggleParams.hue = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("white_level").toString());
                        newToggleParams.white_level = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;

                    case 20:
                        dColorValue = Double.valueOf(jsonObj.get("warm_white").toString());
                        newToggleParams.warm_white = dColorValue.intValue();
                        dColorValue = Double.valueOf(jsonObj.get("cold_white").toString());
                        newToggleParams.cold_white = dColorValue.intValue();
                        newToggleParams.led_mode = ((Long)jsonObj.get("led_mode")).intValue();
                        break;
                }
            }
        }

        // Prints every key and value to standard output, descending into nested JSONObject values;
        // those nested calls only print, and their returned objects are dropped.
        Set set = jsonObj.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            Object key = iterator.next();
            Object value = jsonObj.get(key);

            System.out.println("key: " + key + " value: " + value);
            if(value instanceof JSONObject) {
                printJsonObject((JSONObject) value);
            }
        }

        return newToggleParams;
    }

    /**
     * Returns null when nothing is stored under keyID or the string is not valid JSON; the
     * ParseException is printed and swallowed, and loadControlCommands leaves such ids out.
     */
    private structToggleParams getToggleParams(Context context, String keyID){

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        structToggleParams toggleParams = null;
        String jsonObjStr = settings.getString(keyID, null);
        if (jsonObjStr != null){
            Log.d(LOG, jsonObjStr);
            JSONParser parser = new JSONParser();
            try {
                JSONObject obj = (JSONObject) parser.parse(jsonObjStr);
                toggleParams = printJsonObject(obj);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(LOG, "no module present");
        }
        return toggleParams;
    }

    /**
     * Joins the ids with commas, e.g. ["dev_1", "grp_2"] becomes "dev_1,grp_2", the form
     * getCommandIDList splits back apart.
     */
    private boolean storeCommandIDList(Context context, ArrayList<String> cmpListIDs){

        String CSVIDList = TextUtils.join(",", cmpListIDs);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString(TOGGLE_PARAM_ID_LIST, CSVIDList);
        editor.commit();

        return true;
    }

    /**
     * Returns null when nothing is stored. An empty stored string splits into a one-element list
     * holding "", which loadControlCommands looks up like any other id.
     */
    private ArrayList<String> getCommandIDList(Context context){

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        ArrayList<String> commandIDList = null;
        String CSVIDList = settings.getString(TOGGLE_PARAM_ID_LIST, null);
        if (CSVIDList != null){
            Log.d(LOG, CSVIDList);
            commandIDList = new ArrayList<String>(Arrays.asList(CSVIDList.split(",")));
        }
        return commandIDList;
    }

    private void loadControlCommands(Context context){

        // Load the control commands from the preferences file
        ArrayList<String> availableModualsList = getCommandIDList(context);
        if(availableModualsList != null){
            if(availableModualsList.size() != 0)
            {
                // Preparing commands list
                for (String s : availableModualsList){
                    Log.d(LOG, "Modules available :" + s);
                }
                Log.d(LOG, "Loading current buttons list");
                // A fresh list replaces the old one, so states written since the last load are
                // picked up. Ids whose lookup gives null are left out, so there can be fewer
                // entries, and so fewer slots, than ids.
                toggleParamsList = new ArrayList<structToggleParams>();
                structToggleParams tmpStructToggleParams;
                for(String iter : availableModualsList ){
                    tmpStructToggleParams = getToggleParams(context, iter);
                    if(tmpStructToggleParams != null){
                        toggleParamsList.add(tmpStructToggleParams);
                    }
                }
            }
        }
    }

    /**
     * Decodes the power drawable on each call and places a copy tinted with color into the view
     * rID.
     */
    private void setCurrentStatus(Context context, RemoteViews views, int rID, int color){

        final int bulbIconImageID = R.drawable.power;

        Bitmap bitmapBulb = BitmapFactory.decodeResource(context.getResources(), bulbIconImageID);

        Log.d(LOG, "Image Width x Height : " + bitmapBulb.getWidth() + " " + bitmapBulb.getWidth() + " and Color : " +  color);
        if(bitmapBulb != null){
            views.setImageViewBitmap(rID, changeBitmapColor(bitmapBulb, color));
        }
    }

    /**
     * Draws the source through a MULTIPLY filter, so each pixel's channels are scaled by those of
     * color: white leaves the icon unchanged, while 0xFFFF0000 keeps only red. The result is one
     * pixel narrower and shorter, so drawing at (0,0) drops the source's last column and row.
     */
    private Bitmap changeBitmapColor(Bitmap sourceBitmap, int color){
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth()-1,
                sourceBitmap.getHeight()-1, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, p);
        return resultBitmap;
    }

    private void setButtonVisibility(Context context, RemoteViews views, int rID, int rIDName, int visibility){
        Log.i(LOG, "Setting view visibility");
        views.setViewVisibility(rID, visibility);
        views.setViewVisibility(rIDName, visibility);
    }

    /**
     * Names shorter than six characters are shown whole; others are cut to six and get a dot.
     * "Hall" stays "Hall", "Lights" becomes "Lights." and "Kitchen" becomes "Kitche.".
     */
    private void setButtonName(Context context, RemoteViews views, int rIDName, String nameStr){
        Log.i(LOG, "Setting button name");
        final int MAX_NAME_LENGTH = 6;
        if(nameStr.length() < MAX_NAME_LENGTH){
            views.setTextViewText(rIDName, nameStr);
        } else {
            String subStr = nameStr.substring(0,MAX_NAME_LENGTH) + '.';
            views.setTextViewText(rIDName, subStr);
        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(LOG, "onEnabled");
    }

    /**
     * Pushes a blank simple_widget layout to widgetID; none of the parameters are read.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Object intent) {

        // Initialize view
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simple_widget);

        Log.d(LOG, "Update widget");
        appWidgetManager.updateAppWidget(widgetID, views);
    }

    /**
     * Rebuilds the whole layout on each call: load entries, hide slots 0 to 4, then fill and show
     * one slot per loaded entry in list order. appWidgetIds is not read, which lets onReceive pass
     * null. The views go to every instance of this provider through its ComponentName.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        freeWidgetUpdate = true;
        Log.i(LOG, "On Update called");

        // Load the control commands from the preferences file
        loadControlCommands(context);

        // Initialize view
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simple_widget);

        // The view named imageView opens MainActivity when tapped; getIdentifier returns 0 when no
        // resource has that name.
        int viewId = context.getResources().getIdentifier("imageView",
                "id", context.getPackageName());

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(viewId, pending);


        // Each slot starts hidden, so slots left without an entry stay gone; the loop makes used
        // ones visible again.
        setButtonVisibility(context, views, R.id.imageView_0, R.id.textView_0, View.GONE);
        setButtonVisibility(context, views, R.id.imageView_1, R.id.textView_1, View.GONE);
        setButtonVisibility(context, views, R.id.imageView_2, R.id.textView_2, View.GONE);
        setButtonVisibility(context, views, R.id.imageView_3, R.id.textView_3, View.GONE);
        setButtonVisibility(context, views, R.id.imageView_4, R.id.textView_4, View.GONE);

        if(toggleParamsList != null){

            Log.d(LOG, "Number of controled entities : " + toggleParamsList.size());
            int counter_toggles_present = 0;
            for(structToggleParams iter : toggleParamsList){
                Intent active = new Intent(context, TeltaviaToggleAll.class);
                // PendingIntent equality compares actions but not extras, so using s_id as the
                // action keeps each entry's intent distinct although all share request code 0.
                // onReceive reads the same action back to find the entry.
                active.setAction(iter.s_id);
                active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetID);
                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);

                // Slots are found by resource name: the first loaded entry goes to imageView_0 and
                // textView_0, the second to imageView_1 and textView_1, and so on.
                String widgetImageName = "imageView_" + counter_toggles_present;
                viewId = context.getResources().getIdentifier(widgetImageName, "id", context.getPackageName() );
                views.setOnClickPendingIntent(viewId, actionPendingIntent);

                Log.d(LOG, iter.s_id + ": " + iter.onOffStatus);

                if(iter.onOffStatus)
                {
                    // Lightness is half of value, taken as a fraction: hue 120, saturation 100 and
                    // value 80 give HSL {120, 1.0, 0.4}. An entry that is off is tinted white,
                    // which leaves the icon as drawn.
                    float value = iter.value / 2.0f;

                    float [] HSL = {iter.hue, iter.saturation / 100.0f, value / 100};
                    Log.d(LOG, HSL[0] + " " + HSL[1] + " " +  HSL[2]);

                    setCurrentStatus(context, views, viewId, ColorUtils.HSLToColor(HSL));
                } else {
                    setCurrentStatus(context, views, viewId, Color.WHITE);
                }

                // The post-increment lets the name use the same slot index as the icon before the
                // counter moves on.
                String widgetTextName = "textView_" + counter_toggles_present++;
                int widgetTextID = context.getResources().getIdentifier(widgetTextName, "id", context.getPackageName() );
                setButtonName(context, views, widgetTextID, iter.name);
                setButtonVisibility(context, views, viewId, widgetTextID, View.VISIBLE);
            }
            Log.d(LOG, "image views configured");
        }

        // Trigger the update
        ComponentName componentName = new ComponentName(context, TeltaviaToggleAll.class);
        appWidgetManager.updateAppWidget(componentName, views);

        super.onUpdate(context, appWidgetManager, new int[]{widgetID});
    }

    /**
     * Runs for each broadcast to this provider, including system widget updates. When entries
     * exist, a matching entry is toggled and stored and onUpdate redraws at once. super.onReceive
     * then dispatches the standard widget actions, so an APPWIDGET_UPDATE broadcast can reach
     * onUpdate twice.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(LOG, "Receiving an action : " + intent.getAction());

        // Load the control commands from the preferences file
        loadControlCommands(context);

        if((toggleParamsList != null) && toggleParamsList.size() > 0) {

            Log.d(LOG, "toggleParamsList is not null");
            for (structToggleParams iter : toggleParamsList) {
                // Each entry whose s_id equals the action is toggled; a broadcast with another
                // action matches none of them but still triggers the redraw below.
                if(intent.getAction() != null && intent.getAction().equals(iter.s_id)){
                    Log.d(LOG, iter.s_id + ": " + iter.onOffStatus);
                    Log.d(LOG, "Sending command");

                    // Narrowing to byte keeps the low 8 bits of each half, so 0xff becomes (byte)
                    // -1 with the same bit pattern.
                    byte[] addressLE = new byte[2];
                    addressLE[0] = (byte)iter.lmp_address[0];
                    addressLE[1] = (byte)iter.lmp_address[1];

                    // Send and change status command to Teltavia device;
                    if (iter.onOffStatus == false) {
                        // Prepare a command to turn on the required module
                        iter.onOffStatus = true;
                        // The state is flipped before sending, so the command carries the new
                        // state, and storeToggleParams then persists it for the next load.
                        bleManager.sendBLEAdvertisingCommand(context, addressLE, iter);
                    } else {
                        // Prepare a command to turn the current module off
                        iter.onOffStatus = false;
                        bleManager.sendBLEAdvertisingCommand(context, addressLE, iter);
                    }
                    storeToggleParams(context, iter);
                }
            }

            final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            // Passing null is accepted because onUpdate does not read appWidgetIds.
            onUpdate(context, mAppWidgetManager, null);
        }
        super.onReceive(context, intent);
    }

}
