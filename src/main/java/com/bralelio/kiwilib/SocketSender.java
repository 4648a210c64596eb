/*
 * Streams JSON strings as UDP datagrams to port 4000 on a host read from the kiwi.socketHost
 * system property. send queues each SendTask on a single-thread executor, so packets leave in the
 * order they were submitted.
 */
package com.bralelio.kiwilib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SocketSender {

    /**
     * Static, so every SendTask uses the socket from the most recently constructed SocketSender.
     */
    private static DatagramSocket socket;
    private static final String TAG = SocketSender.class.getSimpleName();
    private final ExecutorService executor;

    public SocketSender() throws SocketException {
        socket = new DatagramSocket();
        Logger.debugLog(TAG, "created new Socket");
        executor = Executors.newSingleThreadExecutor();
    }

    public void send(SendTask task) {
        executor.submit(task);
    }

    public static class SendTask implements Runnable {
        private final String json;

        public SendTask(String json) {
            this.json = json;
        }

        @Override
        public void run() {
            try {
                // The host is resolved on every send, so the system property can change between
                // packets.
                InetAddress address = InetAddress.getByName(System.getProperty("kiwi.socketHost", "build.example"));
                final byte[] byteMessage = json.getBytes("UTF-8");
                DatagramPacket packet = new DatagramPacket (byteMessage, byteMessage.length, address, 4000);
                socket.send(packet);
            } catch (UnknownHostException e) {
                Logger.debugLog(TAG, "No internet connection detected, cannot send data to web socket. Web socket disabled.");
                // Turning the global option off stops KiwiHandler from creating further send
                // tasks.
                Kiwi.singleton.webSocketEnabled = LoggingOptions.LOG_DISABLED;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
