/*
 * The start example (stubs/, not part of the app): boots the app through its manifest under
 * Robolectric - MusicApp, then the launcher - with the outside stand-ins running and a few
 * generated songs on the device, walks from the splash to the main screen and writes what a
 * person would see to target/screenshots/. Run: mvn test -Dtest=StartExample
 */
package com.melvitro.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.melvitro.music.MainActivity;
import com.melvitro.music.R;
import com.melvitro.music.SplashActivity;
import com.melvitro.music.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test public void start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        StubServer.start();
        DeviceMedia.install();
        DeviceMedia.addSong("晴天", "周杰伦", 4000);
        DeviceMedia.addSong("Let It Be", "The Beatles", 4000);
        DeviceMedia.addSong("Alive", "Daft Punk", 4000);
        PrefsUtil.setPrivacyAgreed(RuntimeEnvironment.getApplication(), true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        shot(splash, "splash");
        splash.findViewById(R.id.tv_skip).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.list_container);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shot(main, "main");
        System.out.println("started: " + main.getClass().getSimpleName() + " lists " + list.getAdapter().getCount()
                + " songs; screenshots in target/screenshots/");
    }

    private static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
