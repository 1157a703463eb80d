package com.melvitro.music;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melvitro.stubs.DeviceMedia;
import com.melvitro.stubs.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The app as its manifest starts it, with the device's media and the outside stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StubServer stubs;

    @Before public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // MusicApp's crash handler ends the process; a failing background thread must fail the test instead
        Thread.setDefaultUncaughtExceptionHandler(null);
        // frames come with the clock (the spinning disc asks for one every frame)
        ShadowChoreographer.setPaused(true);
        // the device has a shared-storage volume (all-files access asks for it)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
        stubs = StubServer.start();
        DeviceMedia.install();
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    protected static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** One frame: with frames paused, queued messages wait behind the next drawing pass. */
    protected static void idle() { ShadowLooper.idleMainLooper(17, java.util.concurrent.TimeUnit.MILLISECONDS); }
}
