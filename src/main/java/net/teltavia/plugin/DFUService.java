package net.teltavia.plugin;

import android.app.Activity;
import android.os.Build;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * The app's DFU service: the Nordic library does the update, its notification opens
 * NotificationActivity. From Android 8 that notification needs the library's channel,
 * which the app creates.
 */
public class DFUService extends DfuBaseService {
    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        super.onCreate();
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
