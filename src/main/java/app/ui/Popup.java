package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.render.Gfx;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

/**
 * A message popup shown on the UI thread; isShowing stays true until the user closes it, which is
 * what the load menu and script opcode 12 wait for.
 */
public final class Popup {
    public static boolean showing;

    public static void show(int messageId) {
        // Set before the dialog is posted, so a check in the same frame already sees it showing.
        showing = true;
        final String text = Gfx.loadMessage(messageId);
        final SpExSangoSP activity = SpExSangoSP.instance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                new AlertDialog.Builder(activity).setMessage(text).setNeutralButton("\u78ba\u5b9a", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                // Dismiss fires for the button, Back and outside taps alike, so
                                // every way of closing clears the flag.
                                showing = false;
                            }
                        }).show();
            }
        });
    }

    public static boolean isShowing() {
        return showing;
    }
}
