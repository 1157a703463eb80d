package com.melvitro.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.model.Comment;
import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.CommentUtil;
import com.melvitro.music.util.NetworkUtil;
import com.melvitro.music.util.TaskPool;

import java.util.List;

/** 当前歌曲的热门评论（只读）。 */
public class CommentsActivity extends Activity {
    private View progress;
    private TextView tvEmpty;
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_comments);
        progress = findViewById(R.id.progress);
        tvEmpty = findViewById(R.id.tv_empty);
        list = findViewById(R.id.list_container);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        PlayerService svc = PlayerService.get();
        final Song song = svc == null ? null : svc.getCurrentSong();
        if (song == null) { showEmpty("还没有正在播放的歌曲"); return; }
        ((TextView) findViewById(R.id.tv_song)).setText(song.displayTitle() + " - " + song.displayArtist());
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final List<Comment> cs = CommentUtil.fetchHotComments(getApplicationContext(), song);
                runOnUiThread(new Runnable() { @Override public void run() { show(cs); } });
            }
        });
    }

    private void showEmpty(String why) {
        progress.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(why);
    }

    private void show(List<Comment> cs) {
        if (isFinishing()) return;
        if (cs == null || cs.isEmpty()) {
            String err = CommentUtil.getLastError();
            showEmpty("暂无评论" + (err == null || err.isEmpty() ? "" : "\n" + err));
            return;
        }
        progress.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.title_comments) + " · "
                + CommentUtil.sourceName(CommentUtil.getLastSource()));
        for (Comment c : cs) {
            View row = getLayoutInflater().inflate(R.layout.item_comment, list, false);
            ((TextView) row.findViewById(R.id.tv_user)).setText(c.user);
            ((TextView) row.findViewById(R.id.tv_content)).setText(c.content);
            ((TextView) row.findViewById(R.id.tv_time)).setText(c.time);
            ((TextView) row.findViewById(R.id.tv_like)).setText(c.likedCount > 0 ? "👍 " + c.likedCount : "");
            if (c.avatar != null && c.avatar.startsWith("http")) loadAvatar((ImageView) row.findViewById(R.id.iv_avatar), c.avatar);
            list.addView(row);
        }
    }

    private void loadAvatar(final ImageView iv, final String url) {
        TaskPool.net(new Runnable() {
            @Override public void run() {
                byte[] data = NetworkUtil.getBytes(url);
                final Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bmp != null) runOnUiThread(new Runnable() { @Override public void run() { iv.setImageBitmap(bmp); } });
            }
        });
    }
}
