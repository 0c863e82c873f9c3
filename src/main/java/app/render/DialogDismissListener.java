/*
 * Dialog button callback that sets the held GameRenderer to state 2 for any button, ignoring which
 * one was pressed.
 */
package app.render;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
   public final GameRenderer renderer;

   public DialogDismissListener(GameRenderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.renderer.setState(2);
   }
}
