package com.melvitro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitro.music.util.ChessEngine;
import com.melvitro.stubs.DeviceMedia;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArtistsAndChessTest extends AppTestBase {

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void artistChoiceFiltersTheLibraryAndClearRemovesIt() throws Exception {
        DeviceMedia.addSong("One", "Ann", 2000);
        DeviceMedia.addSong("Two", "Ann", 2000);
        DeviceMedia.addSong("Three", "Bob", 2000);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.list_container);
        waitFor(() -> list.getAdapter().getCount() == 3 && !((TextView) main.findViewById(R.id.tv_scan_status)).getText().toString().startsWith("正在"), 10000);

        main.findViewById(R.id.btn_artists).performClick();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        ArtistListActivity artists = Robolectric.buildActivity(ArtistListActivity.class, req.intent).setup().get();
        assertEquals("共 2 位歌手 · 3 首歌", ((TextView) artists.findViewById(R.id.tv_count)).getText().toString());
        LinearLayout box = artists.findViewById(R.id.list_box);
        box.getChildAt(0).performClick();           // most songs first: Ann
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(artists).getResultIntent());
        assertEquals(2, list.getAdapter().getCount());

        artists = Robolectric.buildActivity(ArtistListActivity.class, req.intent).setup().get();
        artists.findViewById(R.id.btn_clear).performClick();
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(artists).getResultIntent());
        assertEquals(3, list.getAdapter().getCount());
    }

    // ---- chess ----

    private ChessGameActivity game;
    private View board;
    private ChessEngine engine;

    private void openGame() throws Exception {
        game = Robolectric.buildActivity(ChessGameActivity.class).setup().get();
        board = (View) field(game, "boardView");
        engine = (ChessEngine) field(board, "engine");
    }

    private void tap(int col, int row) throws Exception {
        float cell = (Float) field(board, "cell"), ox = (Float) field(board, "ox"), oy = (Float) field(board, "oy");
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ox + col * cell, oy + row * cell, 0));
    }

    @SuppressWarnings("unchecked")
    private int moves() throws Exception { return ((List<Object>) field(board, "history")).size(); }

    private boolean over() throws Exception { return (Boolean) field(board, "gameOver"); }

    private void clear() {
        for (int[] r : engine.board) java.util.Arrays.fill(r, 0);
    }

    private Button button(String label) {
        ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (label.equals(((Button) bar.getChildAt(i)).getText().toString())) return (Button) bar.getChildAt(i);
        throw new AssertionError(label);
    }

    @Test public void legalMoveIsAnsweredAndIllegalOneRefused() throws Exception {
        openGame();
        tap(2, 6); tap(2, 4);                        // a pawn can't jump two points
        assertEquals(0, moves());
        assertEquals(7, engine.board[6][2]);
        tap(2, 6); tap(2, 5);
        assertEquals(7, engine.board[5][2]);
        waitFor(() -> { try { return moves() == 2; } catch (Exception e) { return false; } }, 10000);
        assertFalse(over());
    }

    @Test public void mateEndsTheGameForEitherSide() throws Exception {
        openGame();
        clear();                                      // black mates: two chariots on the red king's rows
        engine.board[9][4] = ChessEngine.KING; engine.board[3][0] = ChessEngine.PAWN;
        engine.board[0][3] = -ChessEngine.KING; engine.board[8][0] = -ChessEngine.CHARIOT; engine.board[0][8] = -ChessEngine.CHARIOT;
        tap(0, 3); tap(0, 2);
        waitFor(() -> { try { return over(); } catch (Exception e) { return false; } }, 10000);
        assertEquals(-ChessEngine.CHARIOT, engine.board[9][8]);
        assertEquals("失败", ((TextView) field(game, "tvTurn")).getText().toString());

        openGame();
        clear();                                      // red mates the same way
        engine.board[0][4] = -ChessEngine.KING; engine.board[6][0] = -ChessEngine.PAWN;
        engine.board[9][3] = ChessEngine.KING; engine.board[1][0] = ChessEngine.CHARIOT; engine.board[9][8] = ChessEngine.CHARIOT;
        tap(8, 9); tap(8, 0);
        waitFor(() -> { try { return over(); } catch (Exception e) { return false; } }, 10000);
        assertEquals(1, moves());
        assertEquals("胜利", ((TextView) field(game, "tvTurn")).getText().toString());
    }

    @Test public void resignEndsTheGame() throws Exception {
        openGame();
        button("认输").performClick();
        assertTrue(over());
        tap(2, 6); tap(2, 5);
        assertEquals(0, moves());
    }

    @Test public void aReplyStillThinkingIsDroppedByRestartAndResign() throws Exception {
        openGame();
        tap(2, 6); tap(2, 5);
        button("重新开始").performClick();
        Thread.sleep(1500); idle();
        assertEquals(0, moves());
        assertTrue(java.util.Arrays.deepEquals(new ChessEngine().board, engine.board));

        tap(2, 6); tap(2, 5);
        button("认输").performClick();
        Thread.sleep(1500); idle();
        assertEquals(1, moves());
        assertEquals("失败", ((TextView) field(game, "tvTurn")).getText().toString());
    }

    @Test public void diagonalMoversAreNamedByTheirTargetFile() {
        assertEquals("马八进七", ChessEngine.moveText(ChessEngine.HORSE, 1, 9, 2, 7, true));
        assertEquals("相三进五", ChessEngine.moveText(ChessEngine.ELEPHANT, 6, 9, 4, 7, true));
        assertEquals("仕四进五", ChessEngine.moveText(ChessEngine.ADVISOR, 5, 9, 4, 8, true));
        assertEquals("车1进9", ChessEngine.moveText(-ChessEngine.CHARIOT, 0, 0, 0, 9, true));
    }
}
