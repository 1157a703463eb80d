/*
 * Draws a cartoon robot entirely from Canvas shapes and animates it through a few shared fields.
 * startEntry drives prog from 0 to 1, and onDraw turns that into a jump in, a walk back to the
 * centre and a squash bounce. startIdle keeps increasing idle and waveCycles, which drawBody reads
 * for the breathing lights, the talking mouth, the wave and the sparkles. Animator updates only
 * change fields and call invalidate, so onDraw recomputes all geometry on every frame. startPoint
 * reads dir on every frame, so the direction should be set or randomized before startEntry;
 * stopAll or detaching the view cancels both animators.
 */
package com.melvitro.music.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 纯代码绘制的 Q 版机器人 —— 程序化动画，零位图资源。
 * <p>
 * 组成：双腿双脚 + 左右胳膊(+手) + 渐变身体(胸屏三颗指示灯) + 脖子 + 渐变头部(两侧耳朵)
 * + 深色面板(双眼、嘴) + 天线(顶端发光珠)。
 * <p>
 * 动画：进场(从随机方向跃入落点，再走回中心并回弹) / 说话时嘴部开合 / 待机指示灯呼吸+挥手 / 周期眨眼。
 * 画布坐标：(0,0) = 脚底中心，+y 向下；身体与头部位于上方（负 y）。
 */
public class RobotView extends View {

    /**
     * Values for dir; startPoint treats any other value as DIR_LEFT.
     */
    public static final int DIR_LEFT = 0;
    public static final int DIR_RIGHT = 1;
    public static final int DIR_TOP = 2;
    public static final int DIR_TOP_LEFT = 3;
    public static final int DIR_TOP_RIGHT = 4;

    // ---- 配色 ----
    private static final int HEAD_TOP = 0xFFF4F7F9;
    private static final int HEAD_BOT = 0xFFAEBAC4;
    private static final int FACE_BG = 0xFF0D1114;   // 面板底色
    private static final int EYE_COL = 0xFFB6FFDC;   // 眼睛颜色
    private static final int BODY_TOP = 0xFF35E88F;  // 身体渐变上端 / 手
    private static final int BODY_BOT = 0xFF0F7E42;  // 身体渐变下端 / 胳膊
    private static final int DARK = 0xFF08201A;       // 腿脚颜色
    private static final int GLOW = 0xFF1DB954;       // 辉光 / 指示灯颜色

    /**
     * One paint is shared by every shape, so each drawing step sets the shader, style, colour and
     * shadow it needs, and later steps inherit whatever earlier ones leave set.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A reusable rectangle for ovals and rounded rects, so drawing allocates no RectF per shape.
     */
    private final RectF tmp = new RectF();

    /** 进场方向（随机决定跃入方向） */
    private int dir = DIR_LEFT;
    /** 进场归一化进度 0..1 */
    private float prog = 1f;
    /** 待机动画相位 */
    private float idle = 0f;
    /**
     * True only between startIdle and cancelIdle; drawBody uses it to choose the light, antenna
     * bead and right-arm behaviour and to show the sparkles.
     */
    private boolean idleOn = false;
    /** 挥手进度计数，达到 3 后停止挥手 */
    private float waveCycles = 0f;
    /** 说话口型开关 */
    private boolean speaking = false;

    /**
     * At most one of each runs, because starting either one cancels its predecessor first.
     */
    private ValueAnimator entryAnim, idleAnim;

    public RobotView(Context c) { super(c); }
    public RobotView(Context c, AttributeSet a) { super(c, a); }
    public RobotView(Context c, AttributeSet a, int s) { super(c, a, s); }

    /* ------------------------------------------------------------------ */
    /* 对外 API                                                            */
    /* ------------------------------------------------------------------ */

    public void setEntryDir(int d) {
        dir = d;
    }

    public int randomDir() {
        // Math.random is below 1, so the product lies in 0 up to just under 5, and truncation
        // yields 0..4 with equal chance.
        int d = (int) (Math.random() * 5);
        if (d > 4) d = 4;
        dir = d;
        return d;
    }

    public void setSpeaking(boolean s) {
        speaking = s;
    }

    /**
     * Cancelling first marks the previous entry's listener as fired, so an interrupted entry never
     * calls its onDone; prog is reset to 0 so the first frame shows the start point.
     */
    public void startEntry(long durationMs, final Runnable onDone) {
        cancelEntry();
        prog = 0f;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(durationMs);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                Float v = (Float) animation.getAnimatedValue();
                // A null animated value is treated as finished, which places the robot at rest.
                prog = v == null ? 1f : v;
                invalidate();
            }
        });
        if (onDone != null) {
            a.addListener(new AnimatorListenerAdapter() {
                // Android calls onAnimationEnd after onAnimationCancel too, so this flag makes
                // onDone run once and only when the animation completes naturally.
                private boolean fired = false;
                @Override public void onAnimationEnd(Animator animation) {
                    if (fired) return;
                    fired = true;
                    onDone.run();
                }
                @Override public void onAnimationCancel(Animator animation) {
                    fired = true; // 取消则不触发回调
                }
            });
        }
        entryAnim = a;
        a.start();
    }

    public void startIdle() {
        cancelIdle();
        idleOn = true;
        waveCycles = 0f;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        // The 60 ms repeating cycle only serves as a frame ticker; the animated value is used for
        // nothing but the null check.
        a.setDuration(60);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                Float v = (Float) animation.getAnimatedValue();
                if (v == null) return;
                // The phase grows by a fixed step per update rather than by elapsed time. At 0.016
                // per update, the wave ends after about 188 updates (3 / 0.016 = 187.5).
                idle += 0.06f;
                // 计数达到 3 后停止挥手，转为轻微摆动
                if (waveCycles < 3f) waveCycles += 0.016f;
                invalidate();
            }
        });
        idleAnim = a;
        a.start();
    }

    private void cancelEntry() {
        if (entryAnim != null) {
            try {
                entryAnim.cancel();
            } catch (Exception ignored) {
            }
            entryAnim = null;
        }
    }

    private void cancelIdle() {
        // Cleared before cancelling, so the next draw already shows the non-idle pose.
        idleOn = false;
        if (idleAnim != null) {
            try {
                idleAnim.cancel();
            } catch (Exception ignored) {
            }
            idleAnim = null;
        }
    }

    public void stopAll() {
        cancelEntry();
        cancelIdle();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops both animators so that their listeners stop invalidating a view that is no longer
        // attached.
        stopAll();
        super.onDetachedFromWindow();
    }

    /* ------------------------------------------------------------------ */
    /* 绘制                                                                */
    /* ------------------------------------------------------------------ */

    /** 跃入时的起点（画布坐标）。上方方向从 -y 落下。 */
    private void startPoint(int W, int H, float s, float[] out) {
        // Start points lie off screen by 90*s horizontally, or 120*s above for DIR_TOP; for
        // example, with W=720 and s=2, DIR_RIGHT starts at x=900, y=0.72*H.
        float off = 90 * s;
        switch (dir) {
            case DIR_LEFT:
                out[0] = -off;
                out[1] = H * 0.72f;
                break;
            case DIR_RIGHT:
                out[0] = W + off;
                out[1] = H * 0.72f;
                break;
            case DIR_TOP:
                out[0] = W / 2f;
                out[1] = -120 * s;
                break;
            case DIR_TOP_LEFT:
                out[0] = -off;
                out[1] = H * 0.16f;
                break;
            case DIR_TOP_RIGHT:
                out[0] = W + off;
                out[1] = H * 0.16f;
                break;
            default:
                out[0] = -off;
                out[1] = H * 0.72f;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int W = getWidth();
        int H = getHeight();
        if (W <= 0 || H <= 0) return;
        // The figure is laid out in a 360-unit square. A 720x1080 view gives s=2, and very small
        // views are held at 0.35 so the shapes don't collapse.
        float s = Math.min(W, H) / 360f;
        if (s < 0.35f) s = 0.35f;

        // ---- 中心位置 / 缩放 / 步行相位 / 摆臂角度 ----
        float[] sp = new float[2];
        startPoint(W, H, s, sp);
        float restX = W / 2f;
        float restY = H * 0.74f;
        // -1 when the start point is left of centre, +1 otherwise, including DIR_TOP, where sp[0]
        // equals restX.
        float fromX = sp[0] < restX ? -1f : 1f;
        // 落点偏向起点一侧，随后走回中心
        float targetX = restX + fromX * 52f * s;

        float cx, cy, sc, sy, swing, walk, arc, lift;
        // Entry timeline: 0..0.42 is the jump, 0.42..0.86 the walk and 0.86..1 the bounce. prog
        // stays 1 when no entry runs, which gives the rest pose.
        if (prog <= 0.42f) {
            // 跃入：从起点落向落点；左右方向带弧顶，上方方向直线落下，同时伸缩
            float u = prog / 0.42f;
            if (u < 0) u = 0;
            if (u > 1) u = 1;
            cx = sp[0] + (targetX - sp[0]) * u;
            cy = sp[1] + (restY - sp[1]) * u;
            // Side jumps rise by up to 150*s at u=0.5 through the sine hump, while top jumps fall
            // straight down. At mid-jump the figure is 7% narrower and 10% taller.
            arc = (dir == DIR_TOP || dir == DIR_TOP_LEFT || dir == DIR_TOP_RIGHT ? 0 : (150f * s))
                    * (float) Math.sin(u * Math.PI);
            cy -= arc;
            swing = 0f;
            walk = 0f;
            sc = 1f - 0.07f * (float) Math.sin(u * Math.PI);
            sy = 1f + 0.10f * (float) Math.sin(u * Math.PI);
        } else if (prog <= 0.86f) {
            // 从落点走回中心：腿交替摆动、胳膊摆动、身体上下颠动
            float u = (prog - 0.42f) / (0.86f - 0.42f);
            if (u < 0) u = 0;
            if (u > 1) u = 1;
            cx = targetX + (restX - targetX) * u;
            // Four full sine cycles over the walk (u*8π), so the legs swing and the body bobs up
            // to 3.5*s four times; at u=1, walk is 8π and swing returns to 0.
            walk = u * 4f * (float) Math.PI * 2f;
            swing = 18f * (float) Math.sin(walk);
            cy = (float) (restY - Math.abs(Math.sin(walk)) * 3.5 * s);
            sc = 1f; sy = 1f;
            arc = 0f;
        } else {
            // 原地回弹一下
            float u = (prog - 0.86f) / (1f - 0.86f);
            if (u < 0) u = 0;
            if (u > 1) u = 1;
            // sin(uπ)(1-u) is 0 at both ends and peaks at about 0.58 near u=0.35, giving sc of
            // about 1.04 and sy of about 0.94: a wide, flattened landing.
            float bounce = (float) Math.sin(u * Math.PI) * (1f - u);
            cx = restX;
            cy = restY;
            sc = 1f + 0.07f * bounce;
            sy = 1f - 0.10f * bounce;
            swing = 0f;
            walk = 0f;
            arc = 0f;
        }

        // 地面椭圆阴影：跃得越高越小越淡
        lift = arc / (160f * s);
        if (lift < 0) lift = 0;
        if (lift > 1) lift = 1;
        float shadowW = (46f - 14f * lift) * s;
        float shadowA = 0.34f * (1f - 0.75f * lift);
        paint.setShader(null);
        // An alpha-only colour, i.e. translucent black; at rest the alpha is 86 of 255.
        paint.setColor((int) (shadowA * 255) << 24);
        tmp.set(cx - shadowW, cy - 5f * s, cx + shadowW, cy + 9f * s);
        c.drawOval(tmp, paint);

        // ---- 本体 ----
        c.save();
        c.translate(cx, cy);
        c.scale(sc, sy);
        drawBody(c, s, walk, swing, cx);
        c.restore();
    }

    /* ------------------------------------------------------------------ */
    /* 分层绘制                                                            */
    /* ------------------------------------------------------------------ */

    /**
     * 以脚底中心为原点绘制机器人。结构（按绘制顺序）：
     * 双腿 → 双脚 → 左臂 → 身体 → 胸屏指示灯 → 脖子 → 头部 → 耳朵 → 面板+眼睛+嘴 → 天线 → 右臂。
     *
     * @param walk  步行相位，决定腿脚的左右摆幅
     * @param swing 进场行走时的摆臂角度
     * @param cx    本体中心的 X 坐标（未使用）
     */
    private void drawBody(Canvas c, float s, float walk, float swing, float cx) {
        // 腿脚摆幅随步行相位变化
        float legSw = (float) Math.sin(walk) * 11f * s;

        // ============ 双腿 ============
        paint.setShader(null);
        paint.setColor(DARK);
        paint.setStyle(Paint.Style.FILL);
        float legR = 7f * s;
        // The legs shift in opposite directions by legSw, up to 11*s, for a scissor step; legSw is
        // 0 outside the walk.
        roundRect(c, -30f * s - legSw, -52f * s, -16f * s - legSw, -2f * s, legR, paint);
        roundRect(c, 16f * s + legSw, -52f * s, 30f * s + legSw, -2f * s, legR, paint);

        // ============ 双脚 ============
        roundRect(c, -36f * s - legSw, -12f * s, -12f * s - legSw, 0f, 5f * s, paint);
        roundRect(c, 12f * s + legSw, -12f * s, 36f * s + legSw, 0f, 5f * s, paint);

        // ============ 左臂：随行走摆动 ============
        paint.setColor(BODY_BOT);
        float lShX = -44f * s, shY = -122f * s;
        // Angles are in degrees with +y pointing down, so 100° points down and slightly outward
        // from the shoulder. The right arm uses 80 - swing, which mirrors it so that the arms
        // swing in opposite directions.
        double aL = swing + 100f;
        float lx2 = lShX + (float) Math.cos(Math.toRadians(aL)) * 30f * s;
        float ly2 = shY + (float) Math.sin(Math.toRadians(aL)) * 30f * s;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(11f * s);
        paint.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(lShX, shY, lx2, ly2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BODY_TOP);
        c.drawCircle(lx2, ly2, legR, paint);

        // ============ 身体（渐变 + 高光描边）============
        paint.setShader(new LinearGradient(0, -150f * s, 0, -36f * s,
                BODY_TOP, BODY_BOT, Shader.TileMode.CLAMP));
        roundRect(c, -42f * s, -152f * s, 42f * s, -36f * s, 20f * s, paint);
        // The shader is cleared before the outline so the stroke uses the flat translucent white.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * s);
        paint.setColor(0x55FFFFFF);
        roundRect(c, -42f * s, -152f * s, 42f * s, -36f * s, 20f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        // 胸前小屏
        paint.setColor(0xFF0B2A1E);
        roundRect(c, -24f * s, -132f * s, 24f * s, -100f * s, 9f * s, paint);
        // 屏内三颗指示灯（待机时呼吸闪烁）
        for (int k = 0; k < 3; k++) {
            // Each light is offset by 1.1 rad, so the three pulse in a ripple; alpha ranges from
            // 0.45 to 1.0 while idle and is fixed at 0.6 otherwise.
            float p = 0.5f + 0.5f * (float) Math.sin(idle * 2f + k * 1.1f);
            float a = 0.45f + 0.55f * p;
            paint.setColor(withAlpha(GLOW, idleOn ? a : 0.6f));
            c.drawCircle((-12f + k * 12f) * s, -116f * s, 3.4f * s, paint);
        }
        // 脖子
        paint.setColor(0xFF8C9AA6);
        roundRect(c, -10f * s, -164f * s, 10f * s, -148f * s, 4f * s, paint);

        // ============ 头部（渐变 + 高光描边）============
        paint.setShader(new LinearGradient(0, -226f * s, 0, -160f * s, HEAD_TOP, HEAD_BOT, Shader.TileMode.CLAMP));
        roundRect(c, -46f * s, -226f * s, 46f * s, -156f * s, 22f * s, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * s);
        paint.setColor(0x66FFFFFF);
        roundRect(c, -46f * s, -226f * s, 46f * s, -156f * s, 22f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        // 耳朵
        paint.setColor(0xFF9DAAB5);
        roundRect(c, -54f * s, -200f * s, -44f * s, -174f * s, 5f * s, paint);
        roundRect(c, 44f * s, -200f * s, 54f * s, -174f * s, 5f * s, paint);

        // ============ 面板 + 双眼（带辉光）============
        paint.setColor(FACE_BG);
        roundRect(c, -34f * s, -214f * s, 34f * s, -166f * s, 16f * s, paint);
        // blink is 1 except during the last 100 ms of each 2.6 s period.
        float blink = blinkScale();
        float eyeY = -194f * s;
        float eyeRx = 7.2f * s;
        // The glow comes from a shadow layer, which must be cleared afterwards or every later
        // shape would glow too.
        paint.setShadowLayer(10f * s, 0, 0f, GLOW);
        paint.setColor(EYE_COL);
        c.drawCircle(-14f * s, eyeY, eyeRx, paint);
        c.drawCircle(14f * s, eyeY, eyeRx, paint);
        paint.setShadowLayer(0, 0, 0f, 0);
        // While blinking, the round eyes are covered with face-coloured boxes and redrawn as ovals
        // with half-height eyeRx*blink, which is 0 at the middle of the blink.
        if (blink < 0.95f) {
            paint.setColor(FACE_BG);
            tmp.set(-23f * s, eyeY - eyeRx, -5f * s, eyeY + eyeRx);
            c.drawRect(tmp, paint);
            tmp.set(5f * s, eyeY - eyeRx, 23f * s, eyeY + eyeRx);
            c.drawRect(tmp, paint);
            paint.setColor(EYE_COL);
            float h = eyeRx * blink;
            tmp.set(-22f * s, eyeY - h, -6f * s, eyeY + h);
            c.drawOval(tmp, paint);
            tmp.set(6f * s, eyeY - h, 22f * s, eyeY + h);
            c.drawOval(tmp, paint);
        }
        // 嘴：说话时开合 / 否则为微笑弧线
        paint.setColor(0xFF8FF3C8);
        if (speaking) {
            // The mouth half-height swings between 1.2*s and 6.7*s; it is driven by idle, so it
            // moves only while the idle animator runs.
            float mh = Math.abs((float) Math.sin(idle * 8f)) * 5.5f * s + 1.2f * s;
            tmp.set(-10f * s, -178f * s - mh, 10f * s, -178f * s + mh);
            c.drawOval(tmp, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.6f * s);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path arc = new Path();
            arc.moveTo(-10f * s, -180f * s);
            arc.quadTo(0f, -173f * s, 10f * s, -180f * s);
            c.drawPath(arc, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // ============ 天线 ============
        paint.setColor(0xFF8C9AA6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.2f * s);
        c.drawLine(0, -226f * s, 0, -252f * s, paint);
        paint.setStyle(Paint.Style.FILL);
        // 天线顶端发光珠
        float dim = 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(idle * 3f));
        paint.setShadowLayer(14f * s, 0, 0f, GLOW);
        paint.setColor(withAlpha(GLOW, idleOn ? dim : 0.8f));
        c.drawCircle(0, -256f * s, 5.5f * s, paint);
        paint.setShadowLayer(0, 0, 0f, 0);

        // ============ 右臂 ============
        // 待机时先挥手，之后轻微摆动；非待机时随行走摆动
        double aR;
        // Angles near -100° raise the arm. The wave swings ±22° around -105°, at three times the
        // lights' rate, until waveCycles reaches 3; after that the arm sways ±5°.
        if (idleOn && waveCycles < 3f) {
            aR = -105f + 22f * (float) Math.sin(idle * 6f);
        } else if (idleOn) {
            aR = -100f + 5f * (float) Math.sin(idle * 1.6f);
        } else {
            aR = 80f - swing;
        }
        // The right arm is drawn last so it sits in front of the body and head.
        float rShX = 44f * s;
        float rx2 = rShX + (float) Math.cos(Math.toRadians(aR)) * 32f * s;
        float ry2 = shY + (float) Math.sin(Math.toRadians(aR)) * 32f * s;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(11f * s);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(BODY_BOT);
        c.drawLine(rShX, shY, rx2, ry2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BODY_TOP);
        c.drawCircle(rx2, ry2, 7f * s, paint);

        // ============ 挥手时的闪光点 ============
        if (idleOn && waveCycles < 3f) {
            for (int k = 0; k < 2; k++) {
                // pa ranges from 0 to 0.7, and the two sparkles are almost half a cycle apart (3.1
                // rad), so they alternate; the guard skips a fully transparent one.
                float pa = 0.35f + 0.35f * (float) Math.sin(idle * 4f + k * 3.1f);
                if (pa <= 0f) continue;
                paint.setColor(withAlpha(0xFFFFFFFF, pa));
                c.drawCircle(rx2 + (14f + k * 12f) * s, ry2 - (10f + k * 14f) * s, (2.4f - k * 0.6f) * s, paint);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* 工具                                                                */
    /* ------------------------------------------------------------------ */

    /** 周期眨眼：每 2.6s 眨一下，持续约 100ms */
    private float blinkScale() {
        // Timing comes from the clock, independently of the animators, so a blink appears only if
        // a frame is drawn during the 100 ms window.
        long t = SystemClock.elapsedRealtime() % 2600L;
        if (t > 2500L) {
            // For example, t=2550 gives p=0.5 and a fully closed eye (0), while t=2525 gives 0.5.
            float p = (t - 2500L) / 100f; // 0..1
            return Math.abs(p - 0.5f) * 2f; // V 形：1→0→1
        }
        return 1f;
    }

    /**
     * Overwrites the shared tmp rectangle, so callers must not rely on tmp across this call.
     */
    private void roundRect(Canvas c, float l, float t, float r, float b, float rad, Paint p) {
        tmp.set(l, t, r, b);
        c.drawRoundRect(tmp, rad, rad, p);
    }

    private static int withAlpha(int color, float a) {
        // The factor is clamped to 0..255 and replaces the colour's own alpha; for example, 0.6
        // gives 153.
        int al = (int) (a * 255);
        if (al < 0) al = 0;
        if (al > 255) al = 255;
        return (al << 24) | (color & 0x00FFFFFF);
    }
}
