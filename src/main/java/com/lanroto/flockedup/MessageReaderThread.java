/*
 * Daemon thread that keeps a hub downstream poll running and moves each packet the hub returns
 * into a blocking queue for another thread to consume. When no poll is active it starts one
 * numbered by a counter. An IO failure or out-of-memory error is logged, the poll is reset, and
 * the loop pauses one second before trying again. shutdown sets a volatile flag and interrupts the
 * thread, which ends a blocking put or the sleep so the loop can see the flag.
 */
package com.lanroto.flockedup;

import com.lanroto.SDK2.DataPacket;
import com.lanroto.SDK2.Hub;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

class MessageReaderThread extends Thread {
    private Hub hub;
    private BlockingQueue<DataPacket> queue;
    private volatile boolean stopped = false;
    private int pollCount = 0;

    MessageReaderThread(Hub hub, BlockingQueue<DataPacket> queue) {
        super("Reader");
        this.hub = hub;
        this.queue = queue;
        setDaemon(true);
    }

    public void run() {
        while (!stopped) {
            try {
                if (!hub.isPollActive()) {
                    // pollCount only ever increases, so it counts poll starts over the thread's
                    // whole life.
                    hub.pollDownstream(++pollCount);
                }
                DataPacket packet = hub.newBuffer();
                // put blocks while the queue is full, so a slow consumer holds back further reads
                // from the hub.
                queue.put(packet);
            } catch (IOException e) {
                hub.logError("downstream", e);
                hub.resetPoll();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            } catch (InterruptedException e) {
                // ignore
            } catch (OutOfMemoryError e) {
                hub.logError("downstream", e);
                hub.resetPoll();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    void shutdown() {
        stopped = true;
        interrupt();
    }
}
