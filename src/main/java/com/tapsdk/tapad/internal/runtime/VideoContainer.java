/*
 * Hosts one video view, either a VideoTextureView or a VideoSurfaceView chosen once at
 * construction, and ties that view's surface lifecycle and the container's window attach, detach
 * and visibility events to a playback session reached through the listener. Before touching the
 * player, each handler checks that the container is not released, that a listener is set, and that
 * PlayerController still considers the session current for this generation. Losing the surface or
 * detaching pauses a playing session and marks it auto-paused. Attaching or becoming visible asks
 * the controller to refresh when playback should run but has not started.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class VideoContainer extends FrameLayout {

    /**
     * A marker type with no methods; every handler here casts it to SessionBinding, so any other
     * implementation would fail the cast.
     */
    public interface SurfaceListener {
    }

    /**
     * Fixed at construction; resetVideoView does nothing in texture mode.
     */
    public final boolean useTextureView;
    public View videoView;
    /**
     * Target video size that adjustVideoLayout copies into the child view; a fixed buffer size and
     * gravity are applied only when both values are positive.
     */
    public int videoWidth, videoHeight;
    /**
     * Once true, no view is created and every lifecycle handler returns early.
     */
    public boolean released;
    /**
     * Set when a reset is requested while detached, so that onAttachedToWindow can post the reset
     * later.
     */
    public boolean pendingAttach;
    // Bumped whenever the video view is recreated; callbacks from older views are ignored.
    public int generation = 1;
    public SurfaceHolder.Callback surfaceCallback;
    public SurfaceListener surfaceListener;

    public VideoContainer(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        setClipChildren(false);
        setClipToPadding(false);
        createVideoView();
    }

    public final void createVideoView() {
        // Repeated calls while a view exists do nothing, so this method never adds a second video
        // child.
        if (released || videoView != null) return;

        // Captured per view: if 1 is captured here and resetVideoView later bumps generation to 2,
        // this view's callbacks see 1 != 2 and return without touching the player.
        int createdGeneration = generation;

        if (useTextureView) {
            VideoTextureView v = new VideoTextureView(getContext());
            v.setSurfaceReadyCallback(new VideoTextureView.SurfaceReadyCallback() {
                @Override
                public void onSurfaceReady() {
                }

            });
            videoView = v;
        } else {
            VideoSurfaceView v = new VideoSurfaceView(getContext());
            videoView = v;

            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The listener is read once into a local so the same object is checked and
                    // then used.
                    final SurfaceListener l = surfaceListener;
                    if (l == null || released || createdGeneration != generation) return;
                    SessionBinding b = (SessionBinding) l;
                    if (PlayerController.isCurrent(b.session, createdGeneration)) {
                        // The new surface is attached to the player before the controller is told
                        // it is ready.
                        b.session.player.setDisplay(holder);
                        PlayerController.onSurfaceReady(b.slot, b.session, b.controller);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    final SurfaceListener l = surfaceListener;
                    if (l == null || released || createdGeneration != generation) return;
                    SessionBinding b = (SessionBinding) l;
                    if (PlayerController.isCurrent(b.session, createdGeneration)) {
                        PlayerController.Session session = b.session;
                        // Only a started or playing session is changed; started is cleared and
                        // pause errors are swallowed so the flags are still updated.
                        if (session.started || session.playing) {
                            session.started = false;
                            if (session.playing) {
                                try {
                                    session.player.pause();
                                } catch (Exception ignored) {
                                }
                                session.autoPaused = true;
                                session.playing = false;
                                PlayerController.onPaused(session);
                            }
                        }
                        // Runs for any current session, even an idle one, so the controller can
                        // re-evaluate its state.
                        b.controller.refresh(session, b.slot, createdGeneration);
                    }
                }
            };
            // The callback is kept in a field so resetVideoView can detach it from the old holder.
            v.getHolder().addCallback(surfaceCallback);
        }

        videoView.setClickable(false);
        // The view is not added yet, so if it has no FrameLayout params, its gravity comes from
        // the params passed to addView below.
        adjustVideoLayout(videoView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        addView(videoView, lp);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    public int getGeneration() {
        return generation;
    }

    // Recreates the surface-backed video view; deferred until the container is attached.
    public final void resetVideoView() {
        // A request made while detached is remembered rather than dropped.
        if (released || useTextureView) return;
        if (!isAttachedToWindow()) {
            pendingAttach = true;
            return;
        }

        pendingAttach = false;

        if (videoView != null) {
            View oldView = videoView;
            // The callback is removed before removeView so that the old surface's destruction does
            // not run the pause logic against the session.
            if (oldView instanceof VideoSurfaceView && surfaceCallback != null) {
                ((VideoSurfaceView) oldView).getHolder().removeCallback(surfaceCallback);
            } else if (oldView instanceof VideoTextureView) {
                VideoTextureView tv = (VideoTextureView) oldView;
                tv.setSurfaceReadyCallback(null);
                tv.setSurfaceTextureListener(null);
                tv.release();
            }
            surfaceCallback = null;
            removeView(oldView);
            videoView = null;
        }

        // The generation is incremented before createVideoView so that the new callback captures
        // the new value.
        generation++;
        createVideoView();
    }

    public final void adjustVideoLayout(View v) {
        if (v instanceof VideoSurfaceView) {
            VideoSurfaceView sv = (VideoSurfaceView) v;
            // Layout work happens only when the size actually changed; a zero size still updates
            // the stored values and requests layout.
            if (sv.videoWidth != videoWidth || sv.videoHeight != videoHeight) {
                sv.videoWidth = videoWidth;
                sv.videoHeight = videoHeight;
                if (sv.videoWidth > 0 && sv.videoHeight > 0) {
                    sv.getHolder().setFixedSize(sv.videoWidth, sv.videoHeight);
                    ViewGroup.LayoutParams lp = sv.getLayoutParams();
                    if (lp instanceof LayoutParams) {
                        ((LayoutParams) lp).gravity = Gravity.CENTER;
                        sv.setLayoutParams(lp);
                    }
                }
                sv.requestLayout();
            }
        } else if (v instanceof VideoTextureView) {
            VideoTextureView tv = (VideoTextureView) v;
            if (tv.videoWidth != videoWidth || tv.videoHeight != videoHeight) {
                tv.videoWidth = videoWidth;
                tv.videoHeight = videoHeight;
                if (tv.videoWidth > 0 && tv.videoHeight > 0) {
                    ViewGroup.LayoutParams lp = tv.getLayoutParams();
                    if (lp instanceof LayoutParams) {
                        ((LayoutParams) lp).gravity = (tv.videoHeight > tv.videoWidth) ?
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
                        tv.setLayoutParams(lp);
                    }
                }
                tv.requestLayout();
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (released) return;

        // Recreates a missing view in case the container was detached when a view was last needed.
        if (videoView == null) createVideoView();

        final SurfaceListener l = surfaceListener;
        if (l != null) {
            int gen = generation;
            SessionBinding b = (SessionBinding) l;
            if (PlayerController.isCurrent(b.session, gen)) {
                if (PlayerController.shouldPlay(b.controller, b.session)) {
                    if (!b.session.started) {
                        // The retry count starts again from zero on each fresh attach before the
                        // controller is asked to refresh.
                        b.session.retryCount = 0;
                        b.controller.refresh(b.session, b.slot, gen);
                    }
                }
            }
        }

        if (pendingAttach) {
            // Posting defers the reset to a later turn of the message loop, once attachment has
            // finished and isAttachedToWindow returns true.
            post(this::resetVideoView);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        final SurfaceListener l = surfaceListener;
        if (l != null && !released) {
            int gen = generation;
            SessionBinding b = (SessionBinding) l;
            if (PlayerController.isCurrent(b.session, gen)) {
                PlayerController.Session session = b.session;
                // Same pause sequence as surfaceDestroyed, but checked against the current
                // generation and run before the superclass detaches.
                if (session.started || session.playing) {
                    session.started = false;
                    if (session.playing) {
                        try {
                            session.player.pause();
                        } catch (Exception ignored) {
                        }
                        session.autoPaused = true;
                        session.playing = false;
                        PlayerController.onPaused(session);
                    }
                }
                b.controller.refresh(session, b.slot, gen);
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Acts only when the window is visible, the container is attached and it has not been
        // released; it then mirrors the restart path of onAttachedToWindow.
        if (visibility == VISIBLE && !released
                && isAttachedToWindow() && getWindowVisibility() == VISIBLE) {
            final SurfaceListener l = surfaceListener;
            if (l != null) {
                int gen = generation;
                SessionBinding b = (SessionBinding) l;
                if (PlayerController.isCurrent(b.session, gen)) {
                    if (PlayerController.shouldPlay(b.controller, b.session)) {
                        if (!b.session.started) {
                            b.session.retryCount = 0;
                            b.controller.refresh(b.session, b.slot, gen);
                        }
                    }
                }
            }
        }
    }
}
