package app.render;

import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPCN.SpExSangoSP;

import java.util.TimerTask;

/**
 * Timer tick that asks for a frame only when runState is 2 and the game and its view exist.
 */
public final class RenderRefreshTask extends TimerTask {
   public final GameRenderer renderer;

   public RenderRefreshTask(GameRenderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public final void run() {
      // A paused game requests no render at all.
      if(GameRenderer.activityPaused) {
         return;
      }

      if(this.renderer.runState == 2) {
         SpExSangoSP game = this.renderer.game;
         if(game == null) {
            return;
         }

         GLSurfaceView view = game.glSurfaceView;
         if(view == null) {
            return;
         }

         view.requestRender();
      }
   }
}
