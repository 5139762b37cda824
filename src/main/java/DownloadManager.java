import java.util.Vector;

/**
 * Queue worker behind op 97: each request {url, title, slot, type} is offered to the user one at a
 * time with the download prompt (ListMenu type 28, as op 30 does); a chosen folder starts a
 * DownloadTask that fetches PageDecoder.pendingUrl with the title as its extra headers.
 */
final class DownloadManager implements Runnable {
    static DownloadManager instance = null;
    private final Vector requests = new Vector();
    private boolean stopped = false;

    DownloadManager() {
        // Each new manager replaces the shared instance.
        instance = this;
    }

    final void enqueue(String[] request) {
        synchronized (requests) {
            requests.addElement(request);
            // Wakes run when it is waiting for a request.
            requests.notify();
        }
    }

    final void stop() {
        synchronized (requests) {
            stopped = true;
            // Pending requests are dropped; a prompt already open stays open.
            requests.removeAllElements();
            requests.notify();
        }
    }

    public final void run() {
        try {
            while (!stopped) {
                String[] request;
                synchronized (requests) {
                    while (requests.size() == 0 && !stopped) requests.wait();
                    if (stopped) break;
                    request = (String[]) requests.elementAt(0);
                    requests.removeElementAt(0);
                }
                // One prompt at a time: the next waits until the open list is closed.
                while (!stopped && Screen2.overlay instanceof ListMenu) {
                    Drawing.sleep(200);
                }
                PageDecoder.pendingUrl = request[0];
                PageDecoder.pendingTitle = request[1];
                // parseInt throws on a slot that is not a number, and the catch below then ends
                // this thread.
                new ListMenu(new Label[] { Strings.getString(51), Strings.getString(61), Strings.getString(5) },
                        Strings.getString(218), 0, 28, Integer.parseInt(request[2])).onShow();
                // The chosen download reads pendingUrl when its thread starts.
                do {
                    Drawing.sleep(200);
                } while (!stopped && Screen2.overlay instanceof ListMenu);
                // A pause between one chosen download and the next prompt.
                Drawing.sleep(1000);
            }
        } catch (Exception e) {
        }
    }
}
