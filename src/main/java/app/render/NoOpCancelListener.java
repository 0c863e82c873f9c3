/*
 * Cancel callback that ignores the event and changes nothing.
 */
package app.render;

import android.content.DialogInterface;

public final class NoOpCancelListener implements DialogInterface.OnCancelListener {
   @Override
   public final void onCancel(DialogInterface dialog) {
      ;
   }
}
