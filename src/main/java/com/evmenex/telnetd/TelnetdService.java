package com.evmenex.telnetd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.settings.store.DefaultSettings;
import com.evmenex.droidsender.delegate.MessageDialog;
import com.evmenex.droidsender.delegate.MessageDialog.MessageDialogBuilder;
import com.evmenex.ui.TelnetdSetting;

/**
 * Foreground service that runs the telnet server. Settings changes reach it through queueParams;
 * its worker thread applies them.
 */
public class TelnetdService extends Service {
	public static DefaultSettings	settings			= null;
	public static TelnetdSetting	settingsActivity	= null;
	public static AppInfo			appInfo				= null;
	/** ip:port the server listens on; "" while it is stopped. */
	public static String			lastState			= "";
	public static int				runningFlag			= 0;
	public static int				startedFlag			= 0;
	public static int				readyFlag			= 0;
	public static boolean			stoppedFlag			= false;
	public static int				modeFlag			= 0;
	public static int				pgb					= 0;
	public static boolean			nativeLoaded		= false;

	static {
		try {
			System.loadLibrary("telnetd");
			nativeLoaded = true;
		} catch (Throwable t) {
			Log.i("_ADJNI_", "telnetd library not loaded: " + t);
		}
	}

	/** Mode 1 encodes a password into printable text, mode 0 decodes it. */
	public static native String cd(String text, int mode);

	private static final LinkedBlockingQueue<int[]> requests = new LinkedBlockingQueue<int[]>();
	private static final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());
	private static final List<Process> shells = Collections.synchronizedList(new ArrayList<Process>());
	private static TelnetdService	service			= null;
	private static ServerSocket		serverSocket	= null;
	private static MessageDialog	addressDialog	= null;
	private Thread					worker			= null;

	@Override
	public void onCreate() {
		super.onCreate();
		if (settings == null) settings = new DefaultSettings(this);
		appInfo = new AppInfo(this);
		service = this;

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("telnetd",
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "telnetd");
		} else builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.logo)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_text));
		startForeground(1, builder.build());

		runningFlag = 1;
		worker = new Thread() {
			public void run() {
				work();
			}
		};
		worker.start();
		queueParams(1, DefaultSettings.adbdEnabled);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		runningFlag = 0;
		if (worker != null) worker.interrupt();
		stopServer();
		service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Puts a request on the worker's queue: telnetd 1 applies the server rows, adbd 1 the ADB rows. */
	public static void queueParams(int telnetd, int adbd) {
		requests.offer(new int[] {telnetd, adbd});
	}

	private void work() {
		while (runningFlag == 1) {
			if (stoppedFlag) {
				stopServer();
				stopSelf();
				return;
			}
			int[] request;
			try {
				request = requests.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (request == null) continue;
			if (request[0] == 1) applyServer();
			if (request[1] == 1) applyAdb();
		}
	}

	/** Switches ADB over the network to match the ADB rows, through su when the su row is on. */
	private static void applyAdb() {
		String line = "setprop service.adb.tcp.port " + (DefaultSettings.adbdEnabled == 1 ? "5555" : "-1")
				+ "; stop adbd; start adbd";
		String shell = DefaultSettings.adbdSuEnabled == 1 ? "su" : "sh";
		try {
			Process process = new ProcessBuilder(shell, "-c", line).redirectErrorStream(true).start();
			Log.i("_ADJNI_", "adbd switch: " + shell + " -c \"" + line + "\" exited " + process.waitFor());
		} catch (Exception e) {
			Log.i("_ADJNI_", "adbd switch failed: " + e);
		}
	}

	/** Makes the server match the settings: listening on the stored port while telnetd is enabled. */
	private static synchronized void applyServer() {
		if (DefaultSettings.telnetdEnabled == 1) {
			if (serverSocket != null && serverSocket.getLocalPort() != DefaultSettings.port) stopServer();
			startServer();
		} else stopServer();
	}

	private static synchronized void startServer() {
		if (serverSocket != null) return;
		final ServerSocket listener;
		try {
			listener = new ServerSocket();
			listener.setReuseAddress(true);
			listener.bind(new InetSocketAddress(DefaultSettings.port));
		} catch (IOException e) {
			Log.i("_ADJNI_", "telnetd can't listen on " + DefaultSettings.port + ": " + e);
			return;
		}
		serverSocket = listener;
		startedFlag = 1;
		lastState = hostAddress() + ":" + DefaultSettings.port;
		new Thread() {
			public void run() {
				while (true) {
					final Socket client;
					try {
						client = listener.accept();
					} catch (IOException e) {
						return;
					}
					sessions.add(client);
					new Thread() {
						public void run() {
							serve(client);
						}
					}.start();
				}
			}
		}.start();
	}

	/** Closes the listener and every session, and ends their shells. */
	private static synchronized void stopServer() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
		synchronized (sessions) {
			for (Socket s : sessions) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			sessions.clear();
		}
		synchronized (shells) {
			for (Process p : shells) p.destroy();
			shells.clear();
		}
		startedFlag = 0;
		readyFlag = 0;
		lastState = "";
	}

	/** The first non-loopback IPv4 address of an interface that is up, else the loopback address. */
	private static String hostAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback()) continue;
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address instanceof Inet4Address) return address.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	private static void serve(Socket client) {
		Process shell = null;
		try {
			InputStream in = client.getInputStream();
			final OutputStream out = client.getOutputStream();
			Context context = context();
			if (DefaultSettings.popupEnabled == 1 && context != null)
				showToast(context.getString(R.string.toast_client_connected, client.getInetAddress().getHostAddress()));
			TelnetFilter filter = new TelnetFilter();
			if (DefaultSettings.password != null && DefaultSettings.password.length() > 0) {
				out.write("Password: ".getBytes());
				out.flush();
				String input = readLine(in, filter);
				if (input == null || !nativeLoaded || !DefaultSettings.password.equals(cd(input, 1))) {
					out.write("\r\nLogin incorrect\r\n".getBytes());
					out.flush();
					return;
				}
			}
			shell = new ProcessBuilder("sh", "-i").redirectErrorStream(true).start();
			shells.add(shell);
			final InputStream shellOut = shell.getInputStream();
			new Thread() {
				public void run() {
					byte[] buffer = new byte[4096];
					int n;
					try {
						while ((n = shellOut.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							out.flush();
						}
					} catch (IOException e) {
					}
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}.start();
			OutputStream shellIn = shell.getOutputStream();
			byte[] buffer = new byte[4096];
			byte[] data = new byte[buffer.length + 1];
			int n;
			while ((n = in.read(buffer)) > 0) {
				shellIn.write(data, 0, filter.filter(buffer, n, data));
				shellIn.flush();
			}
		} catch (IOException e) {
		} finally {
			if (shell != null) {
				shell.destroy();
				shells.remove(shell);
			}
			try {
				client.close();
			} catch (IOException e) {
			}
			sessions.remove(client);
		}
	}

	/** Reads one line from the client, through the filter; null at the end of the stream. */
	private static String readLine(InputStream in, TelnetFilter filter) throws IOException {
		StringBuilder line = new StringBuilder();
		byte[] input = new byte[1];
		byte[] data = new byte[2];
		while (in.read(input) > 0) {
			int n = filter.filter(input, 1, data);
			for (int i = 0; i < n; i++) {
				if (data[i] == '\n') return line.toString();
				line.append((char) (data[i] & 0xff));
			}
		}
		return null;
	}

	/**
	 * Drops telnet IAC sequences from what a client sends (IAC IAC stays one 255) and turns CR LF
	 * and CR NUL into LF. A CR that ends one read is held back until the next, so output needs room
	 * for one byte more than the input.
	 */
	static class TelnetFilter {
		private int state = 0; // 0 data, 1 after IAC, 2 option byte, 3 subnegotiation, 4 IAC in it, 5 after CR

		int filter(byte[] input, int length, byte[] output) {
			int out = 0;
			for (int i = 0; i < length; i++) {
				int b = input[i] & 0xff;
				if (state == 1) {
					state = (b >= 251 && b <= 254) ? 2 : (b == 250 ? 3 : 0);
					if (b == 255) output[out++] = (byte) b;
				} else if (state == 2) {
					state = 0;
				} else if (state == 3) {
					if (b == 255) state = 4;
				} else if (state == 4) {
					state = b == 240 ? 0 : 3;
				} else {
					if (state == 5) {
						state = 0;
						if (b == '\n' || b == 0) {
							output[out++] = '\n';
							continue;
						}
						output[out++] = '\r';
					}
					if (b == 255) state = 1;
					else if (b == '\r') state = 5;
					else output[out++] = (byte) b;
				}
			}
			return out;
		}
	}

	private static Context context() {
		if (service != null) return service;
		return settingsActivity;
	}

	/** Shows text in the app's toast, on the main thread; nothing without the service or the screen. */
	public static void showToast(final String text) {
		final Context context = context();
		if (context == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ToastHelper.show(context, 8, false, text, 2000);
			}
		});
	}

	/**
	 * Starts the server when telnetd is enabled and it does not listen. With show 1, once it
	 * listens, a dialog over context tells the address to connect to, and true is returned.
	 */
	public static boolean canStart(Context context, int show, int mode) {
		if (DefaultSettings.telnetdEnabled == 1 && startedFlag == 0) startServer();
		if (show != 1 || startedFlag != 1 || readyFlag != 0) return false;
		readyFlag = 1;
		MessageDialogBuilder builder = new MessageDialogBuilder(context, R.style.WaxDialog, R.style.About_dialog, 0.80f,
				R.layout.dialog_alert, R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP, R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
		builder.setTitle(context.getString(R.string.set_alert_title));
		builder.setMessage(context.getString(R.string.dialog_server_address, lastState.replace(':', ' ')));
		builder.setPositiveButton(context.getString(R.string.alertdlg_confirm), null);
		addressDialog = builder.create(true);
		return true;
	}

	/** Dismisses dialog which: 1 is the address dialog over the settings screen. */
	public static void dismissDialogs(int which) {
		if (which == 1 && addressDialog != null) {
			addressDialog.dismiss();
			addressDialog = null;
		}
	}

	/** True when an executable su is on PATH. */
	public static boolean isRooted() {
		String path = System.getenv("PATH");
		if (path == null) return false;
		for (String dir : path.split(":")) {
			if (new File(dir, "su").canExecute()) return true;
		}
		return false;
	}
}
