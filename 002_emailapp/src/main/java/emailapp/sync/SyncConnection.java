package emailapp.sync;

import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;

import emailapp.message.SyncMessageBuilder;
import emailapp.response.SyncResponse;

/**
 * The transport of the sync clients: a worker thread that posts the queued messages one after
 * the other and hands each reply (or failure code) to the client that sent it. Messages queued
 * while closed wait for the next open().
 */
public class SyncConnection implements Runnable {
    private final Vector queue = new Vector();
    private Thread worker;

    public synchronized void open() {
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Stops the worker after the exchange in progress and drops the messages still queued. Declared
     * to throw what the controller's shutdown catches around it.
     */
    public synchronized void close(boolean discard) throws MIDletStateChangeException {
        // A null worker is the stop signal. The thread ends when it next checks, after the
        // exchange in progress.
        this.worker = null;
        this.queue.removeAllElements();
        this.notifyAll();
    }

    public synchronized void send(SyncMessageBuilder builder) {
        this.queue.addElement(builder);
        this.notifyAll();
    }

    public void run() {
        while (true) {
            SyncMessageBuilder builder;
            synchronized (this) {
                // Loops because wait can return without a notify. It also wakes when close, or a
                // later open, replaces the worker.
                while (this.worker == Thread.currentThread() && this.queue.isEmpty()) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // A worker that is no longer current ends here, even with messages queued. After
                // close then open, only the new thread takes them.
                if (this.worker != Thread.currentThread()) {
                    return;
                }
                builder = (SyncMessageBuilder) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            // Runs outside the lock, so send and close are not held up while a message is posted.
            this.exchange(builder);
        }
    }

    /** Posts one message and hands its reply, or the transport code, to the client that sent it. */
    protected void exchange(SyncMessageBuilder builder) {
        SyncResponse response = new SyncResponse();
        int code = response.execute(builder);
        // The client gets the reply only with code 0, and null otherwise.
        builder.client.onResponse(code, code == 0 ? response : null, builder.requestType, builder);
    }
}
