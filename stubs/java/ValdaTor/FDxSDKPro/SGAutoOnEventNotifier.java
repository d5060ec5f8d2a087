/*
 * Stand-in for the vendor SDK's auto-on notifier (see JSGFPLib): while started, a background thread
 * watches the opened sensor and reports each finger placement once.
 */
package ValdaTor.FDxSDKPro;

public class SGAutoOnEventNotifier {

    private static final long POLL_MS = 50;

    private final JSGFPLib lib;
    private final SGFingerPresentEvent event;
    private Thread watcher;
    private int reportedPlacement;

    public SGAutoOnEventNotifier(JSGFPLib lib, SGFingerPresentEvent event) {
        this.lib = lib;
        this.event = event;
    }

    public synchronized void start() {
        if (watcher != null) {
            return;
        }
        watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                watch(Thread.currentThread());
            }
        }, "SGAutoOnEventNotifier");
        watcher.setDaemon(true);
        watcher.start();
    }

    public synchronized void stop() {
        if (watcher != null) {
            watcher.interrupt();
            watcher = null;
        }
    }

    private void watch(Thread self) {
        while (isCurrent(self)) {
            int placement = JSGFPLib.fingerPlacement();
            if (lib.isOpened() && placement != 0 && placement != reportedPlacement) {
                reportedPlacement = placement;
                event.SGFingerPresentCallback();
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized boolean isCurrent(Thread self) {
        return watcher == self;
    }
}
