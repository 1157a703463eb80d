package com.melvitro.music;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.melvitro.music.util.CityIdDB;
import com.melvitro.music.util.WeatherSource;
import com.melvitro.music.util.WeatherSpeaker;
import com.melvitro.music.util.WeatherUtil;
import com.melvitro.music.view.WeatherIconView;
import com.melvitro.stubs.OpenMeteo;
import com.melvitro.stubs.StubServer;
import com.melvitro.stubs.WeatherComCn;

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
        WeatherComCn.install(stubs);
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
        assertTrue(title(), title().endsWith(" · Open-Meteo"));   // outside China
        String spoken = shadowOf(engine()).getLastSpokenText();
        assertTrue(spoken, spoken.contains("风速每小时" + Math.round(w.now.wind) + "公里") && !spoken.contains("级"));
        assertTrue(spoken, spoken.contains("气温" + Math.round(w.now.temp) + "摄氏度"));
    }

    private static String title() { return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()); }

    /** 换城市 from the open forecast; returns the new forecast's text */
    private String choose(String city) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(pick).getView()).setText(city);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> title().startsWith(city), 10000);
        return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
    }

    @Test public void citiesInChinaComeFromWeatherComCn() throws Exception {
        openForecast();
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String kunming = choose("昆明");
        assertEquals("昆明 · 中国天气网", title());
        String spokenKunming = shadowOf(engine()).getLastSpokenText();
        String urumqi = choose("乌鲁木齐");
        assertEquals("乌鲁木齐 · 中国天气网", title());
        String spokenUrumqi = shadowOf(engine()).getLastSpokenText();
        for (String s : new String[]{kunming, urumqi}) assertTrue(s, s.startsWith("现在 ") && !s.contains("未知") && s.contains("\n今天  "));
        assertTrue(!kunming.equals(urumqi) && !spokenKunming.equals(spokenUrumqi));
        WeatherUtil.Weather w = WeatherSource.cachedForDisplay(app);
        assertTrue(spokenUrumqi, spokenUrumqi.contains("气温" + Math.round(w.now.temp) + "摄氏度"));
        assertTrue(urumqi, urumqi.contains(Math.round(w.days.get(0).min) + "~" + Math.round(w.days.get(0).max) + "°"));
    }

    @Test public void eachCityIdLeadsBackToItsCity() {
        for (String p : CityIdDB.provinces())
            for (CityIdDB.City c : CityIdDB.citiesOf(p)) assertEquals(c.id, c.name, CityIdDB.byId(c.id).name);
    }

    @Test public void aFailingWeatherComCnFallsThroughToOpenMeteo() throws Exception {
        stubs.handle("d1.weather.com.cn", r -> StubServer.Response.of(500, "text/html", "error"));
        openForecast();
        String kunming = choose("昆明");
        assertEquals("昆明 · Open-Meteo", title());
        assertTrue(kunming, kunming.contains("明天"));
        assertEquals(25.04, WeatherSource.cachedForDisplay(app).lat, 0.01);
    }
}
