/*
 * Runs as a foreground service whose worker thread repeatedly scans removable-storage mount points
 * for an apk named by the app's "file" metadata. The apk must belong to the "target" package and
 * carry signatures equal to this app's; it is then installed through a PackageInstaller session.
 * attempt drives the polling, findApk and mountPoints locate the file, and install verifies it,
 * copies it, commits it and waits on a latch released by a broadcast receiver. The running flag
 * stops a second start from spawning another worker, and openTarget, once set, makes later
 * notifications open the installed app. Each outcome is reduced to one sentence for the
 * notification and the log.
 */
package com.ex.installer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The whole installer.
 *
 * Looks for the target apk on USB storage, accepts it only if it is for the target package and
 * signed with the same certificate as this installer, and installs it through
 * android.content.pm.PackageInstaller. Once the install is done, or a newer version is already
 * installed, the installer retires by disabling BootReceiver.
 */
public class InstallService extends Service {

    static final String TAG = "ExInstaller";

    /** broadcast carrying the result of the install session */
    private static final String ACTION_RESULT = "com.ex.installer.RESULT";

    private static final String CHANNEL = "ex_installer";
    private static final int NOTE_ID = 1;

    // look up to TRIES times, TRY_GAP_MS apart, before giving up
    private static final int TRIES = 60;
    private static final long TRY_GAP_MS = 5000;

    private static final long INSTALL_WAIT_S = 300;

    private volatile boolean running;

    /** package to open from the notification once the install lands */
    private volatile String openTarget;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If a worker is already busy, the start request is ignored; the field is volatile because
        // work clears it on the worker thread.
        if (running) return START_NOT_STICKY;
        running = true;
        // The service goes foreground before the scan starts, since the scan can last up to TRIES
        // times TRY_GAP_MS, 60 times 5000 ms, or five minutes.
        startForeground(NOTE_ID, note("Looking for EX Control on USB"));
        // The scan sleeps and blocks on I/O, so it runs off the main thread.
        new Thread(() -> work(), TAG).start();
        return START_NOT_STICKY;
    }

    private void work() {
        String outcome;
        try {
            outcome = attempt();
        } catch (Throwable e) {
            outcome = "Error: " + e;
        }
        Log.i(TAG, outcome);
        getSystemService(NotificationManager.class).notify(NOTE_ID, note(outcome));
        // STOP_FOREGROUND_DETACH leaves the final notification showing after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH);
        // Cleared before stopSelf so that a later start command can run a fresh attempt.
        running = false;
        stopSelf();
    }

    /**
     * @return a sentence for the notification and the log
     */
    private String attempt() throws Exception {
        Bundle metaData = getPackageManager().getApplicationInfo(
                getPackageName(), PackageManager.GET_META_DATA).metaData;
        String target = metaData.getString("target");
        String file = metaData.getString("file");
        // An empty kick means no service of the installed app is started.
        String kick = metaData.getString("kick", "");

        for (int i = 0; i < TRIES; i++) {
            File apk = findApk(file);
            // The first matching file ends the loop; whatever install returns, success or
            // rejection, is final and no further search is made.
            if (apk != null) return install(apk, target, kick);
            // The sleep also follows the last miss, just before giving up.
            Thread.sleep(TRY_GAP_MS);
        }
        return "No " + file + " found on a USB drive";
    }

    /**
     * @return the installed package, or null if it is not installed
     */
    private PackageInfo installed(String target) {
        try {
            return getPackageManager().getPackageInfo(target, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Removable storage mount points, read from /proc/mounts: entries under /mnt/media_rw/ or
     * /storage/, leaving out the internal /storage/emulated, /storage/self and /storage/sdcard.
     *
     * @return /storage/ mount points first, the rest behind them
     */
    private List<String> mountPoints() {
        List<String> seen = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The mount point is the second space-separated field of each /proc/mounts line;
                // shorter lines are skipped.
                String[] f = line.split(" ");
                if (f.length < 2) continue;
                String mp = f[1];
                boolean candidate = mp.startsWith("/mnt/media_rw/") || mp.startsWith("/storage/");
                boolean internal = mp.startsWith("/storage/emulated")
                        || mp.startsWith("/storage/self") || mp.startsWith("/storage/sdcard");
                // seen keeps the file order and drops repeated mount points.
                if (candidate && !internal && !seen.contains(mp)) seen.add(mp);
            }
        } catch (IOException e) {
            // An unreadable /proc/mounts yields an empty list, so findApk finds nothing and
            // attempt keeps retrying.
            Log.w(TAG, "mounts", e);
        }
        List<String> ordered = new ArrayList<>();
        // Example: seen = [/mnt/media_rw/AB12, /storage/AB12] becomes [/storage/AB12,
        // /mnt/media_rw/AB12], so /storage/ paths are always tried first.
        for (String mp : seen) if (mp.startsWith("/storage/")) ordered.add(mp);
        for (String mp : seen) if (!ordered.contains(mp)) ordered.add(mp);
        return ordered;
    }

    private File findApk(String name) {
        for (String root : mountPoints()) {
            // Only the top level of each root is searched; listFiles returns null for a directory
            // that cannot be listed, and that root is skipped.
            File[] kids = new File(root).listFiles();
            if (kids == null) continue;
            for (File kid : kids) {
                // The name comparison ignores case, so "APP.APK" matches "app.apk"; the first
                // readable match in mount order wins.
                if (kid.isFile() && kid.getName().equalsIgnoreCase(name) && kid.canRead()) return kid;
            }
        }
        return null;
    }

    /**
     * @return a sentence describing what happened, for the notification and the log
     */
    private String install(File file, String target, String kick) throws Exception {
        PackageManager pm = getPackageManager();

        // Only accept an apk for the target package that is signed with the same certificate as
        // this installer.
        PackageInfo pkg = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null when the file cannot be parsed as an apk.
        if (pkg == null) return file.getName() + " could not be read";
        if (!target.equals(pkg.packageName)) {
            return file.getName() + " is not EX Control (" + pkg.packageName + ")";
        }
        Signature[] ours = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        Signature[] theirs = pkg.signatures;
        // Arrays.equals compares element by element, so both signature lists must have the same
        // length and order; an empty own list is rejected so that two empty arrays cannot pass.
        if (ours == null || ours.length == 0 || !Arrays.equals(ours, theirs)) {
            return file.getName() + " is not signed by EX Control";
        }

        PackageInfo dev = installed(target);
        // Only a strictly newer installed version skips the install, and it retires too because
        // nothing is left to do; an equal version is installed again.
        if (dev != null && dev.getLongVersionCode() > pkg.getLongVersionCode()) {
            retire();
            return "EX Control " + dev.versionName + " is newer than the USB copy ("
                    + pkg.versionName + ")";
        }

        getSystemService(NotificationManager.class).notify(NOTE_ID,
                note("Installing EX Control " + pkg.versionName));

        PackageInstaller pi = pm.getPackageInstaller();
        PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(target);
        sp.setSize(file.length());
        int id = pi.createSession(sp);

        CountDownLatch done = new CountDownLatch(1);
        // One-element arrays let the anonymous receiver hand values back; MIN_VALUE means no
        // result arrived. The latch's countDown and await make the writes visible to this thread.
        int[] result = { Integer.MIN_VALUE };
        String[] why = { null };
        BroadcastReceiver rcv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent in) {
                // A missing status counts as failure; any status other than success, including a
                // request for user action, is reported as a failed install below.
                result[0] = in.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                why[0] = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                done.countDown();
            }
        };
        // Registered before commit so that a fast result broadcast is not missed; onReceive runs
        // on the main thread while this thread waits.
        registerReceiver(rcv, new IntentFilter(ACTION_RESULT));

        try (PackageInstaller.Session ses = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = ses.openWrite("base.apk", 0, file.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the copied bytes to storage before the stream closes and the session is
                // committed.
                ses.fsync(out);
            }
            // setPackage limits the result broadcast to this app; the session id is used as the
            // request code, so each session gets its own PendingIntent.
            Intent resultIntent = new Intent(ACTION_RESULT).setPackage(getPackageName());
            ses.commit(PendingIntent.getBroadcast(this, id, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        } catch (Exception e) {
            // A failed copy or commit leaves no receiver registered and no session behind.
            unregisterReceiver(rcv);
            // The session is abandoned before the exception is rethrown, and work turns it into an
            // "Error:" sentence.
            pi.abandonSession(id);
            throw e;
        }

        // Waits up to INSTALL_WAIT_S, 300 seconds; the receiver is unregistered whether or not a
        // result came.
        boolean fired = done.await(INSTALL_WAIT_S, TimeUnit.SECONDS);
        unregisterReceiver(rcv);
        if (!fired) return "Install did not finish in time";
        if (result[0] != PackageInstaller.STATUS_SUCCESS) {
            return "Install failed (" + result[0] + "): " + why[0];
        }

        // Retiring only after success keeps BootReceiver active, so an install that failed or
        // found no file runs again on the next boot.
        retire();

        // Optionally start a service of the installed app, named by the "kick" metadata.
        if (!kick.isEmpty()) {
            try {
                // kick is a class name inside the target package; a failure to start it is logged
                // and does not change the reported outcome.
                startService(new Intent().setClassName(target, kick));
            } catch (RuntimeException e) {
                Log.w(TAG, "kick", e);
            }
        }

        // Set before work builds the final notification, so tapping that notification opens the
        // installed app.
        openTarget = target;
        Intent main = pm.getLaunchIntentForPackage(target);
        if (main != null) {
            try {
                startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException e) {
                Log.w(TAG, "open", e);
            }
        }
        return "EX Control " + pkg.versionName + " installed. You can remove the USB drive.";
    }

    private void retire() {
        // DONT_KILL_APP keeps this process, and with it the running worker, alive when the
        // component is disabled.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private Notification note(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created on first use and reused afterwards.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "EX Control installer", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("EX Control installer")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text));
        // Until openTarget is set, or if the target has no launch intent, the notification has no
        // tap action.
        Intent main = openTarget == null ? null
                : getPackageManager().getLaunchIntentForPackage(openTarget);
        if (main != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0,
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);
        }
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }
}
