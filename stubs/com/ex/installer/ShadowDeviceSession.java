/*
 * Every commit here sends the status and message last given to answer() from within commit itself,
 * unlike Android, where the system reports only after the install has run.
 */
package com.ex.installer;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the device's side of PackageInstaller.Session.commit: answers the session's status
 * receiver with EXTRA_STATUS, STATUS_SUCCESS unless a test has set another status and message.
 * Robolectric's own session shadow answers with no status at all.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowDeviceSession extends ShadowPackageInstaller.ShadowSession {

    private static int status = PackageInstaller.STATUS_SUCCESS;
    private static String message;

    /** the answer of every commit that follows, in this test JVM */
    public static void answer(int status, String message) {
        ShadowDeviceSession.status = status;
        ShadowDeviceSession.message = message;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
