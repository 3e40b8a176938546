package app.connection;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * @class ReadThread
 * @brief Reads TCP stream bytes on a background thread and forwards them to the connection manager.
 * <p>
 * Details:
 * - Continuously reads from the input stream while running is true and not stopping.
 * - Each chunk is handed to the service first, then to the manager through the callback.
 * <p>
 * Notes:
 * - Does not perform UI work directly; read errors are reported through the callback.
 * - If the service stops or the thread is interrupted, it exits the read loop; an unexpected end triggers the service cleanup.
 */
public final class ReadThread extends Thread {
        public final TcpService service;
        /**
         * Reused for every read; each chunk is copied out before delivery so the next read cannot
         * overwrite bytes a consumer still holds.
         */
        public final byte[] buffer = new byte[1024];

/**
 * @brief Constructor for ReadThread class
 * @param tcpService TcpService instance that owns this reader
 */
        public ReadThread(TcpService tcpService) {
            service = tcpService;
            setName("TcpRead");
        }

/**
 * @brief Main body: continuously read from the TCP input stream and process bytes
 */
        @Override
        public void run() {
            Log.d("TcpService", "ReadThread started");

            // All three conditions are rechecked only between reads; a read already blocked ends
            // by returning, timing out or throwing.
            while (service.running.get() && !Thread.currentThread().isInterrupted() && !service.stopping.get()) {
                try {
                    int bytesRead = service.inputStream.read(buffer);

                    // A return of 0 delivers nothing and just loops again.
                    if (bytesRead > 0) {
                        byte[] data = new byte[bytesRead];
                        System.arraycopy(buffer, 0, data, 0, bytesRead);

                        // Stamped before delivery, so it reflects arrival time even if a consumer
                        // is slow.
                        service.lastReceiveTime = System.currentTimeMillis();

                        // The service sees each chunk before the manager does.
                        TcpService.onBytesReceived(service, data);

                        // Read once into a local so the null check and the call use the same
                        // callback.
                        TcpConnectionCallback cb = service.callback;
                        if (cb != null && !service.stopping.get()) {
                            cb.manager.onDataReceived(data);
                        }

                    } else if (bytesRead == -1) {
                        Log.d("TcpService", "TCP stream reached end (remote disconnection)");
                        break;
                    }

                } catch (SocketTimeoutException timeoutException) {
                    // Socket timeout is normal when no data is available.
                    continue;
                } catch (SocketException socketException) {
                    // Only logged when the service is not stopping on purpose.
                    if (!service.stopping.get() && service.running.get()) {
                        Log.d("TcpService", "TCP socket exception: " + socketException.getMessage());
                    }
                    // A socket exception always ends the loop; it is logged only when no stop was
                    // requested.
                    break;
                } catch (IOException ioException) {
                    if (!service.stopping.get() && service.running.get()) {
                        Log.e("TcpService", "TCP read error", ioException);
                        TcpConnectionCallback cb = service.callback;
                        if (cb != null) {
                            cb.notifyError("TCP read error: " + ioException.getMessage());
                        }
                    }
                    break;
                }
            }

            Log.d("TcpService", "ReadThread finished");

            // Cleanup runs only when the loop ended without a requested stop, so a deliberate stop
            // does not trigger a second cleanup from here.
            if (!service.stopping.get() && service.running.get()) {
                Log.d("TcpService", "Unexpected disconnection, cleaning up");
                service.cleanup();
            }
        }
    }
