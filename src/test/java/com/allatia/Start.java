package com.allatia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.google.android.vending.licensing.LicenseChecker;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the app's host here. This plays the host's part only: it launches
 * GooglePlayDownloader, follows the intent it starts into JNexusInterface on a landscape display,
 * and plays the GL thread's part that Robolectric never plays. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        install();
        installStore(new BillingStandIn(RuntimeEnvironment.getApplication()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), GooglePlayDownloader.class.getName());
        GooglePlayDownloader launcher = Robolectric.buildActivity(GooglePlayDownloader.class, launch).setup().get();
        // the file validation runs on a background thread
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent game_intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the launcher started no game", game_intent);

        JNexusInterface game = Robolectric.buildActivity(JNexusInterface.class, game_intent).setup().get();
        playSurface(game);
        for (int frame = 0; frame < 3; frame++) game.onDrawFrame(null);

        // the main thread runs on until the licence server has answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LicenseChecker.ROUND_TRIP_MS));
        game.onDrawFrame(null);
    }

    /**
     * The device's part for an installed app: a landscape display, and a signed package (AppConfig
     * logs the signature in debug mode).
     */
    static void install() {
        RuntimeEnvironment.setQualifiers("+land");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
    }

    /** The device's part of an installed store: the billing intent binds to the store's service. */
    static void installStore(BillingStandIn store) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * Runs the main thread, for up to five seconds, until work on another thread is done; tells
     * whether it is.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** The GL thread's part before the first frame: the surface is made and sized. */
    static void playSurface(JNexusInterface game) {
        game.onSurfaceCreated(null, null);
        game.onSurfaceChanged(null, 800, 480);
    }
}
