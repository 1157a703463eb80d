package com.melvitro.music;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.melvitro.music.util.WeatherSource;
import com.melvitro.music.util.WeatherSpeaker;
import com.melvitro.music.util.WeatherUtil;
import com.melvitro.music.view.WeatherIconView;
import com.melvitro.stubs.OpenMeteo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherTest extends AppTestBase {
    private MainActivity main;

    @Before public void berlin() {
        OpenMeteo.install(stubs);
        WeatherSpeaker.shutdown();
        WeatherSource.clearCache(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(52.52);
        l.setLongitude(13.40);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String openForecast() throws Exception {
        main.findViewById(R.id.btn_weather).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()).startsWith("现在"), 10000);
        return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
    }

    private static TextToSpeech engine() throws Exception {
        Field f = WeatherSpeaker.class.getDeclaredField("tts");
        f.setAccessible(true);
        return (TextToSpeech) f.get(null);
    }

    @Test public void iconAndForecastFollowTheLocationAndAreReadAloud() throws Exception {
        final WeatherIconView icon = main.findViewById(R.id.weather_icon);
        waitFor(() -> WeatherSource.cachedForDisplay(app) != null && icon.getCode() == WeatherSource.cachedForDisplay(app).now.code, 10000);
        WeatherUtil.Weather w = WeatherSource.cachedForDisplay(app);
        assertEquals(52.52, w.lat, 0.01);
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String shown = openForecast();
        assertTrue(shown, shown.contains(Math.round(w.now.temp) + "°") && shown.contains("今天") && shown.contains("明天"));
        String spoken = shadowOf(engine()).getLastSpokenText();
        assertTrue(spoken, spoken.contains("风速每小时" + Math.round(w.now.wind) + "公里") && !spoken.contains("级"));
        assertTrue(spoken, spoken.contains("气温" + Math.round(w.now.temp) + "摄氏度"));
    }

    @Test public void anotherCityGivesItsOwnWeather() throws Exception {
        String berlin = openForecast();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(pick).getView()).setText("哈尔滨");
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()).startsWith("哈尔滨"), 10000);
        String harbin = String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        assertTrue(harbin.startsWith("现在"));
        assertTrue(!harbin.equals(berlin));
        assertEquals(45.8, WeatherSource.cachedForDisplay(app).lat, 0.3);
    }
}
