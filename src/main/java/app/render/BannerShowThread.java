package app.render;

/**
 * Shows the overlay banner and hides the regular banner on the UI thread.
 */
public final class BannerShowThread extends Thread {
    public final AdManager manager;

    public BannerShowThread(AdManager manager) {
        this.manager = manager;
    }

    public final void run() {
        super.run();
        // View visibility must change on the UI thread, so this thread only posts the work there.
        manager.activity.runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    AdManager.showOverlayBanner(manager);
                    AdManager.hideBanner(manager);
                    return;
                } catch (Exception exception) {
                    return;
                }
            }
        });
    }
}
