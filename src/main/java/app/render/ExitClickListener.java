/*
 * Dialog button callback that stops all sounds, moves the renderer to state 3, and then calls
 * finish on its game.
 */
package app.render;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
   public final GameRenderer renderer;

   public ExitClickListener(GameRenderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      GameRenderer.soundManager.stopAll();
      this.renderer.setState(3);
      this.renderer.game.finish();
   }
}
