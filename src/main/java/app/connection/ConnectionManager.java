/*
 * Keeps at most one device link, described by a DeviceTarget, over Bluetooth, USB or TCP.
 * disconnect() and connectInternal() route each call by the target's transport, checking
 * Bluetooth, then USB, then TCP. connectInternal() records the target and starts that transport's
 * connect. disconnect() and handleDisconnection() tear the same transport down and clear the
 * shared flags connection, connected, usbActive and connecting; only handleDisconnection() then
 * notifies the listener on the UI thread. onDataReceived() forwards bytes to recording and, for an
 * open device dialog, classifies them as UBX-compatible or pure NMEA. USB work goes through a
 * single-thread executor, and release() shuts it down, so later submits to it are rejected.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.action.ConnectAction;
import app.sniffer.BluetoothHelper;
import app.util.LogHelper;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ConnectionManager {
	public final DevicePreferenceCleaner listener;
	/**
	 * Single worker thread: USB connect and teardown tasks run one at a time in submission order,
	 * so a teardown queued before a new connect finishes first.
	 */
	public final ExecutorService executor;
	/**
	 * Bound to the main looper; connectInternal() uses it to delay the TCP connect by 300 ms.
	 */
	public final Handler handler;
	public final UsbManager usbManager;
	/**
	 * Not final: connectInternal() replaces it with a fresh TcpService for every TCP connect, so a
	 * reference taken earlier may point at a service that has already been cleaned up.
	 */
	public TcpService tcpService;
	public DeviceTarget connection;
	/**
	 * Volatile, so a write from one thread is visible to reads on any other without locking;
	 * updates made of several steps are still not atomic.
	 */
	public volatile boolean usbActive = false;
	public volatile boolean connecting = false;
	public final BluetoothService bluetoothService;
	public UsbSerialPort usbSerialPort;
	public UsbSerialDriver usbDriver;
	/**
	 * Handle of the running USB task; disconnect() and handleDisconnection() cancel it with
	 * interruption and null it before queuing teardown.
	 */
	public Future<?> usbTask;
	public UsbDeviceConnection usbConnection;
	public volatile boolean connected = false;

	public ConnectionManager(MainActivity activity, DevicePreferenceCleaner listener) {
		this.listener = listener;
		this.handler = new Handler(Looper.getMainLooper());
		this.executor = Executors.newSingleThreadExecutor();
		// Built once and kept for the manager's whole life, unlike the TCP service.
		this.bluetoothService = new BluetoothService(new TcpConnectionCallback(this, 0));
		this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// Callback kind 1 is the same tag used when connectInternal() replaces the TCP service.
		this.tcpService = new TcpService(new TcpConnectionCallback(this, 1));
	}

	public final void release() {
		Log.d("ConnectionManager", "ConnectionManager.cleanup() called");
		// Disconnect runs first, while the executor still accepts tasks, so any USB teardown it
		// queues is accepted; shutdown() below still runs work that is already queued.
		disconnect();
		try {
			// An interrupt during the pause is only logged, and cleanup carries on.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Log.d("ConnectionManager", "Interrupted during cleanup");
		}

		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			try {
				// Waits up to 3 s for queued tasks; on timeout or interrupt, shutdownNow()
				// interrupts the running task and drops the queued ones.
				if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
					Log.w("ConnectionManager", "Executor did not terminate gracefully, forcing shutdown");
					executor.shutdownNow();
				}
			} catch (InterruptedException e) {
				executor.shutdownNow();
			}
		}

		if (bluetoothService != null) {
			Log.d("BluetoothService", "cleanup() called");
			// Runs whatever the connection type, so a Bluetooth link is closed even when
			// disconnect() took another branch.
			bluetoothService.disconnect();
		}

		// Local copy of the field, which connectInternal() can replace.
		TcpService tcpService = this.tcpService;
		if (tcpService != null) {
			tcpService.cleanup();
		}

		Log.d("ConnectionManager", "ConnectionManager cleanup completed");
	}

	/**
	 * With no connection this only resets flags. The connection, connected and usbActive are always
	 * cleared at the end, whichever branch ran.
	 */
	public final void disconnect() {
		Log.d("ConnectionManager", "ConnectionManager.disconnect() called");
		connecting = false;
		if (connection != null) {
			// A target with several transports is torn down as Bluetooth only, the same order
			// connectInternal() uses to connect.
			if (connection.hasBluetooth()) {
				Log.d("ConnectionManager", "Disconnecting Bluetooth");
				bluetoothService.disconnect();
			} else if (connection.hasUsb()) {
				Log.d("ConnectionManager", "Disconnecting USB");
				// usbActive is cleared and the running task is cancelled with interruption; a
				// UsbTask kind 0 is then queued behind it on the single executor.
				usbActive = false;
				if (usbTask != null) {
					usbTask.cancel(true);
					usbTask = null;
				}
				executor.submit(new UsbTask(this, 0));
			} else if (connection.hasTcp()) {
				Log.d("ConnectionManager", "Disconnecting TCP");
				TcpService tcpService = this.tcpService;
				Log.d("TcpService", "TcpService.disconnect() called");
				// getAndSet(true) lets only the first caller run the teardown; a concurrent or
				// repeated call returns at once, and this method never resets the flag.
				if (tcpService.disconnecting.getAndSet(true)) {
					Log.d("TcpService", "Disconnect already in progress");
				} else {
					tcpService.cancelPendingTasks();
					tcpService.closeStreams();
					if (tcpService.connectThread != null) {
						Log.d("TcpService", "Stopping connect thread");
						ConnectThread connectThread = tcpService.connectThread;
						Log.d("TcpService", "ConnectThread.cancel() called");
						// Sets the cancel flag, interrupts the thread, then closes the owner's
						// socket; closing makes a call blocked on that socket throw, which an
						// interrupt alone may not do.
						connectThread.cancelled.set(true);
						connectThread.interrupt();
						if (connectThread.owner.socket != null) {
							try {
								connectThread.owner.socket.close();
							} catch (IOException e) {
								LogHelper.logError(e, new StringBuilder("Error closing socket during cancel: "), "TcpService");
							}
						}
						try {
							// Waits at most 3 s; the field is nulled afterwards even if the thread
							// is still alive.
							tcpService.connectThread.join(3000L);
						} catch (InterruptedException e) {
							Log.d("TcpService", "Interrupted waiting for connect thread");
							tcpService.connectThread.interrupt();
						}
						tcpService.connectThread = null;
					}
					if (tcpService.readThread != null) {
						Log.d("TcpService", "Stopping read thread");
						tcpService.readThread.interrupt();
						try {
							// The same bounded 3 s join for the read thread; an interrupt during
							// the wait is only logged.
							tcpService.readThread.join(3000L);
						} catch (InterruptedException e) {
							Log.d("TcpService", "Interrupted waiting for read thread");
						}
						tcpService.readThread = null;
					}
					tcpService.finishDisconnect();
				}
			}
		}
		// Reached on every path, including when connection was already null.
		connection = null;
		connected = false;
		usbActive = false;
	}

	/**
	 * Each received chunk goes to the recording first. Classification happens only while the
	 * device dialog exists and has a connect attempt under way.
	 */
	public final void onDataReceived(byte[] packetData) {
		boolean isUbxCompatible;
		if (MainActivity.isRecording(listener.activity)) {
			MainActivity.appendReceivedBytes(listener.activity, packetData);
		}

		if (MainActivity.getCurrentDeviceDialog(listener.activity) != null) {
			UnifiedDeviceDialogFragment dialog = MainActivity.getCurrentDeviceDialog(listener.activity);
			if (dialog.connectStarted) {
				DeviceTarget dialogPendingDevice = dialog.pendingDevice;
				// Used only in the first-packet log line; Bluetooth is checked before USB, and
				// anything else counts as TCP.
				String connectionType = dialogPendingDevice == null ? "Unknown" :
					dialogPendingDevice.hasBluetooth() ? "Bluetooth" : dialogPendingDevice.hasUsb() ? "USB" : "TCP";
				dialog.dataReceived = true;
				
				// Log first packet received
				if (!dialog.firstPacketLogged) {
					Log.i("UnifiedDeviceDialog", "First " + connectionType + " data packet received");
					dialog.firstPacketLogged = true;
				}
				
				// Order of tests: any UBX header accepts. Otherwise at least 8 bytes with over 40%
				// binary accepts (20 bytes, 10 binary gives 0.5). Otherwise any NMEA start or at
				// most 2 binary bytes rejects. Otherwise it accepts, e.g. 6 bytes, 3 binary, no
				// NMEA. An empty chunk rejects.
				if (packetData.length != 0) {
					SniffStats stats = BluetoothHelper.analyze(packetData);
					if (stats.ubxHeaders > 0) {
						Log.d("DataSniffer", "UBX compatible: found " + stats.ubxHeaders + " UBX headers");
						isUbxCompatible = true;
					} else {
						int total = stats.total;
						float binaryRatio;
						if (total >= 8 && (binaryRatio = (float) stats.binary / total) > 0.4f) {
							Log.d("DataSniffer", "UBX compatible: binary data ratio " + binaryRatio);
							isUbxCompatible = true;
						} else if (stats.nmeaStarts != 0 || stats.binary <= 2) {
							Log.d("DataSniffer", "Not UBX compatible: " + String.format("total=%d, ubxHeaders=%d, nmeaStarts=%d, binary=%d, ascii=%d, completeUbx=%s", 
								total, stats.ubxHeaders, stats.nmeaStarts, stats.binary, stats.ascii, stats.completeUbx));
							isUbxCompatible = false;
						} else {
							Log.d("DataSniffer", "UBX compatible: no NMEA, has binary data");
							isUbxCompatible = true;
						}
					}
				} else {
					isUbxCompatible = false;
				}
				
				boolean isPureNmea = false;
				SniffStats nmeaStats;
				// The chunk is analysed a second time. It counts as pure NMEA only with at least
				// one NMEA start, no UBX header and an ASCII share above 0.85; 90 ASCII bytes of
				// 100 gives 0.9.
				if (packetData.length != 0 && (nmeaStats = BluetoothHelper.analyze(packetData)).nmeaStarts > 0 && nmeaStats.ubxHeaders == 0) {
					float asciiRatio = (float) nmeaStats.ascii / (float) nmeaStats.total;
					isPureNmea = asciiRatio > 0.85f;
					if (isPureNmea) {
						Log.w("DataSniffer", "Pure NMEA detected - ASCII ratio: " + asciiRatio + ", NMEA starts: " + nmeaStats.nmeaStarts);
					}
				}
				
				// UBX acceptance takes precedence: the NMEA flag is set only when the chunk was
				// not accepted.
				if (isUbxCompatible) {
					dialog.ubxAccepted = true;
					Log.i("UnifiedDeviceDialog", "UBX-compatible data found - ACCEPTING connection");
					// connectStarted is read again here. While it still holds, the per-attempt
					// flags are reset, including the ubxAccepted just set, and FragmentUpdateTask
					// kind 1 is posted to run on the main thread.
					if (dialog.connectStarted) {
						dialog.firstPacketLogged = false;
						dialog.ubxAccepted = false;
						dialog.nmeaOnly = false;
						new Handler(Looper.getMainLooper()).post(new FragmentUpdateTask(dialog, 1));
					}
				} else if (isPureNmea) {
					// Only sets the flag; nothing in this method ends the connection.
					dialog.nmeaOnly = true;
					Log.w("UnifiedDeviceDialog", "Pure NMEA data detected - connection will be rejected");
				}
			}
		}
	}

	/**
	 * Unlike disconnect(), checks TCP before USB, makes no Bluetooth call and tears TCP down with
	 * tcpService.cleanup(). It always ends by running ConnectionSuccessRunnable kind 0 on the
	 * activity's UI thread.
	 */
	public final void handleDisconnection() {
		Log.d("ConnectionManager", "ConnectionManager.handleDisconnection() called");
		if (connection != null) {
			if (connection.hasTcp() && tcpService != null) {
				Log.d("ConnectionManager", "Forcing TCP cleanup on disconnection");
				tcpService.cleanup();
			} else if (connection.hasUsb()) {
				usbActive = false;
				if (usbTask != null) {
					usbTask.cancel(true);
					usbTask = null;
				}
				executor.submit(new UsbTask(this, 0));
			}
		}
		connected = false;
		usbActive = false;
		connecting = false;
		connection = null;
		Log.d("ConnectionManager", "Calling listener.onDisconnected()");
		listener.activity.runOnUiThread(new ConnectionSuccessRunnable(listener, 0));
	}

	/**
	 * Sets connection, connecting and connected before branching, so a target with no transport
	 * leaves connecting true and starts nothing. Each branch dereferences its device or endpoint
	 * field.
	 */
	public final void connectInternal(DeviceTarget connection) {
		Log.d("ConnectionManager", "Starting connection to: " + connection.toString());
		this.connection = connection;
		this.connecting = true;
		this.connected = false;
		if (connection.hasBluetooth()) {
			BluetoothDevice btDevice = connection.bluetoothDevice;
			Log.d("ConnectionManager", "Connecting to Bluetooth device: " + btDevice.getName());
			BluetoothService btService = this.bluetoothService;
			Log.d("BluetoothService", "connect() called for device: " + BluetoothService.getDeviceName(btDevice));
			// Any earlier Bluetooth link is torn down and given 100 ms before a new ConnectThread
			// is created and started.
			btService.disconnect();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Log.d("BluetoothService", "Interrupted during pre-connect cleanup");
			}
			// Reset after disconnect() and the 100 ms pause, so the new ConnectThread starts with
			// both flags false.
			btService.disconnecting.set(false);
			btService.connected.set(false);
			btService.connectThread = btService.new ConnectThread(btDevice);
			btService.connectThread.start();
		} else if (connection.hasUsb()) {
			UsbDevice usbDevice = connection.usbDevice;
			Log.d("ConnectionManager", "Connecting to USB device: " + usbDevice.getProductName());
			// Queued behind any USB teardown already on the single executor, so the connect runs
			// after it.
			executor.submit(new ConnectAction(this, 4, usbDevice));
		} else if (connection.hasTcp()) {
			TcpEndpoint tcpEndpoint = connection.tcpEndpoint;
			Log.d("ConnectionManager", "Connecting to TCP device: " + tcpEndpoint.address);
			connected = false;
			usbActive = false;
			// The old service is cleaned up and replaced, and ConnectAction kind 5 runs on the
			// main thread 300 ms later.
			if (tcpService != null) {
				tcpService.cleanup();
			}
			tcpService = new TcpService(new TcpConnectionCallback(this, 1));
			handler.postDelayed(new ConnectAction(this, 5, tcpEndpoint), 300);
		}
	}
}
