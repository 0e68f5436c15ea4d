package net.teltavia.plugin;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's DFU service: the Nordic library does the update, its notification opens
 * NotificationActivity.
 */
public class DFUService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
