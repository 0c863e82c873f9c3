/*
 * Dialog cancel callback that returns the held GameRenderer to state 2 whenever the dialog is
 * cancelled.
 */
package app.render;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final GameRenderer renderer;

   public DialogCancelListener(GameRenderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.renderer.setState(2);
   }
}
