/*
 * Each test arranges the device through Robolectric's ShadowPackageManager and files on the drive,
 * boots the service with start(), then waits in outcome() for the worker to stop itself and checks
 * the text it left. setUp resets what tests change: it empties the drive, signs this app with OURS
 * and sets the commit answer back to success. put, installTarget and packageInfo build the apks
 * the device will report, while bootReceiverState and lastNote read back what the service did.
 */
package com.ex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * The jobs of the installer, each started as a device starts it: BOOT_COMPLETED reaches
 * BootReceiver, which starts InstallService. Runs under stubs/usb-drive, whose drive USB_DRIVE names.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    /**
     * The drive folder comes only from the environment; with USB_DRIVE unset, loading the class
     * fails with this message and no test runs.
     */
    private static final File DRIVE = new File(Objects.requireNonNull(System.getenv("USB_DRIVE"),
            "run under stubs/usb-drive"));
    private static final String TARGET = "com.ex.control";
    /**
     * setUp gives this app OURS, so apks signed by OURS are expected to be trusted and those
     * signed by OTHER refused.
     */
    private static final Signature OURS = new Signature("0a0b0c");
    private static final Signature OTHER = new Signature("0d0e0f");

    private Application app;
    private PackageManager pm;
    private ShadowPackageManager device;

    @Before
    public void setUp() {
        // Runs before anything else so a file left by an earlier test is never found.
        emptyDrive();
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        device = shadowOf(pm);
        // Reset each time because refusesWhatItCannotReadOrTrust sets this app's signatures to
        // null.
        device.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { OURS };
        // ShadowDeviceSession keeps its answer in static fields for the whole JVM, so the failure
        // set by reportsAFailedInstall must not leak into later tests.
        ShadowDeviceSession.answer(PackageInstaller.STATUS_SUCCESS, null);
    }

    @Test
    public void startsAtBootWithOneWorker() throws Exception {
        // The first notification, posted on the foreground start, says the search is under way.
        ServiceController<InstallService> service = start();
        assertEquals("Looking for EX Control on USB",
                text(shadowOf(service.get()).getLastForegroundNotification()));
        // A second start command must not add a worker; threads named InstallService.TAG are
        // counted across the whole JVM.
        service.startCommand(0, 2);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals(InstallService.TAG)).count());

        // The file appears only after the service started, so the worker must still be looking; no
        // package is registered for it, so it cannot be parsed.
        put("ex.apk", null, 0);
        assertEquals("ex.apk could not be read", outcome(service));
    }

    @Test
    public void installsFromUsb() throws Exception {
        // Version 1 is installed with a launcher activity Main, so the USB copy at version 2 is
        // newer and there is something to launch afterwards.
        installTarget(1);
        // The installer's own meta-data names a service of the target, which the test expects to
        // be started after the install.
        device.getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("kick", TARGET + ".Kick");
        put("ex.apk", TARGET, 2, OURS);

        ServiceController<InstallService> service = start();
        // The "2.0" comes from packageInfo turning version code 2 into versionName "2.0".
        assertEquals("EX Control 2.0 installed. You can remove the USB drive.", outcome(service));

        // Success disables the boot receiver, so later boots no longer start the service.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        // start() has already taken InstallService off the queue, so the next started service is
        // Kick, followed by the Main activity.
        assertEquals(TARGET + ".Kick", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TARGET + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Tapping the final notification also opens Main.
        assertEquals(TARGET + ".Main",
                shadowOf(lastNote().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refusesAnApkForAnotherPackage() throws Exception {
        put("ex.apk", "com.other.app", 2, OURS);
        assertEquals("ex.apk is not EX Control (com.other.app)", outcome(start()));
        // A refusal leaves the receiver enabled, so the next boot tries again, and no install
        // session is opened.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, bootReceiverState());
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void refusesWhatItCannotReadOrTrust() throws Exception {
        // any letter case of the name is found
        put("Ex.Apk", null, 0);
        assertEquals("Ex.Apk could not be read", outcome(start()));
        // Cleared so the next start finds only the new ex.apk.
        emptyDrive();

        // Right package and newer version, but signed by OTHER.
        put("ex.apk", TARGET, 2, OTHER);
        assertEquals("ex.apk is not signed by EX Control", outcome(start()));

        // an unsigned installer trusts no apk, not even an unsigned one
        device.getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        // No signers, so put registers the apk with null signatures.
        put("ex.apk", TARGET, 2);
        assertEquals("ex.apk is not signed by EX Control", outcome(start()));
    }

    @Test
    public void keepsANewerInstalledCopy() throws Exception {
        // Installed 5 against 3 on the drive; the message uses both versionNames.
        installTarget(5);
        put("ex.apk", TARGET, 3, OURS);
        assertEquals("EX Control 5.0 is newer than the USB copy (3.0)", outcome(start()));
        // Keeping the newer copy counts as done, so the receiver is disabled although nothing is
        // installed.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void reportsAFailedInstall() throws Exception {
        // STATUS_FAILURE_STORAGE is 6 in PackageInstaller, which is the number shown in
        // parentheses together with this message.
        ShadowDeviceSession.answer(PackageInstaller.STATUS_FAILURE_STORAGE, "not enough space");
        put("ex.apk", TARGET, 2, OURS);
        assertEquals("Install failed (6): not enough space", outcome(start()));
        // A failed install leaves the receiver enabled for a retry at the next boot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, bootReceiverState());
    }

    /** delivers BOOT_COMPLETED and starts the service that BootReceiver asked for */
    private ServiceController<InstallService> start() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs BootReceiver; Robolectric only records the service start, so
        // the test builds the service from that recorded intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstallService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(InstallService.class, started).create().startCommand(0, 1);
    }

    /** waits for the worker and returns its outcome, logged and left as the last notification */
    private String outcome(ServiceController<InstallService> service) throws InterruptedException {
        // Gives the worker 20 seconds, idling the main looper on each 10 ms turn so work the
        // worker posts to the main thread still runs.
        long end = System.currentTimeMillis() + 20_000;
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            assertTrue("the worker did not finish", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String text = text(lastNote());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(InstallService.TAG);
        // The outcome must also be the last message logged under InstallService.TAG.
        assertEquals(text, logs.get(logs.size() - 1).msg);
        return text;
    }

    /** a file on the drive; with a package, the device reads it as that apk, version 1.0 per code */
    private void put(String name, String pkg, long versionCode, Signature... signers) throws IOException {
        File file = new File(DRIVE, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These bytes are no apk; only a path registered below makes the device report package
            // info.
            out.write("not an apk".getBytes());
        }
        if (pkg != null) {
            // No signers given turns into null signatures, as for an unsigned apk.
            device.setPackageArchiveInfo(file.getPath(), packageInfo(pkg, versionCode,
                    signers.length == 0 ? null : signers));
        }
    }

    private void installTarget(long versionCode) {
        device.installPackage(packageInfo(TARGET, versionCode, new Signature[] { OURS }));
        ComponentName main = new ComponentName(TARGET, TARGET + ".Main");
        device.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        device.addIntentFilterForActivity(main, launcher);
    }

    private static PackageInfo packageInfo(String pkg, long versionCode, Signature[] signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        // The versionName is derived from the code, so 5 gives "5.0".
        info.versionName = versionCode + ".0";
        info.signatures = signers;
        return info;
    }

    private static void emptyDrive() {
        // Each delete must succeed; a DRIVE that is not a readable folder makes listFiles return
        // null and fails here.
        for (File f : Objects.requireNonNull(DRIVE.listFiles())) assertTrue(f.delete());
    }

    private int bootReceiverState() {
        // DEFAULT while the service has not touched the receiver, DISABLED once it retired it.
        return pm.getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
    }

    private Notification lastNote() {
        // The tests read every outcome from notification id 1.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static String text(Notification note) {
        // The notification's content text, the line the tests compare.
        return note.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
