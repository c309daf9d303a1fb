/*
 * Keeps one shared connection to a paired Bluetooth scanner and turns its byte stream into text
 * messages. Callers run findBT to pick a bonded device, then openBT to open an RFCOMM socket and
 * its streams, then beginListenForData to start a worker thread that reads the bytes. Each
 * complete message goes to the BTListener given to setReceiver, on the thread that started
 * listening. closeBT stops the worker and closes the streams and socket, and btStatus holds a
 * readable state string throughout.
 */
package com.lanvelix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/*
 * Singleton class that manages the connection to a paired Bluetooth
 * barcode scanner. 
 */

public class BTUtilities {

	BTListener _btListenerActivity = null;
	public static int REQUEST_BLUETOOTH = 1;
	/**
	 * The well-known Serial Port Profile service UUID used to open the RFCOMM channel.
	 */
	String SerialPortServiceID  = "00001101-0000-1000-8000-00805F9B34FB";

	BluetoothAdapter mBluetoothAdapter;
	BluetoothSocket mmSocket;
	BluetoothDevice mmDevice;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;
	byte[] readBuffer;
	int readBufferPosition;
	int counter;
	byte[] mmBuffer;
	/**
	 * Volatile so the worker thread sees the stop request that closeBT sets from another thread.
	 */
	volatile boolean stopWorker;
	ByteArrayOutputStream result;

	public String btStatus = "Disconnected";

	// Singleton
	private static BTUtilities bluetooth = new BTUtilities();

	private BTUtilities() {
		// prevent external instantiation

		workerThread = null;
	}

	public static BTUtilities getInstance() {

		return bluetooth;
	}

	/**
	 * If several bonded devices have the matching class, the first one the set yields wins. If
	 * devices are bonded but none match, mmDevice and btStatus keep their earlier values.
	 */
	public void findBT() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			btStatus = "Device does not support bluetooth";
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			btStatus = "Bluetooth is disabled";
			return;
		}

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {

				if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {
					mmDevice = device;
					btStatus = "Enabled Paired";
					break;
				}
			}
		}
		else {
			btStatus = "No Paired Barcode Scanners";
		}
	}

	/**
	 * Needs findBT to have set mmDevice first. Failures are rethrown with a prefix that names the
	 * failed step: 1 for creating the socket, 2 for connecting and 3 for getting the streams.
	 */
	public void openBT() throws Exception {
		UUID uuid = UUID.fromString(SerialPortServiceID); 

		try {
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		}
		catch (Exception e) {
			throw new Exception("1:" + e.getMessage());
		}
		try {
			mmSocket.connect();
		} catch (Exception e) {
			// The socket is closed before rethrowing, so a failed connect does not keep it open.
			mmSocket.close();
			throw new Exception("2:" + e.getMessage());
		}
		try {
			mmOutputStream = mmSocket.getOutputStream();
			mmInputStream = mmSocket.getInputStream();
		} catch (Exception e) {
			throw new Exception("3:" + e.getMessage());
		}
		btStatus = "Connected";
	}

	public void beginListenForData() {

		// The Handler binds to the calling thread's Looper, so this method must run on a thread
		// with a Looper, such as the UI thread. Messages are posted back to that thread.
		final Handler handler = new Handler();

		stopWorker = false;
		result = new ByteArrayOutputStream();
		workerThread = new Thread(new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted() && !stopWorker) {
					try {
						// read() blocks until a byte arrives. At end of stream it returns -1,
						// which ends the loop as a read failure does. Bytes above 127 become
						// negative after the cast, so they fall outside the printable range and
						// reset the partial message.
						int r = mmInputStream.read();
						if (r < 0) throw new IOException("end of stream");
						byte b = (byte) r;
						int c = b;

						boolean okay = true;

						if (b == 9 || b == 10 || b == 13) {
							okay = true;
						} else if (c >= 32 && c <= 126) { // only printable ASCII
															// is kept
							okay = true;
						} else {
							okay = false;
						}

						if (okay == true) {
							// tab, newline or carriage return ends a message
							if (c == 10 || c == 13 || c == 9) {
								byte[] xresult = result.toByteArray();
								// Back-to-back terminators, such as CR followed by LF, produce no
								// empty message.
								if (xresult.length == 0){ continue ;}

								final String data = new String(xresult,
										"US-ASCII");
								// The String already holds a copy of the bytes, so the buffer can
								// be reset before the post runs.
								result.reset();
								handler.post(new Runnable() {
									public void run() {
										if (_btListenerActivity != null)
											_btListenerActivity.btData(data);
									}
								});
							} else {
								result.write(c);
							}
						} else {
							// any other character discards the partial message
							result.reset();
						}
					} catch (Exception e) {
						try {
							// closeBT sets stopWorker, so any read failure also ends the loop.
							closeBT();
						} catch (Exception e1) {
						}
					}
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Only drops the receiver. The worker keeps reading, and the messages it finishes are
	 * discarded.
	 */
	public void StopListening() {
		_btListenerActivity = null;
	}

	public void closeBT() throws IOException {
		stopWorker = true;
		if (mmOutputStream != null) {
			mmOutputStream.close();
			mmOutputStream = null;
		}
		if (mmInputStream != null) {
			mmInputStream.close();
			mmInputStream = null;
		}
		if (mmSocket != null) {
			mmSocket.close();
			mmSocket = null;
		}

		btStatus = "Disconnected";
		_btListenerActivity = null;

	}

	public void setReceiver(BTListener owner) {
		_btListenerActivity = owner;
	}
}
