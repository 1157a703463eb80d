/*
 * Runs a Chinese chess game on one Android screen, with the human playing red against a computer
 * playing black. onCreate builds a status bar, a custom board view and a row of buttons in code.
 * The board view owns the ChessEngine, the move history, the selection and the turn state. A first
 * tap selects a red piece and caches its legal moves; a second tap on a cached destination plays
 * the move, and a background thread then searches black's reply and posts it back to the main
 * thread, where it is applied only if no restart happened in between. Each move is announced
 * through status text, a sound effect and, once the speech engine reports ready, spoken text.
 */
package com.melvitro.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.util.ChessEngine;
import com.melvitro.music.util.GameAudio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 中国象棋人机对弈。玩家执红先手，电脑执黑。
 *
 * 走法：点击己方棋子（高亮选中），再点击目标位置走子。
 * 逻辑委托 {@link ChessEngine}。
 * TTS 朗读走法；BGM + 吃子 / 将军 / 胜负 音效。
 */
public class ChessGameActivity extends Activity implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    /**
     * Set only in onInit, so speak does nothing until the speech engine has finished initialising
     * with usable Chinese language data.
     */
    private boolean ttsReady = false;
    /**
     * Handler on the main looper; setStatus and setTurnText post through it, so the view update
     * always runs on the main thread whoever calls them.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView tvTurn, tvStatus;
    private BoardView boardView;

    /**
     * Red is the human side; it is used for turn checks, for generating the player's moves and for
     * check detection.
     */
    private static final int HUMAN = ChessEngine.RED;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF1A1410);

        // 顶部状态条
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dp(14), dp(10), dp(14), dp(6));
        tvTurn = new TextView(this); tvTurn.setText("你执红 · 先手");
        tvTurn.setTextColor(0xFFFFCC66); tvTurn.setTextSize(15);
        tvStatus = new TextView(this); tvStatus.setText("点击棋子选择，再点目标位置");
        tvStatus.setTextColor(0xFFCCCCCC); tvStatus.setTextSize(12);
        top.addView(tvTurn); top.addView(tvStatus);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2));

        // 棋盘
        boardView = new BoardView(this);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -1);
        // The status bar, board and buttons share one FrameLayout, so these 66dp and 104dp margins
        // keep the board out from under the two overlaid strips.
        bp.setMargins(0, dp(66), 0, dp(104));
        root.addView(boardView, bp);

        // 底部按钮
        LinearLayout bot = new LinearLayout(this);
        bot.setOrientation(LinearLayout.HORIZONTAL);
        bot.setGravity(Gravity.CENTER);
        bot.setPadding(dp(8), 0, dp(8), dp(10));

        bot.addView(mkBtn("重新开始", new View.OnClickListener() {
            // restart() does not touch the text views, so both labels are reset here.
            public void onClick(View v) { boardView.restart(); setTurnText("你执红 · 先手"); setStatus("点击棋子选择，再点目标位置"); }
        }));
        bot.addView(mkBtn("悔棋", new View.OnClickListener() {
            public void onClick(View v) { boardView.undo(); }
        }));
        bot.addView(mkBtn("认输", new View.OnClickListener() {
            // Resigning only sets gameOver on the view; the early return keeps a second tap from
            // replaying the sound and speech.
            public void onClick(View v) { if (boardView.gameOver) return; boardView.gameOver = true; setTurnText("失败"); setStatus("你认输了，再来一局？"); GameAudio.sfx(GameAudio.SFX_OVER); speak("你认输了"); }
        }));
        bot.addView(mkBtn("退出", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }));
        root.addView(bot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        setContentView(root);

        // Initialisation finishes later through onInit; if construction throws, tts stays null and
        // speak stays silent.
        try { tts = new TextToSpeech(this, this); } catch (Exception e) { Log.w("Chess", "TTS 初始化失败"); }
        GameAudio.playBgm(GameAudio.BGM_CHESS);
    }

    private Button mkBtn(String t, View.OnClickListener l) {
        Button b = new Button(this); b.setText(t); b.setTextSize(13);
        b.setTextColor(Color.WHITE); b.setBackgroundColor(0xFF3A2E24);
        b.setOnClickListener(l);
        // -2 is WRAP_CONTENT, so each button is as wide as its label and 46dp tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(46));
        lp.setMargins(dp(5), 0, dp(5), 0); b.setLayoutParams(lp); return b;
    }
    /**
     * Rounds half up to whole pixels; at density 2.75, dp(14) = 14 × 2.75 + 0.5 = 39.0, giving 39.
     */
    private int dp(int dp) { return (int)(dp * getResources().getDisplayMetrics().density + 0.5f); }

    void setStatus(final String s) { ui.post(new Runnable() { public void run() { tvStatus.setText(s); } }); }
    void setTurnText(final String s) { ui.post(new Runnable() { public void run() { tvTurn.setText(s); } }); }
    /**
     * QUEUE_ADD lines utterances up after earlier ones, so a move and its following "check" are
     * both heard. Null or empty text and an engine that is not ready are skipped without error.
     */
    void speak(String s) { if (ttsReady && tts != null && s != null && !s.isEmpty()) { try { tts.speak(s, TextToSpeech.QUEUE_ADD, null, "chess"); } catch (Exception ignore) {} } }

    @Override public void onInit(int st) {
        if (st == TextToSpeech.SUCCESS && tts != null) {
            int lang = tts.setLanguage(Locale.CHINESE);
            // The language counts as usable unless its data is missing or it is unsupported.
            ttsReady = lang != TextToSpeech.LANG_MISSING_DATA && lang != TextToSpeech.LANG_NOT_SUPPORTED;
            return;
        }
        ttsReady = false;
    }

    /**
     * Stops any queued speech, then releases the speech engine and the background music before the
     * activity goes away.
     */
    @Override protected void onDestroy() { if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception ignore) {} } GameAudio.stopBgm(); super.onDestroy(); }
    /**
     * Music follows the visible lifecycle: it stops on pause and starts again on resume.
     */
    @Override protected void onPause() { super.onPause(); GameAudio.stopBgm(); }
    @Override protected void onResume() { super.onResume(); GameAudio.playBgm(GameAudio.BGM_CHESS); }

    // ================= 棋盘 =================
    class BoardView extends View {
        private final ChessEngine engine = new ChessEngine();
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Pixel spacing between grid lines and the pixel position of intersection (0,0); the
         * defaults are replaced in onSizeChanged.
         */
        private float cell = 40, ox = 20, oy = 20;
        /**
         * Column and row of the selected red piece; -1 means nothing is selected.
         */
        private int selX = -1, selY = -1;
        /**
         * Legal moves of the selected piece only; null whenever nothing is selected.
         */
        private List<ChessEngine.Move> legalCache;
        /**
         * Moves from both sides in play order, so the last two entries are black's latest reply
         * and the red move before it.
         */
        private final List<ChessEngine.Move> history = new ArrayList<>();
        private boolean aiThinking = false, gameOver = false;
        private int turn = HUMAN;
        /**
         * Incremented on restart; a search thread remembers the value it started with and drops
         * its result if the value has changed.
         */
        private int gen = 0;

        BoardView(Context c) { super(c); setFocusable(true); }

        /**
         * Bumping gen cancels any pending computer reply, and clearing aiThinking lets touches
         * through at once.
         */
        void restart() { gen++; aiThinking = false; engine.reset(); selX = -1; selY = -1; legalCache = null; history.clear(); gameOver = false; turn = HUMAN; invalidate(); }
        void undo() {
            // Needs a full red-and-black pair to take back. Undo is refused after the game ends
            // and while the search thread is running, because the pending reply would still be
            // applied afterwards.
            if (history.size() < 2 || gameOver || aiThinking) { setStatus("无法悔棋"); return; }
            // Moves are undone newest first, black's reply and then red's move, so the board
            // always returns to a red turn.
            engine.undoMove(history.remove(history.size() - 1));
            engine.undoMove(history.remove(history.size() - 1));
            selX = -1; selY = -1; legalCache = null; turn = HUMAN;
            setTurnText("你执红 · 你的回合"); setStatus("已悔棋"); invalidate();
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The grid spans 8 × 9 cells, but room for 9 × 10 is reserved so edge pieces get half
            // a cell of margin. For 1080 × 1600 px, cell = min(1048/9, 1568/10) = 116.4, ox =
            // (1080 − 931.6)/2 ≈ 74.2 and oy = (1600 − 1048)/2 = 276.
            cell = Math.min((w - 32f) / 9f, (h - 32f) / 10f);
            ox = (w - cell * 8) / 2f; oy = (h - cell * 9) / 2f;
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // Pieces are drawn last so they cover grid lines and destination dots.
            drawBoard(c); drawHighlights(c); drawPieces(c);
        }

        private void drawBoard(Canvas c) {
            LinearGradient bg = new LinearGradient(0, 0, getWidth(), getHeight(),
                    0xFFE8C89A, 0xFFD4A96A, Shader.TileMode.CLAMP);
            p.setShader(bg); c.drawRect(0, 0, getWidth(), getHeight(), p); p.setShader(null);

            p.setStyle(Paint.Style.STROKE); p.setColor(0xFF6B4A2A); p.setStrokeWidth(1.5f);
            for (int row = 0; row < 10; row++)
                c.drawLine(ox, oy + row * cell, ox + 8 * cell, oy + row * cell, p);
            // The outer columns run the full height, while inner columns stop at row 4 and start
            // again at row 5, leaving the river open.
            for (int col = 0; col < 9; col++) {
                if (col == 0 || col == 8) c.drawLine(ox + col * cell, oy, ox + col * cell, oy + 9 * cell, p);
                else {
                    c.drawLine(ox + col * cell, oy, ox + col * cell, oy + 4 * cell, p);
                    c.drawLine(ox + col * cell, oy + 5 * cell, ox + col * cell, oy + 9 * cell, p);
                }
            }
            p.setStrokeWidth(1.5f);
            // Diagonal crosses in the two palaces, columns 3 to 5 of rows 0 to 2 and rows 7 to 9.
            c.drawLine(ox + 3 * cell, oy, ox + 5 * cell, oy + 2 * cell, p);
            c.drawLine(ox + 5 * cell, oy, ox + 3 * cell, oy + 2 * cell, p);
            c.drawLine(ox + 3 * cell, oy + 7 * cell, ox + 5 * cell, oy + 9 * cell, p);
            c.drawLine(ox + 5 * cell, oy + 7 * cell, ox + 3 * cell, oy + 9 * cell, p);

            // 河界
            p.setStyle(Paint.Style.FILL); p.setColor(0x996B4A2A); p.setTextSize(cell * 0.4f);
            // Midway between rows 4 and 5; the 0.16-cell drop moves the text baseline so the
            // glyphs sit roughly centred in the river.
            float ry = oy + 4.5f * cell;
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText("楚 河", ox + 2 * cell, ry + cell * 0.16f, p);
            c.drawText("漢 界", ox + 6 * cell, ry + cell * 0.16f, p);
            // The paint is shared by all drawing, so alignment goes back to LEFT for later
            // callers.
            p.setTextAlign(Paint.Align.LEFT);

            // 兵/炮 位置标记
            drawPositionMarks(c);
        }

        // 画炮、兵位置的角标记（边线外侧不画）
        private void drawPositionMarks(Canvas c) {
            p.setColor(0xFF6B4A2A); p.setStrokeWidth(2f); p.setStyle(Paint.Style.STROKE);
            // Points as (column, row): cannon points at columns 1 and 7 on rows 2 and 7, and
            // soldier points on rows 3 and 6 at every even column.
            int[][] pts = {{1,2},{7,2},{1,7},{7,7},{0,3},{2,3},{4,3},{6,3},{8,3},{0,6},{2,6},{4,6},{6,6},{8,6}};
            float s = cell * 0.13f, gap = cell * 0.07f;
            for (int[] pt : pts) {
                float cx = ox + pt[0] * cell, cy = oy + pt[1] * cell;
                // Each point gets four L-shaped corners, set gap away from the intersection;
                // corners that would stick out past column 0 or column 8 are skipped.
                for (int dx = -1; dx <= 1; dx += 2) for (int dy = -1; dy <= 1; dy += 2) {
                    float x1 = cx + dx * gap, y1 = cy + dy * gap;
                    if (pt[0] == 0 && dx < 0 || pt[0] == 8 && dx > 0) continue;
                    c.drawLine(x1, y1, x1 + dx * s, y1, p);
                    c.drawLine(x1, y1, x1, y1 + dy * s, p);
                }
            }
            p.setStyle(Paint.Style.FILL);
        }

        private void drawHighlights(Canvas c) {
            if (selX < 0) return;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f); p.setColor(0xFF00CC66);
            // A square outline of half-width 0.46 cell frames the selected piece.
            float sx = ox + selX * cell, sy = oy + selY * cell, r = cell * 0.46f;
            c.drawRect(sx - r, sy - r, sx + r, sy + r, p);
            if (legalCache != null) {
                p.setColor(0x6622AAFF); p.setStyle(Paint.Style.FILL);
                for (ChessEngine.Move m : legalCache) {
                    // A translucent dot marks each destination of the selected piece.
                    c.drawCircle(ox + m.toX * cell, oy + m.toY * cell, cell * 0.15f, p);
                }
            }
            p.setStyle(Paint.Style.FILL);
        }

        private void drawPieces(Canvas c) {
            for (int row = 0; row < 10; row++)
                for (int col = 0; col < 9; col++) {
                    // The engine board is indexed [row][col], and 0 is an empty point.
                    int pc = engine.board[row][col];
                    if (pc == 0) continue;
                    drawPiece(c, pc, col, row);
                }
        }

        private void drawPiece(Canvas c, int pc, int col, int row) {
            // A radius of 0.42 cell leaves a 0.16-cell gap between neighbouring pieces.
            float cx = ox + col * cell, cy = oy + row * cell, r = cell * 0.42f;
            boolean red = ChessEngine.isRed(pc);

            // 阴影
            p.setStyle(Paint.Style.FILL); p.setColor(0x55000000);
            c.drawCircle(cx + r * 0.10f, cy + r * 0.14f, r, p);

            // 棋子底色渐变
            int grad1 = red ? 0xFFF5DEB3 : 0xFFEED9A8;
            int grad2 = red ? 0xFFC89B5A : 0xFFB98C4E;
            RadialGradient rg = new RadialGradient(cx - r*0.28f, cy - r*0.32f, r*1.15f, grad1, grad2, Shader.TileMode.CLAMP);
            p.setShader(rg); c.drawCircle(cx, cy, r, p); p.setShader(null);

            // 描边环
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(r * 0.07f);
            p.setColor(0x88442200);
            c.drawCircle(cx, cy, r * 0.93f, p);
            float ring = r * 0.045f;
            p.setStrokeWidth(ring); p.setColor(0xAA663311); c.drawCircle(cx, cy, r * 0.78f, p);

            // 高光
            p.setStyle(Paint.Style.FILL);
            RadialGradient hr = new RadialGradient(cx - r*0.34f, cy - r*0.38f, r*0.55f, 0x66FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            p.setShader(hr); c.drawCircle(cx, cy, r, p); p.setShader(null);

            // 文字
            String name = ChessEngine.pieceName(pc);
            // Placing the baseline 0.36 of the text size below the centre roughly centres the
            // glyph vertically; a faint copy shifted by ring pixels is drawn first as a text
            // shadow.
            float fs = r * 1.06f;
            p.setTextSize(fs); p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(true);
            p.setColor(0x33000000); c.drawText(name, cx + ring, cy + fs*0.36f + ring, p);
            p.setColor(red ? 0xFFCC2222 : 0xFF1A1A1A); c.drawText(name, cx, cy + fs*0.36f, p);
            // Resets the text and style settings on the shared paint so later drawing is
            // unaffected.
            p.setTextAlign(Paint.Align.LEFT); p.setFakeBoldText(false); p.setStyle(Paint.Style.FILL);
        }

        // ---------- 交互 ----------
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Only the initial press is handled, so one tap acts once.
            if (e.getAction() != MotionEvent.ACTION_DOWN) return super.onTouchEvent(e);
            // Touches are consumed but ignored after the game ends or while it is not red's turn.
            if (gameOver || aiThinking || turn != HUMAN) { if (aiThinking) setStatus("电脑思考中…"); return true; }
            // Rounds to the nearest intersection; a tap at ox + 2.6 cells maps to column 3.
            int col = Math.round((e.getX() - ox) / cell), row = Math.round((e.getY() - oy) / cell);
            if (col < 0 || col > 8 || row < 0 || row > 9) return true;
            int pc = engine.board[row][col];

            // A tap on a cached destination plays the move; otherwise the tap falls through to
            // reselect or clear.
            if (selX >= 0 && legalCache != null) {
                boolean legal = false;
                Iterator<ChessEngine.Move> it = legalCache.iterator();
                while (it.hasNext()) { ChessEngine.Move m = it.next(); if (m.toX == col && m.toY == row) { legal = true; break; } }
                if (legal) { doMove(selX, selY, col, row); return true; }
            }
            // A red piece becomes the new selection, and tapping an empty or black point clears
            // it.
            if (pc != 0 && ChessEngine.isRed(pc)) {
                selX = col; selY = row; legalCache = legalMovesFrom(col, row);
                setStatus("已选择 " + ChessEngine.pieceName(pc) + "，可行位置 " + legalCache.size() + " 个");
            } else { selX = -1; selY = -1; legalCache = null; }
            invalidate(); return true;
        }

        private List<ChessEngine.Move> legalMovesFrom(int fx, int fy) {
            // Generates every red move and keeps those starting at (fx, fy), so legality is
            // exactly what the engine's generator allows.
            List<ChessEngine.Move> all = engine.generateMoves(HUMAN);
            List<ChessEngine.Move> only = new ArrayList<>();
            for (ChessEngine.Move m : all) if (m.fromX == fx && m.fromY == fy) only.add(m);
            return only;
        }

        private void doMove(int fx, int fy, int tx, int ty) {
            ChessEngine.Move m = new ChessEngine.Move(fx, fy, tx, ty);
            // The moving piece is read before makeMove changes the board; makeMove returns the
            // captured code, with 0 meaning no capture.
            int pc = engine.board[fy][fx], captured = engine.makeMove(m);
            history.add(m);
            selX = -1; selY = -1; legalCache = null; invalidate();
            announce(pc, fx, fy, tx, ty, captured);

            // 吃掉将/帅即结束
            if (Math.abs(captured) == ChessEngine.KING) { endGame(true); return; }
            // The computer plays black, the side passed to searchBest below.
            turn = ChessEngine.BLACK; setTurnText("电脑 · 黑方回合"); setStatus("电脑思考中…"); aiThinking = true;
            // Snapshot of gen, compared on the main thread once the search returns.
            final int myGen = gen;
            new Thread(new Runnable() { public void run() {
                // A short pause before searching, after which a depth-2 search runs off the main
                // thread.
                try { Thread.sleep(420); } catch (Exception ignore) {}
                final ChessEngine.Move ai = engine.searchBest(ChessEngine.BLACK, 2);
                ui.post(new Runnable() { public void run() {
                    // A restart happened during the search, so the result is dropped; restart has
                    // already cleared aiThinking.
                    if (myGen != gen) return;
                    aiThinking = false;
                    // The player resigned during the search, so the reply is not played.
                    if (gameOver) return;
                    // A null search result means black has no move, which counts as a win for the
                    // human.
                    if (ai == null) { endGame(true); return; }
                    int pc2 = engine.board[ai.fromY][ai.fromX], cap2 = engine.makeMove(ai);
                    history.add(ai); invalidate();
                    announce(pc2, ai.fromX, ai.fromY, ai.toX, ai.toY, cap2);
                    if (Math.abs(cap2) == ChessEngine.KING) { endGame(false); return; }
                    // Red without a legal move is mated (or stalemated, which also loses).
                    if (engine.generateMoves(HUMAN).isEmpty()) { endGame(false); return; }
                    // Checked only after confirming red still has moves, so a check that is really
                    // mate ends the game instead.
                    if (engine.isInCheck(HUMAN)) { GameAudio.sfx(GameAudio.SFX_CHESS_CHECK); setStatus("将军！"); speak("将军"); }
                    turn = HUMAN; setTurnText("你执红 · 你的回合");
                } });
            } }).start();
        }

        private void announce(int pc, int fx, int fy, int tx, int ty, int captured) {
            boolean isEat = captured != 0;
            String text = ChessEngine.moveText(pc, fx, fy, tx, ty, isEat);
            // Captures add the taken piece's name to both the spoken and the displayed text.
            if (isEat) { GameAudio.sfx(GameAudio.SFX_CHESS_CAPTURE); speak(text + "，吃" + ChessEngine.pieceName(captured)); setStatus(text + "（吃" + ChessEngine.pieceName(captured) + "）"); }
            else { GameAudio.sfx(GameAudio.SFX_CHESS_MOVE); speak(text); setStatus(text); }
        }

        private void endGame(boolean humanWin) {
            // gameOver blocks further touches, undo and resigning.
            gameOver = true;
            // The same win sound plays whichever side wins.
            GameAudio.sfx(GameAudio.SFX_CHESS_WIN);
            String msg = humanWin ? "你赢了！恭喜！" : "电脑获胜，再来一局？";
            setStatus(msg); setTurnText(humanWin ? "胜利" : "失败"); speak(msg);
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }
}
