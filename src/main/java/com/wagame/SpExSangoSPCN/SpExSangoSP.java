package com.wagame.SpExSangoSPCN;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.render.AdInitThread;
import app.render.AdManager;
import app.render.GameRenderer;

/**
 * The game's Activity: one GLSurfaceView driven by GameRenderer, plus the AdManager the renderer
 * takes as its scene.
 */
public class SpExSangoSP extends Activity {
    public static SpExSangoSP instance;
    public AdManager surface;
    public GLSurfaceView glSurfaceView;
    public int x;
    public int y;
    private GameRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        x = metrics.widthPixels;
        y = metrics.heightPixels;
        // The renderer's start-up reads instance.surface, so the AdManager exists before it.
        surface = new AdManager();
        surface.activity = this;
        glSurfaceView = new GLSurfaceView(this);
        renderer = new GameRenderer(this);
        surface.listener = renderer;
        glSurfaceView.setRenderer(renderer);
        // Frames are requested by the renderer's RenderRefreshTask every 42 ms while running.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setContentView(glSurfaceView);
        new AdInitThread(surface).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameRenderer.paused2 = true;
        glSurfaceView.onPause();
        if (renderer.speed == 2) {
            renderer.setState(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameRenderer.paused2 = false;
        glSurfaceView.onResume();
        if (renderer.speed == 0) {
            renderer.setState(2);
        }
    }

    /**
     * Back opens the exit dialog through the renderer's two-frame handshake (resumeState 10, then
     * Handler message 1).
     */
    @Override
    public void onBackPressed() {
        renderer.resumeState = 10;
    }
}
