/*
 * Robolectric tests of GooglePlayDownloader, the launcher activity. They cover no expansion file
 * needed, a file already in place, a download, read-only storage, and the service's alarm. Each
 * test builds the launcher through launch, sets expansion metadata and storage state through
 * requireExpansion, and then either waits for the game activity or drives the downloader client
 * callbacks by hand. launch keeps the activity in launcher so the assertions can reach its views
 * and started intents.
 */
package com.allatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 23 to 25: the launcher checks the expansion files, starts the game or the download. */
public class DownloaderTest extends GameTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private GooglePlayDownloader launcher;

    private ActivityController<GooglePlayDownloader> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, GooglePlayDownloader.class.getName());
        // The activity is created but not yet run, so each test chooses how far its lifecycle
        // goes.
        ActivityController<GooglePlayDownloader> c = Robolectric.buildActivity(GooglePlayDownloader.class, launch);
        launcher = c.get();
        return c;
    }

    /** Asks for main expansion file 3 of 5 bytes, on a device with storage; returns where it belongs, emptied. */
    private File requireExpansion(String storageState) {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        meta.putInt("expansion.main.version", 3);
        meta.putInt("expansion.main.size", 5);
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(storageState);
        // The name follows main.<version>.<package>.obb, here main.3.com.allatia.obb.
        File obb = new File(app.getObbDir(), "main.3.com.allatia.obb");
        obb.delete(); // the external dir outlives a test
        return obb;
    }

    /** Runs the main thread while the file check runs on its own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(Start.waitFor(done));
    }

    private Intent awaitGame() throws InterruptedException {
        // The launcher's file check runs off the main thread, so the started activity only appears
        // after waiting.
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(JNexusInterface.class.getName(), started.getComponent().getClassName());
        // The launcher finishes itself once it has handed over to the game.
        assertTrue(launcher.isFinishing());
        return started;
    }

    private String text(int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void noExpansionFileRequiredStartsTheGame() throws Exception {
        launch().setup();
        awaitGame();
        // split with -1 keeps trailing pieces, so two occurrences give 3 pieces, and the test
        // passes once both checks have finished.
        await(() -> output().split("onPostExecute", -1).length > 2); // the check at create and at start
        // Only one game start is expected, even though the check ran twice.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void expansionFileInPlaceReachesTheEngine() throws Exception {
        File obb = requireExpansion(Environment.MEDIA_MOUNTED);
        // Five bytes match expansion.main.size, so the file counts as present.
        Files.write(obb.toPath(), new byte[5]);
        launch().setup();
        Intent intent = awaitGame();
        // The launcher records the file's path in shared_settings under obb_path_main.
        assertEquals(obb.getPath(), app.getSharedPreferences("shared_settings", 0).getString("obb_path_main", null));

        Start.install();
        // The static flag is cleared before the game is built from the launcher's intent, since
        // static state outlives one activity.
        JNexusInterface.NexusStarted = false;
        controller = Robolectric.buildActivity(JNexusInterface.class, intent).setup();
        game = controller.get();
        Start.playSurface(game);
        game.onDrawFrame(null);
        // On the first frame, the engine receives the recorded path with true, and never a false
        // call.
        assertEngine("setobbpath(true, " + obb.getPath() + ")");
        assertNoEngine("setobbpath(false");
    }

    @Test
    public void missingFileIsDownloadedUntilTheLicenceRefuses() throws Exception {
        Files.write(requireExpansion(Environment.MEDIA_MOUNTED).toPath(), new byte[4]); // a wrong size is missing
        ActivityController<GooglePlayDownloader> c = launch().create();
        // Creating the launcher with the file missing starts the download service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GoogleDownloaderService.class.getName(), start.getComponent().getClassName());
        // the platform's part: run the service and hand the launcher its binder
        GoogleDownloaderService service = Robolectric.buildService(GoogleDownloaderService.class, start)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), service.onBind(start));
        c.start().resume().visible();
        // the start does not check the missing file while the download runs
        assertFalse(output().contains("Validating files"));
        // Idling for one licence round trip lets the check answer. The status then reads
        // unlicensed and the progress dashboard is hidden.
        idleFor(LicenseChecker.ROUND_TRIP_MS);
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.downloader_statusText));
        assertEquals(View.GONE, launcher.findViewById(R.id.downloader_downloaderDashboard).getVisibility());

        // a download that leaves a wrong file fails the check, which offers Retry
        launcher.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        await(() -> output().contains("downloader_text_validation_failed"));
        // Clearing the started services means the next one found is the one the Retry button
        // starts. filterEquals compares the intent's action, data, type, component and categories,
        // not its extras.
        shadowOf(app).clearStartedServices();
        launcher.findViewById(R.id.downloader_pauseButton).performClick();
        assertTrue(start.filterEquals(shadowOf(app).getNextStartedService()));

        // 150000000 of 600000000 bytes is 25%. Divided by 1048576, they show as 143.05MB and
        // 572.20MB. 3725000 ms is 3725 s, which is 1:02:05.
        launcher.onDownloadProgress(new DownloadProgressInfo(600000000L, 150000000L, 3725000L, 12.5f));
        assertEquals("25%", text(R.id.downloader_progressAsPercentage));
        assertEquals("143.05MB / 572.20MB", text(R.id.downloader_progressAsFraction));
        assertEquals("1:02:05", text(R.id.downloader_progressTimeRemaining));

        // the service asks to go on over cellular: Wi-Fi settings, or resume, which asks the licence again
        launcher.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.downloader_approveCellular).getVisibility());
        launcher.findViewById(R.id.downloader_wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        launcher.findViewById(R.id.downloader_resumeOverCellular).performClick();
        // Resuming over cellular posts work to the main looper, so the looper is idled before the
        // status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_fetching_url), text(R.id.downloader_statusText));
        assertEquals(View.GONE, launcher.findViewById(R.id.downloader_approveCellular).getVisibility());
        // The same button now pauses the running download, and the status reads paused by request.
        launcher.findViewById(R.id.downloader_pauseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_paused_by_request), text(R.id.downloader_statusText));
    }

    @Test
    public void unwritableStorageAsksForTheWritePermission() throws Exception {
        // With storage mounted read-only, the launcher asks for WRITE_EXTERNAL_STORAGE and starts
        // no download service.
        requireExpansion(Environment.MEDIA_MOUNTED_READ_ONLY);
        launch().create();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theServicesAlarmReceiverStartsItAgain() {
        GoogleDownloaderService service = Robolectric.buildService(GoogleDownloaderService.class).create().get();
        // The broadcast is addressed to the receiver class the service names for its alarms.
        // Delivering it starts the service again.
        app.sendBroadcast(new Intent().setClassName(app, service.getAlarmReceiverClassName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
