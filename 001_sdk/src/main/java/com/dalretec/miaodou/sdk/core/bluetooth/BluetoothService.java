/*
 * A classic Bluetooth RFCOMM client. connect() stops whatever is running and starts a
 * ConnectThread that opens the socket. On success, connected() hands the socket to a
 * ConnectedThread, which reads in a loop and posts each chunk to the Handler, and write() sends
 * through that thread. mState and the two thread fields change only under the service's monitor.
 * Each thread checks that it is still the current one before it reports, so a replaced or
 * cancelled thread reports nothing. Only CONNECTED, CONNECT_FAILED and CONNECTION_LOST reach the
 * handler; CONNECTING and NONE are set without a message.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

/**
 * 经典蓝牙(SPP)客户端
 * 通过Handler报告: what 1 连接状态(arg1 3 已连接, 4 连接失败, 5 连接丢失); what 2 读到数据(obj 数据, arg1 长度)
 */
public class BluetoothService {
	/**
	 * The well-known Serial Port Profile UUID. The remote device must offer a service record with
	 * this UUID.
	 */
	private static final UUID	SPP_UUID				= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int		MESSAGE_STATE_CHANGE	= 1;
	public static final int		MESSAGE_READ			= 2;

	public static final int		STATE_NONE				= 0;// 空闲
	public static final int		STATE_CONNECTING		= 2;// 正在连接
	public static final int		STATE_CONNECTED			= 3;// 已连接
	public static final int		STATE_CONNECT_FAILED	= 4;// 连接失败
	public static final int		STATE_CONNECTION_LOST	= 5;// 连接丢失

	private final BluetoothAdapter	mAdapter;
	private final Handler		mHandler;
	private ConnectThread		mConnectThread;
	private ConnectedThread		mConnectedThread;
	private int					mState				= STATE_NONE;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state and arg2 is unused. The message is handled on the Handler's
		// looper, not on the thread that called this.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * 重新开始：只作客户端，不监听，断开当前连接回到空闲
	 */
	public synchronized void start() {
		// Nothing listens for incoming connections, so a restart is only a stop.
		stop();
	}

	/**
	 * 停止所有连接线程
	 */
	public synchronized void stop() {
		open_cancel();
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// This is assigned directly without a message, so the handler is not told about the return
		// to idle.
		mState = STATE_NONE;
	}

	/**
	 * 取消正在进行的连接
	 */
	public synchronized void open_cancel() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	/**
	 * 连接设备
	 * @param address 带冒号的MAC地址
	 */
	public synchronized void connect(String address) {
		// Stopping first means at most one connecting or connected thread exists. If connect is
		// called twice in a row, the first attempt's thread finds it is no longer mConnectThread
		// and reports nothing.
		stop();
		mConnectThread = new ConnectThread(mAdapter.getRemoteDevice(address));
		mConnectThread.start();
		// This runs while the monitor is held, and the thread's failure path needs the same
		// monitor. So a fast failure cannot set CONNECT_FAILED before this line has set
		// CONNECTING.
		mState = STATE_CONNECTING;
	}

	private synchronized void connected(BluetoothSocket socket, ConnectThread from) {
		// The attempt was replaced by stop() or by a newer connect(), so the socket it opened is
		// closed instead of being used.
		if (mConnectThread != from) {// 已被取消
			closeSocket(socket);
			return;
		}
		// Cleared so that a later open_cancel() cannot close the socket that ConnectedThread now
		// owns.
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	/**
	 * 写入数据
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// Data written while the service is not connected, for example during CONNECTING, is
			// dropped without notice.
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		// The write happens outside the lock, so a blocking stream write does not hold the monitor
		// that stop() and the read loop's error path need.
		r.write(out);
	}

	private static void closeSocket(BluetoothSocket socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
	}

	// 连接线程
	private class ConnectThread extends Thread {
		private final BluetoothDevice	mmDevice;
		/**
		 * volatile, so cancel() on another thread sees the socket created on this thread.
		 */
		private volatile BluetoothSocket	mmSocket;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			// Discovery is cancelled first, because an ongoing scan competes with the connection
			// for the radio.
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Blocks until the link is up or fails. A cancel() from another thread closes
				// mmSocket and makes this throw.
				mmSocket.connect();
			} catch (IOException e) {
				// mmSocket is still null if creating the socket failed, and closeSocket accepts
				// null.
				closeSocket(mmSocket);
				synchronized (BluetoothService.this) {
					if (mConnectThread != this) return;
					mConnectThread = null;
					setState(STATE_CONNECT_FAILED);
				}
				return;
			}
			connected(mmSocket, this);
		}

		public void cancel() {
			closeSocket(mmSocket);
		}
	}

	// 已连接线程：读取数据
	private class ConnectedThread extends Thread {
		private final BluetoothSocket	mmSocket;
		private InputStream			mmInStream;
		private OutputStream		mmOutStream;
		/**
		 * Set before the socket is closed, so the read failure that cancel() causes is not
		 * reported as a lost connection.
		 */
		private volatile boolean	canceled;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					// Blocks until data arrives; closing the socket ends the block with an
					// IOException.
					int bytes = mmInStream.read(buffer);
					// -1 means the stream ended, and this is handled the same way as a read error.
					if (bytes < 0) throw new IOException("closed");
					// A copy is taken because buffer is reused on the next read. For example, a
					// 20-byte read posts its own 20-byte array with arg1 set to 20.
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					mHandler.obtainMessage(MESSAGE_READ, bytes, -1, data).sendToTarget();
				} catch (IOException e) {
					synchronized (BluetoothService.this) {
						if (!canceled) {
							mConnectedThread = null;
							setState(STATE_CONNECTION_LOST);
						}
					}
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// Errors are ignored here, so a broken link is seen only through the read loop
				// reporting CONNECTION_LOST.
				mmOutStream.flush();
			} catch (IOException e) {
			}
		}

		public void cancel() {
			canceled = true;
			closeSocket(mmSocket);
		}
	}
}
