package com.melvitro.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.stubs.CommentApi;
import com.melvitro.stubs.DeviceMedia;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends AppTestBase {

    private CommentsActivity openFor(String title, String artist) throws Exception {
        String address = CommentApi.install(stubs);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.row_comment_api).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText et = (EditText) shadowOf(d).getView();
        et.setText(address);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File f = DeviceMedia.addSong(title, artist, 5000);
        PlayerService svc = Robolectric.buildService(PlayerService.class).create().get();
        svc.playList(Collections.singletonList(new Song(f.getPath(), title, artist, "", 5000, f.length(), false)), 0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        player.findViewById(R.id.btn_comment).performClick();
        Intent open = shadowOf(player).getNextStartedActivity();
        return Robolectric.buildActivity(CommentsActivity.class, open).setup().get();
    }

    @Test public void listsTheSongsCommentsFromTheAddressInSettings() throws Exception {
        final CommentsActivity c = openFor("Blue Sky", "Ann");
        final LinearLayout list = c.findViewById(R.id.list_container);
        waitFor(() -> list.getChildCount() > 0, 10000);
        assertEquals(3, list.getChildCount());
        assertEquals("前奏一响就想起那个夏天", ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        assertEquals("晴空", ((TextView) list.getChildAt(0).findViewById(R.id.tv_user)).getText().toString());
    }

    @Test public void songWithoutCommentsShowsTheEmptyState() throws Exception {
        final CommentsActivity c = openFor("Red Sun", "Bob");
        final TextView empty = c.findViewById(R.id.tv_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE, 20000);
        assertTrue(empty.getText().toString().startsWith("暂无评论"));
        assertEquals(0, ((LinearLayout) c.findViewById(R.id.list_container)).getChildCount());
    }
}
