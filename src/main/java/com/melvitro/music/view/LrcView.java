/*
 * Draws a list of timed lyric lines, highlights the line at the playback position and scrolls so
 * that it sits about 38% down the view. Between calls to updateTime it runs its own clock: it
 * extrapolates the position from uptime and nudges it toward each reported position by capped
 * steps. From that clock, rowProgress slides the text toward the next line during the last part of
 * each line's time. scrollY holds the user's drag or fling offset, and 0 means the view follows
 * playback. onDraw drives every animation and re-posts frames, and a delayed runnable returns the
 * offset to 0 three seconds after a touch ends.
 */
package com.melvitro.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.melvitro.music.model.LyricLine;
import com.melvitro.music.util.FontManager;
import com.melvitro.music.util.FrameRate;
import com.melvitro.music.util.LrcUtil;

import java.util.List;

/**
 * 歌词视图：高亮当前行、平滑滚动、半透明歌词。
 */
public class LrcView extends View {

    /**
     * Delay after a touch ends before the view drops the user offset and follows playback again.
     */
    private static final long AUTO_BACK_DELAY = 3000L;
    /**
     * Minimum release speed in pixels per second, the unit set by computeCurrentVelocity(1000),
     * for a drag to turn into a fling.
     */
    private static final float MIN_FLING_SPEED = 220f;

    /**
     * Drift at or below this size leaves the extrapolated clock untouched in updateTime.
     */
    private static final long DEAD_ZONE_MS       = 45L;

    /**
     * Largest correction one updateTime call applies to a moderate drift.
     */
    private static final long CATCHUP_STEP_MS    = 240L;

    /**
     * Drift beyond this size, as after a seek, rebases the clock to the reported position.
     */
    private static final long JUMP_THRESHOLD_MS  = 1200L;

    /**
     * Smooth-scroll duration used when the target frame rate is below 60.
     */
    private static final long LINE_ANIM_MS = 300L;

    /**
     * Fraction of the view height where the top of the current line sits when scrollY is 0.
     */
    private static final float CURRENT_LINE_ANCHOR = 0.38f;

    /**
     * Share of the roll window during which the row stays still before sliding.
     */
    private static final float ROW_HOLD = 0.35f;

    /**
     * Longest window over which a row slides toward the next one, also used as the span after the
     * last line.
     */
    private static final long MAX_ROLL_SPAN = 4000L;

    // 外推时长上限
    private static final long MAX_DRIFT_MS = 2000L;

    /**
     * Shorter scroll animations at higher refresh rates: 120 fps gives 180 ms, 60 fps gives 240
     * ms, 30 fps gives 300 ms.
     */
    private static long animDuration() {
        int f = com.melvitro.music.util.FrameRate.getTargetFps();
        if (f >= 90) return 180L;
        if (f >= 60) return 240;
        return LINE_ANIM_MS;
    }

    private List<LyricLine> lines;
    private Paint normalPaint;
    private Paint highlightPaint;

    private int currentIndex = -1;

    private float lineProgress = 0f;
    private long lineAnimStart = 0L;
    private boolean lineAnimating = false;

    /**
     * The clock anchor: position anchorPosMs was valid at uptime anchorWallMs, and
     * currentPositionMs extrapolates from this pair.
     */
    private long anchorWallMs = 0L;
    private long anchorPosMs = 0L;
    private boolean playing = false;
    /**
     * Fraction from 0 to 1 of the way toward the next line, added to currentIndex to place the
     * text between rows.
     */
    private float rowProgress = 0f;

    /**
     * While false, the next updateTime takes the reported position as the new anchor instead of
     * smoothing toward it.
     */
    private boolean driftValid = false;

    /**
     * 0 means unknown; onMeasure or onDraw recomputes it from textSize and the font's line-height
     * factor.
     */
    private float lineHeight = 0f;
    private float textSize = 16f, padding = 24f, density = 2f;
    private float overLimit = 0f;

    private int textMode = 0;
    /**
     * -1 forces applyFonts to reapply the fonts on its next call.
     */
    private int appliedMode = -1;

    /**
     * Offset added to the auto-follow position; positive values move the text down.
     */
    private float scrollY = 0f;
    /**
     * Recomputed on each draw as the full content height; drag, fling and return-to-bound logic
     * use it as the soft limit.
     */
    private float maxScroll = 0f;
    private boolean userScrolling = false;
    private float lastTouchY = 0f;
    private long lastTouchTime = 0L;
    private VelocityTracker velocityTracker = null;
    private boolean flinging = false;
    private boolean shadowOff = false;
    private float flingVelocity = 0f;
    private long flingLastTime = 0L;

    /**
     * Width per line index, stored as measured at textSize so that any other row size can be
     * scaled linearly from it.
     */
    private final SparseArray<Float> widthCache = new SparseArray<>();
    private float cachedAvailW = -1f;
    private float cachedCacheSize = -1f;

    /**
     * Font ascent and descent measured once at size fmAtSize, then scaled for each row's size.
     */
    private float fmAscent = 0f;
    private float fmDescent = 0f;
    private float fmAtSize = -1f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Scroller scroller;
    private float animFrom = 0f, animTo = 0f;
    private long animStart = 0L;
    private final DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private boolean animating = false;
    private boolean bigStyle = false;

    public LrcView(Context context) { super(context); init(context); }
    public LrcView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

    /**
     * Sizes are given in dp and converted to pixels with the display density; the highlight starts
     * 12% larger than normal text.
     */
    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        textSize = 15f * density;
        padding = 28f * density;

        scroller = new Scroller(context, interpolator);

        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setColor(0x6EFFFFFF);
        normalPaint.setTextAlign(Paint.Align.CENTER);
        normalPaint.setTextSize(textSize);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(0xFFFFFFFF);
        try { highlightPaint.setShadowLayer(10f, 0f, 0f, 0x4D1DB954); } catch (Throwable ig) {}
        highlightPaint.setTextAlign(Paint.Align.CENTER);
        highlightPaint.setTextSize(textSize * 1.12f);

        setLayerType(LAYER_TYPE_NONE, null);
    }

    private void releaseHwLayer() {
        try { if (getLayerType() != LAYER_TYPE_NONE) setLayerType(LAYER_TYPE_NONE, null); } catch (Throwable ig) {}
    }

    /**
     * Returns early only when the mode is already both requested and applied; otherwise it clears
     * widths and lineHeight, since the new font changes both.
     */
    public void setTextMode(int mode) {
        if (textMode == mode && appliedMode == mode) return;
        textMode = mode;
        appliedMode = -1;
        applyFonts();
        widthCache.clear();
        lineHeight = 0f;
        requestLayout();
        invalidate();
    }

    private void applyFonts() {
        if (appliedMode == textMode) return;
        FontManager.apply(highlightPaint, textMode, true);
        FontManager.apply(normalPaint, textMode, false);
        appliedMode = textMode;
    }

    /**
     * Runs only once; the highlight gets the same base size as normal text, and onDraw still
     * enlarges the row nearest the current position by up to 12%.
     */
    public void applyBigStyle() {
        if (bigStyle) return;
        bigStyle = true;
        textSize = 21f * density;
        padding = 40f * density;
        normalPaint.setTextSize(textSize);
        highlightPaint.setTextSize(textSize);
        normalPaint.setColor(0x4DFFFFFF);
        lineHeight = 0f;
        requestLayout();
        invalidate();
    }

    public boolean hasLyrics() { return lines != null && !lines.isEmpty(); }

    /**
     * Resets scrolling and animation state, and clears driftValid so the next updateTime sets a
     * fresh clock anchor.
     */
    public void setLyrics(List<LyricLine> l) {
        lines = l;
        currentIndex = -1;
        lineProgress = 0f;
        lineAnimating = false;
        scrollY = 0f;
        userScrolling = false;
        animating = false;
        flinging = false;
        widthCache.clear();
        lineHeight = 0f;
        driftValid = false;
        requestLayout();
        invalidate();
    }

    /** 漂移封顶，消除过偏时的跳动感。*/
    public void updateTime(long posMs) {
        if (lines == null || lines.isEmpty()) return;

        // When there is no anchor or playback is paused, extrap equals posMs, so drift is 0.
        long extrap = driftValid && playing ? currentPositionMs() : posMs;
        long drift  = posMs - extrap;

        // Example with extrap at 10000: posMs 10030 keeps 10000, posMs 10100 gives 10100, posMs
        // 10500 gives 10240, and posMs 12000 rebases to 12000.
        if (!driftValid || Math.abs(drift) > JUMP_THRESHOLD_MS) {
            // 大偏 / 首次 / seek → 直接重基准
            anchorPosMs = posMs;
        } else if (Math.abs(drift) > DEAD_ZONE_MS) {
            // 小偏 → 在当前外推值上加 / 减固定步长
            long step = drift > 0 ? CATCHUP_STEP_MS : -CATCHUP_STEP_MS;
            if (Math.abs(drift) < CATCHUP_STEP_MS) step = drift; // 偏差小于步长直接一步到位
            anchorPosMs = extrap + step;
        } else {
            // 偏差在死区内 → 保持当前平滑时钟，不干预
            anchorPosMs = extrap;
        }

        // Each call restarts extrapolation from now, from the anchor it just chose.
        driftValid = true;
        anchorWallMs = SystemClock.uptimeMillis();

        // The highlighted line follows the reported position, not the smoothed clock.
        int newIdx = LrcUtil.findLineIndex(lines, posMs);
        if (newIdx != currentIndex) {
            currentIndex = newIdx;
            // A line change brings the view back to the follow position unless the user is
            // dragging or flinging.
            if (!userScrolling) startSmoothTo(0f);   // 跟随高亮
        }

        updateRowProgress();
        postInvalidateOnAnimation();
    }

    /**
     * Pausing zeroes rowProgress, so the text settles exactly on the current line.
     */
    public void setPlaying(boolean p) {
        if (playing == p) return;
        playing = p;
        if (p) {
            driftValid = false;          // 复播：重新建基准，丢弃暂停期漂移
            anchorWallMs = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        } else {
            rowProgress = 0f;
            invalidate();
        }
    }

    /**
     * 按播放时钟外推当前位置，外推时长有上限。   */
    private long currentPositionMs() {
        // While paused the clock stays frozen at the anchor.
        if (!playing) return anchorPosMs;
        // Elapsed time is clamped to 0..2000 ms, so the clock stops two seconds past the last
        // anchor when updates stop.
        long drift = SystemClock.uptimeMillis() - anchorWallMs;
        if (drift < 0) drift = 0;
        if (drift > MAX_DRIFT_MS) drift = MAX_DRIFT_MS;
        return anchorPosMs + drift;
    }

    /**
     * Example: current line at 10000 and next at 12000 give a roll window of 10000..12000; at
     * 11000, t is 0.5 and rowProgress is (0.5-0.35)/0.65, about 0.23. With the next line at 20000,
     * the window is 16000..20000 and the row starts moving at 17400.
     */
    private void updateRowProgress() {
        if (lines == null || currentIndex < 0 || currentIndex >= lines.size()) {
            rowProgress = 0f;
            return;
        }
        long pos = currentPositionMs();
        long curStart = lines.get(currentIndex).time;
        long nextStart;
        if (currentIndex + 1 < lines.size()) nextStart = lines.get(currentIndex + 1).time;
        else nextStart = curStart + MAX_ROLL_SPAN;
        long span = nextStart - curStart;
        // Lines that share or reverse times get no roll.
        if (span <= 0) { rowProgress = 0f; return; }
        long rollSpan = Math.min(span, MAX_ROLL_SPAN);
        long rollStart = nextStart - rollSpan;
        if (pos < rollStart) { rowProgress = 0f; return; }
        float t = (float) (pos - rollStart) / (float) rollSpan;
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        if (t <= ROW_HOLD) rowProgress = 0f;
        else rowProgress = (t - ROW_HOLD) / (1f - ROW_HOLD);
    }

    /**
     * Sets up an eased move from the current offset; onDraw advances it each frame, and starting
     * one ends any fling.
     */
    private void startSmoothTo(float targetScroll) {
        flinging = false;
        animFrom = scrollY;
        animTo = targetScroll;
        animStart = SystemClock.uptimeMillis();
        animating = true;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content height is the row count times lineHeight plus top and bottom padding; AT_MOST
        // caps it by the parent's size, UNSPECIFIED uses it as is, and EXACTLY keeps the given
        // size.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int wantHeight;
        if (lines != null && !lines.isEmpty()) {
            lineHeight = textSize * FontManager.lineHeightFactor(textMode);
            wantHeight = (int) (lines.size() * lineHeight + padding * 2);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            if (mode == MeasureSpec.AT_MOST) height = Math.min(wantHeight, height);
            else if (mode == MeasureSpec.UNSPECIFIED) height = wantHeight;
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The order matters: the scroll animation, row progress and fling step all update state
        // before the row positions are computed.
        super.onDraw(canvas);
        if (lines == null || lines.isEmpty()) return;
        if (lineHeight <= 0) lineHeight = textSize * FontManager.lineHeightFactor(textMode);
        applyFonts();

        boolean inScrollMode = userScrolling || flinging || animating;
        // The highlight shadow is switched only when scroll mode changes: off while moving, back
        // on when still.
        if (inScrollMode != shadowOff) {
            shadowOff = inScrollMode;
            highlightPaint.setShadowLayer(
                    inScrollMode ? 0f : 10f, 0f, 0f, 0x4D1DB954);
        }
        float cx = getWidth() / 2f;
        float viewH = getHeight();

        maxScroll = Math.max(0, lines.size() * lineHeight + padding * 2);
        // Extra rubber-band room beyond maxScroll that clampScroll allows.
        overLimit = viewH * 0.18f;

        // Interpolates scrollY along the eased curve, and drops the hardware layer once t reaches
        // 1.
        if (animating) {
            long now = SystemClock.uptimeMillis();
            float t = (float) (now - animStart) / (float) animDuration();
            if (t >= 1f) { t = 1f; animating = false; releaseHwLayer(); }
            float factor = interpolator.getInterpolation(t);
            scrollY = animFrom + (animTo - animFrom) * factor;
            if (animating) postInvalidateOnAnimation();
        }

        // During playback, frames are requested continuously so rows slide smoothly between
        // updateTime calls.
        if (playing && !userScrolling) {
            updateRowProgress();
            postInvalidateOnAnimation();
        }

        if (flinging) stepFling();

        // Example: height 1000, lineHeight 60, currentIndex 5, rowProgress 0.5 and scrollY 0 give
        // startY 380-330 = 50, so row 5 sits at 350 and row 6 at 410.
        float anchorY = viewH * CURRENT_LINE_ANCHOR;
        int safeIdx = currentIndex < 0 ? 0 : currentIndex;
        float effectiveLine = safeIdx + rowProgress;
        float startY = anchorY - effectiveLine * lineHeight + scrollY;

        // Cached widths become invalid when the available width or the base text size changes.
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        if (Math.abs(cachedAvailW - availW) > 0.5f ||
            Math.abs(cachedCacheSize - textSize) > 0.01f) {
            widthCache.clear();
            cachedAvailW = availW;
            cachedCacheSize = textSize;
        }

        // Metrics are taken from normalPaint at the base size, which also resets a size left over
        // from a row.
        if (Math.abs(fmAtSize - textSize) > 0.01f) {
            normalPaint.setTextSize(textSize);
            Paint.FontMetrics fm = normalPaint.getFontMetrics();
            fmAscent = fm.ascent;
            fmDescent = fm.descent;
            fmAtSize = textSize;
        }

        float fadeZone = viewH * 0.14f;
        for (int i = 0; i < lines.size(); i++) {
            float y = startY + i * lineHeight;
            // Rows more than two lines outside the view are skipped.
            if (y < -lineHeight * 2 || y > viewH + lineHeight * 2) continue;

            String text = lines.get(i).text;
            if (text == null || text.isEmpty()) continue;

            boolean isCurrent = i == currentIndex;

            // Rows within one line of the effective position grow by up to 12%: a distance of 0.25
            // gives 1.09 times textSize.
            float effDist = Math.abs(i - effectiveLine);
            float distForScale = effDist >= 1f ? 0f : (1f - effDist);

            // Rows within 14% of the top or bottom edge fade by smoothstep; a row halfway into the
            // fade zone gets 0.5.
            float edgeSS = 1f;
            if (fadeZone > 1f) {
                float f;
                if (y < fadeZone) f = y / fadeZone;
                else if (y > viewH - fadeZone) f = (viewH - y) / fadeZone;
                else f = 1f;
                if (f < 0f) f = 0f; else if (f > 1f) f = 1f;
                edgeSS = f * f * (3f - 2f * f);
            }

            float rowSize = textSize * (1f + 0.12f * distForScale);
            Paint p = isCurrent ? highlightPaint : normalPaint;

            // Rows wider than the available width shrink in proportion, down to 62% of textSize:
            // width 400 at size 40 with 300 available gives size 30.
            if (availW > 20f) {
                Float cachedW = widthCache.get(i);
                float tw;
                if (cachedW != null) {
                    tw = cachedW * (rowSize / textSize);
                } else {
                    p.setTextSize(rowSize);
                    tw = p.measureText(text);
                    widthCache.put(i, tw * (textSize / rowSize));
                }
                if (tw > availW) {
                    float scaled = rowSize * availW / tw;
                    float minSize = textSize * 0.62f;
                    rowSize = scaled < minSize ? minSize : scaled;
                }
            }
            if (Math.abs(p.getTextSize() - rowSize) > 0.01f) p.setTextSize(rowSize);

            // Centers the row's glyph box vertically inside its line slot; ascent is negative, so
            // subtracting it moves down to the baseline.
            float rs = rowSize / fmAtSize;
            float rowAscent = fmAscent * rs;
            float rowDescent = fmDescent * rs;
            float baseline = y + (lineHeight - (rowDescent - rowAscent)) / 2f - rowAscent;

            if (isCurrent) {
                // The alpha change is undone after drawing so the shared paint does not carry one
                // row's fade into the next.
                int alpha = (int) (255 * edgeSS);
                if (alpha > 0) {
                    highlightPaint.setAlpha(alpha);
                    canvas.drawText(text, cx, baseline, highlightPaint);
                    highlightPaint.setAlpha(255);
                }
            } else {
                // Each line of distance removes 45 from the alpha, up to 150: a distance of 2
                // gives 165, and 140 while dragging.
                int base = 255 - (int) Math.min(150f, effDist * 45f);
                if (base < 55) base = 55;
                if (userScrolling) base = (int) (base * 0.85f);
                int alpha = (int) (base * edgeSS);
                if (alpha > 0) {
                    normalPaint.setAlpha(alpha);
                    canvas.drawText(text, cx, baseline, normalPaint);
                    normalPaint.setAlpha(255);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no lyrics the view does not take the gesture, so touches pass to the parent.
        if (lines == null || lines.isEmpty()) return false;

        switch (event.getAction()) {
            // A new touch stops any animation or fling, cancels the pending return, stops the
            // parent from intercepting and turns on a hardware layer for the drag.
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = event.getY();
                lastTouchTime = SystemClock.uptimeMillis();
                userScrolling = true;
                animating = false;
                flinging = false;
                cancelAutoBack();

                if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                else velocityTracker.clear();
                velocityTracker.addMovement(event);

                getParent().requestDisallowInterceptTouchEvent(true);
                setLayerType(LAYER_TYPE_HARDWARE, null);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Adds the batched historical samples, so dy is the full movement since the last
                // event.
                float curY = lastTouchY;
                int hist = event.getHistorySize();
                float dy = 0f;
                for (int i = 0; i < hist; i++) {
                    float hy = event.getHistoricalY(i);
                    dy += hy - curY;
                    curY = hy;
                }
                dy += event.getY() - curY;
                lastTouchY = event.getY();
                if (velocityTracker != null) velocityTracker.addMovement(event);

                // Movement is scaled by 60 over the target fps, held within 0.5..1.5: 120 fps
                // gives 0.5 and 30 fps gives 1.5.
                float fs = 60f / com.melvitro.music.util.FrameRate.getTargetFps();
                float sy = Math.max(0.5f, Math.min(1.5f, fs));
                scrollY += dy * sy;

                // Past maxScroll, the excess is reduced to 35% on each move event, then capped by
                // clampScroll.
                if (scrollY > maxScroll) scrollY = maxScroll + (scrollY - maxScroll) * 0.35f;
                else if (scrollY < -maxScroll) scrollY = -maxScroll + (scrollY + maxScroll) * 0.35f;

                clampScroll();
                postInvalidateOnAnimation();
                return true;
            }
            // On release, an offset past the bound springs back, a fast release flings, and
            // otherwise the layer is dropped; in every case the return to follow is scheduled.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                lastTouchTime = SystemClock.uptimeMillis();
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float vy = velocityTracker.getYVelocity();
                    float absY = Math.abs(scrollY);
                    if (absY > maxScroll) {
                        float target = scrollY > 0 ? maxScroll : -maxScroll;
                        startSmoothTo(target);
                    } else if (Math.abs(vy) > MIN_FLING_SPEED) {
                        startFling(vy);
                    } else {
                        setLayerType(LAYER_TYPE_NONE, null);
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                scheduleAutoBack();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void clampScroll() {
        float bound = maxScroll + overLimit;
        if (scrollY > bound) scrollY = bound;
        if (scrollY < -bound) scrollY = -bound;
    }

    /**
     * flingLastTime of 0 makes the first stepFling use dt 0 and only set the time.
     */
    private void startFling(float velocityY) {
        flingVelocity = velocityY;
        flingLastTime = 0L;
        flinging = true;
        animating = false;
        userScrolling = true;
        postInvalidateOnAnimation();
    }

    /**
     * Each frame moves by velocity times dt, with dt capped at 50 ms, and decays the velocity by
     * exp(-3.4 dt), about 3% left after one second; the fling ends below 25 px/s or on reaching
     * the clamp.
     */
    private boolean stepFling() {
        long now = SystemClock.uptimeMillis();
        if (flingLastTime == 0L) flingLastTime = now;
        float dt = Math.min(0.05f, (now - flingLastTime) / 1000f);
        flingLastTime = now;

        scrollY += flingVelocity * dt;
        flingVelocity *= (float) Math.exp(-3.4f * dt);

        float raw = scrollY;
        clampScroll();
        if (scrollY != raw) {
            flinging = false;
            float bounded = scrollY > maxScroll ? maxScroll : (scrollY < -maxScroll ? -maxScroll : scrollY);
            if (bounded != scrollY) startSmoothTo(bounded);
        }
        if (Math.abs(flingVelocity) < 25f) flinging = false;

        if (flinging) postInvalidateOnAnimation();
        else setLayerType(LAYER_TYPE_NONE, null);
        return true;
    }

    /**
     * Ends user control at once and animates back to the follow position, or redraws if already
     * there.
     */
    public void endUserScroll() {
        cancelAutoBack();
        userScrolling = false;
        animating = false;
        flinging = false;
        if (scrollY != 0) {
            startSmoothTo(0f);
        } else {
            releaseHwLayer();
            invalidate();
        }
    }

    /**
     * Replaces any pending task; when it runs it clears userScrolling and animates scrollY to 0.
     */
    private void scheduleAutoBack() {
        cancelAutoBack();
        autoBackTask = new Runnable() {
            @Override public void run() {
                userScrolling = false;
                startSmoothTo(0f);
            }
        };
        mainHandler.postDelayed(autoBackTask, AUTO_BACK_DELAY);
    }

    private void cancelAutoBack() {
        if (autoBackTask != null) {
            mainHandler.removeCallbacks(autoBackTask);
            autoBackTask = null;
        }
    }

    /**
     * Removes the pending return so it cannot run after the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelAutoBack();
        super.onDetachedFromWindow();
    }

    private Runnable autoBackTask;

    /**
     * Takes two colors, one for other lines and one for the current line, and redraws.
     */
    public void setTextColor(int normal, int highlight) {
        normalPaint.setColor(normal);
        highlightPaint.setColor(highlight);
        invalidate();
    }
}
