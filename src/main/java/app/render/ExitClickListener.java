package app.render;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
   public final GameRenderer gameConfig;

   public ExitClickListener(GameRenderer gameConfig) {
      this.gameConfig = gameConfig;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Sound is stopped before the state change and finish so it does not play on after the game
      // closes.
      GameRenderer.soundPlayer2.stopAll();
      this.gameConfig.setState(3);
      this.gameConfig.game.finish();
   }
}
