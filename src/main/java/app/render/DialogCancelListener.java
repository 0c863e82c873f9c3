package app.render;

import android.content.DialogInterface;

/**
 * Cancelling the dialog sets the same state 2 as the dismiss button.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final GameRenderer gameConfig;

   public DialogCancelListener(GameRenderer gameConfig) {
      this.gameConfig = gameConfig;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.gameConfig.setState(2);
   }
}
