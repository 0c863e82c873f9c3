/*
 * Thread whose run does nothing, so a started instance ends at once.
 */
package app.render;

public final class IdleThread extends Thread {
   @Override
   public final void run() {
   }
}
