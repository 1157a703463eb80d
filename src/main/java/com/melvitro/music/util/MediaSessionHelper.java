package com.melvitro.music.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

/** Bridge to android.media.session.MediaSession that survives on all API levels.
 *  Use SDK_INT >= LOLLIPOP to decide whether to construct an instance. */
public class MediaSessionHelper {
    public interface Callback {
        void onPlay();
        void onPause();
        void onStop();
        void onSkipNext();
        void onSkipPrev();
        void onSeekTo(long pos);
    }

    public static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private MediaSession session;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaSessionHelper(Context ctx, String tag, final Callback callback) {
        if (!supported()) {
            return;
        }

        try {
            session = new MediaSession(ctx, tag);
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            session.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    if (callback != null) {
                        callback.onPlay();
                    }
                }

                @Override
                public void onPause() {
                    if (callback != null) {
                        callback.onPause();
                    }
                }

                @Override
                public void onSkipToNext() {
                    if (callback != null) {
                        callback.onSkipNext();
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    if (callback != null) {
                        callback.onSkipPrev();
                    }
                }

                @Override
                public void onStop() {
                    if (callback != null) {
                        callback.onStop();
                    }
                }

                @Override
                public void onSeekTo(long pos) {
                    if (callback != null) {
                        callback.onSeekTo(pos);
                    }
                }
            });
            session.setActive(true);

        } catch (Throwable e) {
            session = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setActive(boolean active) {
        if (session == null) {
            return;
        }

        try {
            session.setActive(active);
        } catch (Throwable e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void release() {
        if (session == null) {
            return;
        }

        try {
            session.setActive(false);
            session.release();
        } catch (Throwable e) {
        }
        session = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Object token() {
        if (session == null) {
            return null;
        }

        try {
            return session.getSessionToken();
        } catch (Throwable e) {
            return null;
        }
    }

    public boolean valid() {
        return session != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateMetadata(String title, String artist, String album, long durationMs,
                               Bitmap art) {
        if (session == null) {
            return;
        }

        try {
            MediaMetadata.Builder b = new MediaMetadata.Builder();

            if (title != null) {
                b.putString(MediaMetadata.METADATA_KEY_TITLE, title);
            }
            if (artist != null) {
                b.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
            }
            if (album != null) {
                b.putString(MediaMetadata.METADATA_KEY_ALBUM, album);
            }

            b.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);

            if (art != null && !art.isRecycled()) {
                b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
            }
            session.setMetadata(b.build());

        } catch (Throwable e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateState(int state, long positionMs) {
        if (session == null) {
            return;
        }

        try {
            final PlaybackState.Builder b = new PlaybackState.Builder();
            b.setActions(PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SEEK_TO);
            b.setState(state, positionMs, 1.0f);
            session.setPlaybackState(b.build());

        } catch (Throwable e) {
        }
    }

    // Helpers that take the instance as a plain Object
    public static void setActive(Object h, boolean active) {
        if (h instanceof MediaSessionHelper) {
            ((MediaSessionHelper) h).setActive(active);
        }
    }

    public static void release(Object h) {
        if (h instanceof MediaSessionHelper) {
            ((MediaSessionHelper) h).release();
        }
    }

    public static void updateMeta(Object h, String title, String artist, String album,
                                  long durationMs, Bitmap art) {
        if (h instanceof MediaSessionHelper) {
            ((MediaSessionHelper) h).updateMetadata(title, artist, album, durationMs, art);
        }
    }

    public static void updateState(Object h, int state, long posMs) {
        if (h instanceof MediaSessionHelper) {
            ((MediaSessionHelper) h).updateState(state, posMs);
        }
    }

    public static Object token(Object h) {
        if (h instanceof MediaSessionHelper) {
            return ((MediaSessionHelper) h).token();
        }
        return null;
    }
}
