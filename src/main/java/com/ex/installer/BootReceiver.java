/*
 * Turns only the boot broadcast into a foreground start of InstallService; a receiver reached with
 * any other action does nothing.
 */
package com.ex.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts InstallService at boot. InstallService disables this receiver once it has retired.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // A foreground start obliges the service to post its notification quickly.
            context.startForegroundService(new Intent(context, InstallService.class));
        }
    }
}
