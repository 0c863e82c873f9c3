package com.wagame.SpExSangoSPCN;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import app.render.AdInitThread;
import app.render.AdManager;
import app.engine.AssetCache;
import app.engine.SpriteRenderer;
import app.render.GameRenderer;

/**
 * The game's Activity: one GLSurfaceView driven by GameRenderer, plus the AdManager the renderer
 * takes as its adManager, with its two AdViews laid over the GL view (the banner at the top, where
 * the renderer leaves topInset free, and the overlay banner at the bottom), hidden until the game
 * shows them.
 */
public class SpExSangoSP extends Activity {
    public static SpExSangoSP instance;
    public AdManager adManager;
    public GLSurfaceView glSurfaceView;
    public int surfaceWidth;
    public int surfaceHeight;
    public GameRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Popup reaches the Activity through this static, and each onCreate replaces it.
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        surfaceWidth = metrics.widthPixels;
        surfaceHeight = metrics.heightPixels;
        // The renderer's start-up reads this AdManager, so it exists before the renderer.
        adManager = new AdManager();
        adManager.activity = this;
        glSurfaceView = new GLSurfaceView(this);
        renderer = new GameRenderer(this);
        // Set after the renderer exists, since AdManager and renderer refer to each other.
        adManager.renderer = renderer;
        glSurfaceView.setRenderer(renderer);
        // Frames are requested by the renderer's RenderRefreshTask every 42 ms while running.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.setOnTouchListener((view, event) -> onTouch(event));
        adManager.bannerLayout = new RelativeLayout(this);
        // The GL view is added first, so the ad views added later are drawn above it.
        adManager.bannerLayout.addView(glSurfaceView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adManager.bannerView = addAdView(RelativeLayout.ALIGN_PARENT_TOP);
        adManager.overlayBanner = addAdView(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setContentView(adManager.bannerLayout);
        // Every ad call is a no-op until the views exist; consent and MobileAds start next.
        adManager.ready = true;
        new AdInitThread(adManager).start();
    }

    private AdView addAdView(int verticalRule) {
        AdView view = new AdView(this);
        // GONE takes no layout space until an ad is shown.
        view.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(verticalRule);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adManager.bannerLayout.addView(view, params);
        return view;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameRenderer.activityPaused = true;
        glSurfaceView.onPause();
        // Only a running game (runState 2) is stopped; other states such as 3 are left alone.
        if (renderer.runState == 2) {
            renderer.setState(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameRenderer.activityPaused = false;
        glSurfaceView.onResume();
        // Resume restarts only from state 0, so a finishing game (state 3) stays stopped.
        if (renderer.runState == 0) {
            renderer.setState(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer's frame-request timer would otherwise keep running and hold this Activity.
        if (renderer.refreshTimer != null) {
            renderer.refreshTimer.cancel();
        }
    }

    /**
     * Back opens the exit dialog through the renderer's two-frame handshake (exitDialogStep 10, then
     * Handler message 1).
     */
    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the Activity directly; only the dialog can.
        renderer.exitDialogStep = 10;
    }

    /**
     * Each pointer becomes a touch point of inputState in the 480x320 game space (1 down, 4 moved,
     * 2 up); the first pointer also moves the help pager's drag fields.
     */
    private boolean onTouch(MotionEvent event) {
        AssetCache input = GameRenderer.inputState;
        int action = event.getActionMasked();
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            // Pointer ids past the touch-point table are dropped rather than indexed out of range.
            if (id >= input.touchPoints.length) {
                continue;
            }
            // Pointers other than the one acting are reported as moved or held.
            int flags = 4;
            if (i == event.getActionIndex()) {
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    flags = 1;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    flags = 2;
                }
            }
            // Cancel releases every pointer, so no touch stays down.
            if (action == MotionEvent.ACTION_CANCEL) {
                flags = 2;
            }
            // topInset is removed before scaling, so touches on the banner strip above the game
            // get negative y.
            float x = event.getX(i) * SpriteRenderer.scaleX;
            float y = (event.getY(i) - SpriteRenderer.topInset) * SpriteRenderer.scaleY;
            input.setTouchPoint(id, x, y, flags);
            // Grows to the highest id + 1 and is never lowered here.
            input.touchCount = Math.max(input.touchCount, id + 1);
            if (id == 0) {
                // Only pointer id 0 drives the pager drag.
                drag((int) x, flags);
            }
        }
        return true;
    }

    private void drag(int x, int flags) {
        // Clamped to at least 1, so a touch at or left of the edge reads as 1.
        x = Math.max(x, 1);
        if (flags == 1) {
            renderer.dragStartX = x;
            renderer.lastDragX = x;
            renderer.dragReleased = 0;
            renderer.flingDirection = 0;
        } else if (flags == 2) {
            // A fling to the right (flingDirection > 0) turns back a page, one to the left forward.
            renderer.dragReleased = 1;
            int moved = x - renderer.dragStartX;
            // Drags of 10 game pixels or less are taps, not flings. Example: start 100, end 85
            // gives -1.
            renderer.flingDirection = Math.abs(moved) > 10 ? Integer.signum(moved) : 0;
        }
        renderer.dragX = x;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to super, which calls onBackPressed. Key codes beyond keyMap go to the
        // platform too.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode >= AssetCache.keyMap.length) {
            return super.onKeyDown(keyCode, event);
        }
        // 1 marks a key as pressed and 2 as released, the same codes as for touch.
        GameRenderer.inputState.setFlag((byte) 1, AssetCache.keyMap[keyCode]);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode >= AssetCache.keyMap.length) {
            return super.onKeyUp(keyCode, event);
        }
        GameRenderer.inputState.setFlag((byte) 2, AssetCache.keyMap[keyCode]);
        return true;
    }
}
