package com.melvitro.music;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitro.music.service.PlayerService;
import com.melvitro.stubs.DeviceMedia;
import com.melvitro.stubs.MusicCatalogue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnlineSearchTest extends AppTestBase {
    private OnlineSearchActivity screen;

    @Before public void catalogue() throws Exception {
        MusicCatalogue.install(stubs);
    }

    private void searchFromMain(String q) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView search = main.findViewById(R.id.et_search);
        search.setText(q);
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        screen = Robolectric.buildActivity(OnlineSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String status() { return ((TextView) screen.findViewById(R.id.tv_status)).getText().toString(); }

    /** title / subtitle of every online row, in order */
    private List<String[]> rows() {
        LinearLayout list = screen.findViewById(R.id.list_container);
        ViewGroup online = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < online.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) online.getChildAt(i);
            out.add(new String[]{((TextView) r.getChildAt(0)).getText().toString(), ((TextView) r.getChildAt(1)).getText().toString()});
        }
        return out;
    }

    private View row(int i) {
        LinearLayout list = screen.findViewById(R.id.list_container);
        return ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(i);
    }

    @Test public void queryListsBothBandsWithoutDuplicates() {
        searchFromMain("sky");
        waitFor(() -> status().startsWith("共"), 20000);
        List<String[]> r = rows();
        int blue = 0;
        boolean archive = false;
        for (String[] x : r) {
            if (x[0].equals("Blue Sky")) blue++;
            if (x[0].equals("Sky Field Recordings")) archive = x[1].contains("Internet Archive");
        }
        assertEquals(1, blue);                             // iTunes and the Archive both have it
        assertTrue(archive);
        assertEquals("共 2 条在线结果", status());
        assertEquals("sky", r.get(2)[0]);                  // then the platforms' search pages
        assertTrue(r.get(2)[1].length() > 0);
    }

    @Test public void tapPlaysTheStreamAndLongPressDownloadsIntoTheLibrary() throws Exception {
        PlayerService svc = Robolectric.buildService(PlayerService.class).create().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MusicCatalogue.previewUrl("1002")), new ShadowMediaPlayer.MediaInfo(30000, 0));
        searchFromMain("red sun");
        waitFor(() -> status().startsWith("共"), 20000);
        row(0).performClick();
        waitFor(svc::isPlaying, 5000);
        assertEquals(MusicCatalogue.previewUrl("1002"), svc.getCurrentSong().path);
        assertEquals(PlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        row(0).performLongClick();
        waitFor(() -> status().startsWith("已保存"), 10000);
        assertEquals("Bob - Red Sun.wav", DeviceMedia.SAVED.get(0).getName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView lib = main.findViewById(R.id.list_container);
        waitFor(() -> lib.getAdapter().getCount() == 1, 10000);
        assertTrue(DeviceMedia.SAVED.get(0).length() > 1000);
    }

    @Test public void emptyQuerySearchesNothing() {
        searchFromMain("   ");
        screen.findViewById(R.id.btn_go).performClick();
        assertEquals("请输入歌名或歌手", status());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.list_container)).getChildCount());
    }
}
