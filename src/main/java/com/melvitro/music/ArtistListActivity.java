/*
 * Groups the song library by artist and shows each artist with its song count, most songs first,
 * in a list built in code. Songs come from an intent extra or, when that is absent or empty, from
 * LibraryCache. build counts and sorts the rows, then render turns them into clickable lines.
 * Picking a row or the clear button returns the chosen name or an empty string as the artist extra
 * with RESULT_OK, while the back button finishes without a result.
 */
package com.melvitro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.model.Song;
import com.melvitro.music.util.LibraryCache;
import com.melvitro.music.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 歌手列表页：把本地曲库按“歌手”聚合，列出每位歌手 + 首数，
 * 点哪个就借 setResult 返回“歌手”筛选。
 *
 * 约定：
 *   - 选中某歌手：intent.putExtra("artist", name) + setResult(RESULT_OK)
 *   - 清除筛选  ：intent.putExtra("artist", "")    + setResult(RESULT_OK)
 *   - 取消退出  ：直接 finish（不 setResult）
 * 数据源：优先 intent extra 里的歌曲列表；
 *         为空时用 LibraryCache.load(this) 兜底。
 */
public class ArtistListActivity extends Activity {

    /**
     * Optional input; anything that does not come back as a List is ignored.
     */
    public static final String EXTRA_SONGS  = "songs";   // List<Song>（可选）
    public static final String EXTRA_ARTIST = "artist";  // 返回值：歌手名 / ""

    private LinearLayout listBox;
    private TextView tvCount;
    /**
     * Cleared and refilled by each build call, then handed to render.
     */
    private final List<Row> rows = new ArrayList<Row>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            setContentView(R.layout.activity_artists);
        } catch (Throwable t) {
            // If the layout cannot be inflated, the page closes at once; the return keeps the
            // later view lookups from running.
            Toast.makeText(this, "页面加载失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 全局主题背景
        View root = findViewById(android.R.id.content);
        if (root != null) ThemeUtil.setBg(root, this);

        listBox = (LinearLayout) findViewById(R.id.list_box);
        tvCount = (TextView) findViewById(R.id.tv_count);

        // 返回键：不 setResult，直接退出
        ImageView back = (ImageView) findViewById(R.id.btn_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            });
        }

        // 清除筛选：返回空串，父页面解除歌手筛选
        TextView clear = (TextView) findViewById(R.id.btn_clear);
        if (clear != null) {
            clear.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent out = new Intent();
                    out.putExtra(EXTRA_ARTIST, "");
                    // An empty string, unlike the back button's missing result, tells the caller
                    // to drop the artist filter.
                    setResult(RESULT_OK, out);
                    finish();
                }
            });
        }

        try { build(); }
        catch (Throwable t) {
            // A failed build leaves the page open, only reporting the error in a toast.
            Toast.makeText(this, "读取曲库失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 行：歌手名 + 首数 */
    private static class Row { String name; int count; Row(String n, int c) { name = n; count = c; } }

    /** 聚合：按 artist 去重计数，按首数降序，同数按名称字典序（忽略大小写） */
    private void build() {
        rows.clear();
        List<Song> all = null;
        try {
            // A wrong-typed or unreadable extra is swallowed and treated as no extra.
            Object ex = (getIntent() == null) ? null : getIntent().getSerializableExtra(EXTRA_SONGS);
            if (ex instanceof List) all = (List<Song>) ex;
        } catch (Exception ignore) {}
        // An empty list from the intent also falls through, so the cache is tried whenever the
        // intent gives no songs.
        if (all == null || all.isEmpty()) {
            List<Song> cached = LibraryCache.load(this);
            if (cached != null && !cached.isEmpty()) all = cached;
        }
        // Keeps the list non-null so the loop and the count text work on an empty library.
        if (all == null) all = new ArrayList<Song>();

        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        for (Song s : all) {
            if (s == null) continue;
            String a = s.displayArtist();
            if (a == null) a = "";
            a = a.trim();
            // Null, blank and the explicit unknown label all merge into one row; names are trimmed
            // first, so " X " and "X" count together.
            if (a.isEmpty() || "未知歌手".equals(a)) a = "未知歌手";
            Integer c = map.get(a);
            map.put(a, c == null ? 1 : c + 1);
        }
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            rows.add(new Row(e.getKey(), e.getValue()));
        }
        // Example: counts A=5, b=5, C=3 sort as A, b, C, the first two tying on count and
        // comparing case-insensitively. The subtraction cannot overflow because counts are
        // positive.
        Collections.sort(rows, new Comparator<Row>() {
            @Override public int compare(Row a, Row b) {
                if (a.count != b.count) return b.count - a.count;   // 首数多 → 少
                return a.name.compareToIgnoreCase(b.name);          // 同数按名称
            }
        });

        // The song total is all.size(), which also counts null entries skipped in grouping, so it
        // can exceed the sum of row counts.
        if (tvCount != null) tvCount.setText("共 " + rows.size() + " 位歌手 · " + all.size() + " 首歌");
        render(rows);
    }

    /** 渲染歌手行：左歌手名、右首数，点击回筛 */
    private void render(List<Row> data) {
        if (listBox == null) return;
        listBox.removeAllViews();
        float d = getResources().getDisplayMetrics().density;

        // With no rows, a centred hint replaces the list.
        if (data.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有歌手\n先扫描本地音乐吧");
            empty.setGravity(Gravity.CENTER);
            empty.setTextSize(14);
            ThemeUtil.setSecondary(empty, this);
            empty.setPadding(0, (int) (60 * d), 0, 0);
            listBox.addView(empty);
            return;
        }

        for (final Row r : data) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding converted from dp by truncation: at density 3, 14 and 12 dp give 42 and 36
            // px.
            int lr = (int) (14 * d), tb = (int) (12 * d);
            row.setPadding(lr, tb, lr, tb);
            // 可点：点击态背景
            row.setBackgroundResource(android.R.drawable.list_selector_background);

            TextView nm = new TextView(this);
            nm.setText(r.name);
            nm.setTextSize(15);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 lets the name take all remaining space and ellipsize,
            // leaving the count at its natural width on the right.
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            nm.setLayoutParams(nlp);
            nm.setTextColor(ThemeUtil.textPrimary(this));
            row.addView(nm);

            TextView cnt = new TextView(this);
            cnt.setText(r.count + " 首");
            cnt.setTextSize(12);
            ThemeUtil.setTertiary(cnt, this);
            row.addView(cnt);

            // 点要回筛的那个歌手：result 设值 + finish
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent out = new Intent();
                    // r is final per iteration, so each listener returns its own row's name.
                    out.putExtra(EXTRA_ARTIST, r.name);
                    setResult(RESULT_OK, out);
                    Toast.makeText(ArtistListActivity.this, "已筛选：" + r.name, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            // 分割线（半透明，自绘不用资源）
            listBox.addView(row);
            View line = new View(this);
            line.setBackgroundColor(0x18FFFFFF);
            // One-pixel divider after every row, including the last, indented by the row's start
            // padding to line up with the name.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            ll.setMarginStart(lr);
            line.setLayoutParams(ll);
            listBox.addView(line);
        }
    }
}
