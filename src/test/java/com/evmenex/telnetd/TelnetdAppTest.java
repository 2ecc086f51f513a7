/*
 * Drives the telnet app end to end under Robolectric. Each test resets the shared static state of
 * TelnetdService and stores a free port; most then start the service, open the settings screen and
 * click list rows by position. They check the resulting toasts, dialogs, stored settings and real
 * socket traffic. Rows are addressed by index, so the tests depend on the list order: 16 rows,
 * with the heading at 0 and privacy at 15. Helpers idle the main looper after every action, and
 * await polls for conditions that server threads set.
 */
package com.evmenex.telnetd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.settings.store.DefaultSettings;
import com.evmenex.droidsender.delegate.DoodleLayoutRes;
import com.evmenex.droidsender.delegate.MessageDialog;
import com.evmenex.ui.AboutDialog;
import com.evmenex.ui.HelpDialog;
import com.evmenex.ui.TelnetdSetting;

@RunWith(RobolectricTestRunner.class)
public class TelnetdAppTest {
	Application app;
	int port;
	/**
	 * Kept so tearDown can destroy a started service; it stays null when a test never starts one,
	 * or is set to null once a test has destroyed it.
	 */
	ServiceController<TelnetdService> service;
	TelnetdSetting screen;
	ListView list;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The host's part: a device has external storage (Environment.isExternalStorageManager reads it).
		ShadowEnvironment.addExternalDir("sdcard");
		// Static fields on TelnetdService survive between tests in one JVM, so they are put back
		// to a known start here.
		TelnetdService.settings = null;
		TelnetdService.stoppedFlag = false;
		TelnetdService.readyFlag = 0;
		DoodleLayoutRes.layoutMode = 2;
		// A fresh free port per test keeps tests from clashing with a server left listening by
		// another; it is stored before any screen or service reads the settings.
		port = freePort();
		new DefaultSettings(app).setPort(port);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the OS pick a free port. The socket is closed before returning, so
		// the port is only likely, not certain, to be free when the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for a condition that another thread makes true. */
	static void await(String what, java.util.function.BooleanSupplier condition) throws Exception {
		// 200 tries with a 50 ms sleep give the 10 s limit. The looper is idled on each try so
		// that work other threads post to the main thread also runs.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// The condition is read once more so the assertion reflects the final state when time runs
		// out.
		assertTrue(what, condition.getAsBoolean());
	}

	void startService() throws Exception {
		service = Robolectric.buildService(TelnetdService.class).create().startCommand(0, 1);
		// lastState holds host:port (the address test splits it on ':'), so its ending confirms
		// the server bound the stored port.
		await("server listens", () -> TelnetdService.startedFlag == 1 && TelnetdService.lastState.endsWith(":" + DefaultSettings.port));
	}

	/** Opens the screen past the first-run prompts: privacy agreed, overlay asked for before. */
	void openScreen() {
		DefaultSettings settings = new DefaultSettings(app);
		// Accepting privacy and marking the granted version as current skips the two first-run
		// dialogs that firstRunAsksForPrivacyThenForTheOverlay walks through. settings is cleared
		// after the save so that no earlier cached copy is used.
		settings.setPrivacyAccepted(1);
		DefaultSettings.grantedVersion = DefaultSettings.currentVersion;
		settings.save();
		TelnetdService.settings = null;
		launch();
	}

	void launch() {
		ActivityController<TelnetdSetting> controller = Robolectric.buildActivity(TelnetdSetting.class).setup();
		screen = controller.get();
		list = screen.findViewById(R.id.telnetdSettingList);
		idle();
	}

	View row(int position) {
		// A null convert view makes getView build a fresh row on each call, so rows read after a
		// click show the current state.
		return list.getAdapter().getView(position, null, list);
	}

	void click(int position) {
		// The position doubles as the item id.
		list.performItemClick(row(position), position, position);
		idle();
	}

	int checkIcon(int position) {
		ImageView check = row(position).findViewById(R.id.itemCheck);
		// Returns the drawable resource the check icon was made from: btnchecked for an option
		// that is on, btncheck for one that is off.
		return shadowOf(check.getDrawable()).getCreatedFromResId();
	}

	static String toastText() {
		idle();
		// Empty when no toast has been shown. Otherwise it reads the tv_toast view of the app's
		// own toast layout.
		if (ShadowToast.getLatestToast() == null) return "";
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void press(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
		idle();
	}

	/** Clicks a row, types text into its dialog's field and confirms; returns the dialog. */
	Dialog enter(int position, int inputId, int confirmId, String text) {
		click(position);
		// The clicked row must open a dialog; getLatestDialog returns the one it just showed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(inputId)).setText(text);
		press(dialog, confirmId);
		return dialog;
	}

	/** Connects a telnet client, sends each line after the text before it shows, returns all read. */
	String telnet(int port, String... exchange) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Reads time out after 200 ms so the loop can idle the main looper between reads. The
			// whole exchange gives up after 10 s.
			socket.setSoTimeout(200);
			InputStream in = socket.getInputStream();
			StringBuilder seen = new StringBuilder();
			byte[] buffer = new byte[1024];
			long end = System.currentTimeMillis() + 10000;
			// exchange alternates text to wait for and text to send, matched against everything
			// seen so far. When exchange[i] has shown, exchange[i+1] is written and i moves two
			// on. For echo: "" matches at once and the echo line is sent; the loop then waits for
			// "hello-2", after which i becomes 3 and the loop ends.
			for (int i = 0; i < exchange.length && System.currentTimeMillis() < end; ) {
				if (seen.indexOf(exchange[i]) >= 0) {
					if (++i < exchange.length) socket.getOutputStream().write(exchange[i++].getBytes(StandardCharsets.UTF_8));
					continue;
				}
				try {
					int n = in.read(buffer);
					// A negative count means the server closed the connection; whatever was read
					// is still returned.
					if (n < 0) break;
					seen.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				} catch (java.net.SocketTimeoutException e) {
				}
				idle();
			}
			return seen.toString();
		}
	}

	String echo(int port, String word) throws Exception {
		// The shell must evaluate $((1+1)), so seeing word-2 proves that a command ran and not
		// just that the typed line was echoed back.
		return telnet(port, "", "echo " + word + "-$((1+1))\r\n", word + "-2");
	}

	@Test
	public void screenShowsItsRowsAndTheStoredSettings() throws Exception {
		DefaultSettings settings = new DefaultSettings(app);
		settings.setAdbdEnabled(1);
		// Stored passwords are in cd's encoded form; mode 1 encodes and mode 0 decodes, as
		// cdRoundTripsAndPrintsHex shows.
		settings.setPassword(TelnetdService.cd("pw", 1));
		openScreen();
		assertEquals(16, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.set_telnetd_title), ((TextView) row(0).findViewById(R.id.itemTextTitle)).getText());
		assertEquals(app.getString(R.string.set_privacy_prompt), ((TextView) row(15).findViewById(R.id.itemTitle)).getText());
		// Row 1 is the server switch and row 5 the adb switch, both on; row 6, the su switch,
		// stays off.
		assertEquals(R.drawable.btnchecked, checkIcon(1));
		assertEquals(R.drawable.btnchecked, checkIcon(5));
		assertEquals(R.drawable.btncheck, checkIcon(6));
		assertEquals(String.valueOf(port), ((TextView) row(2).findViewById(R.id.itemText)).getText().toString());
		assertEquals("********", ((TextView) row(3).findViewById(R.id.itemText)).getText().toString());
	}

	@Test
	public void firstRunAsksForPrivacyThenForTheOverlay() {
		// launch without openScreen, so the first-run privacy and overlay prompts appear.
		launch();
		MessageDialog privacy = screen.privacyDialog;
		assertEquals(app.getString(R.string.set_privacy_content), text(privacy, R.id.adg_message));
		press(privacy, R.id.adg_confirm_btn);
		assertNull(screen.privacyDialog);
		assertNotNull(screen.permissionDialog);
		press(screen.permissionDialog, R.id.adg_confirm_btn);
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());

		// Reopened later from row 15, the privacy dialog hides its cancel button, so it can only
		// be acknowledged.
		click(15);
		assertNotNull(screen.privacyDialog);
		assertEquals(View.GONE, screen.privacyDialog.negativeButton.getVisibility());

		// Resetting privacyAccepted to 0 and relaunching brings the prompt back; declining it
		// finishes the screen.
		TelnetdService.settings = null;
		app.getSharedPreferences("telnetd_settings", 0).edit().putInt("privacyAccepted", 0).commit();
		launch();
		press(screen.privacyDialog, R.id.adg_cancel_btn);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void addressDialogShowsAndAClientGetsAShell() throws Exception {
		startService();
		// With overlay drawing already allowed, confirming privacy skips the overlay prompt and
		// leads straight to the address dialog.
		ShadowSettings.setCanDrawOverlays(true);
		launch();
		press(screen.privacyDialog, R.id.adg_confirm_btn);
		MessageDialog address = (MessageDialog) ShadowDialog.getLatestDialog();
		assertTrue(text(address, R.id.adg_message).endsWith("telnet " + TelnetdService.lastState.split(":")[0] + " " + port));
		assertTrue(echo(port, "hello").contains("hello-2"));
	}

	@Test
	public void telnetdRowStopsAndStartsTheServer() throws Exception {
		startService();
		openScreen();
		click(1);
		assertEquals(app.getString(R.string.set_telnetd_toast_close), toastText());
		await("server stopped", () -> TelnetdService.startedFlag == 0);
		// lastState is emptied while the server is stopped.
		assertEquals("", TelnetdService.lastState);
		assertEquals(R.drawable.btncheck, checkIcon(1));
		click(1);
		assertEquals(app.getString(R.string.set_telnetd_toast_open), toastText());
		await("server listens again", () -> TelnetdService.startedFlag == 1);
		assertTrue(echo(port, "again").contains("again-2"));

		// With the service destroyed, a click on the server row finishes the screen instead of
		// toggling.
		service.destroy();
		service = null;
		click(1);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void portRowMovesTheServerAndRefusesBadPorts() throws Exception {
		startService();
		openScreen();
		// A refused port shows the wrong-port toast and leaves the stored port unchanged.
		enter(2, R.id.PortInput, R.id.PortConfirm, "80");
		assertEquals(app.getString(R.string.set_port_toast_wrong), toastText());
		assertEquals(port, DefaultSettings.port);

		int newPort = freePort();
		Dialog dialog = enter(2, R.id.PortInput, R.id.PortConfirm, String.valueOf(newPort));
		assertEquals(newPort, new DefaultSettings(app).port);
		await("server moved", () -> TelnetdService.lastState.endsWith(":" + newPort));
		assertTrue(echo(newPort, "moved").contains("moved-2"));

		// Once row 1 has stopped the server, the port row opens no new dialog, so the latest is
		// still the earlier one.
		click(1);
		click(2);
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void passwordRowGuardsTheShell() throws Exception {
		startService();
		openScreen();
		enter(3, R.id.PasswdInput, R.id.PasswdConfirm, "secret");
		assertEquals(TelnetdService.cd("secret", 1), new DefaultSettings(app).password);
		assertEquals("********", ((TextView) row(3).findViewById(R.id.itemText)).getText().toString());
		TelnetdService.nativeLoaded = false; // without the library a new password can't be encoded
		enter(3, R.id.PasswdInput, R.id.PasswdConfirm, "other");
		TelnetdService.nativeLoaded = true;
		// The failed encode left the earlier password stored.
		assertEquals(TelnetdService.cd("secret", 1), new DefaultSettings(app).password);

		assertTrue(telnet(port, "Password: ", "wrong\r\n", "Login incorrect").contains("Login incorrect"));
		// CR NUL is the telnet form of a bare carriage return, which the filter turns into a line
		// end. The empty step matches at once, so the echo follows immediately.
		assertTrue(telnet(port, "Password: ", "secret\r\0", "", "echo in-$((2+2))\n", "in-4").contains("in-4"));

		click(3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is filled with the decoded current password.
		assertEquals("secret", text(dialog, R.id.PasswdInput));
		((TextView) dialog.findViewById(R.id.PasswdInput)).setText("");
		press(dialog, R.id.PasswdConfirm);
		assertEquals("", DefaultSettings.password);
		assertTrue(echo(port, "open").contains("open-2"));
	}

	@Test
	public void autoStartRowDecidesTheBootStart() {
		openScreen();
		click(8);
		assertEquals(1, new DefaultSettings(app).autoStart);
		// Clears earlier starts so that only the one triggered by the boot broadcast is seen.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.evmenex.telnetd.TelnetdService", started.getAction());

		click(8);
		assertEquals(0, new DefaultSettings(app).autoStart);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void popupRowShowsConnectingClients() throws Exception {
		startService();
		openScreen();
		click(9);
		assertEquals(app.getString(R.string.set_popup_open), toastText());
		echo(port, "pop");
		// Polls the latest toast because the connect toast is raised when the server accepts the
		// client, on another thread.
		await("connect toast", () -> toastText().equals(app.getString(R.string.toast_client_connected, "127.0.0.1")));
	}

	@Test
	public void screenOnRowSetsAndClearsKeepScreenOn() {
		openScreen();
		click(10);
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		click(10);
		assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void helpAndAboutRowsOpenTheirDialogs() throws Exception {
		startService();
		openScreen();
		click(12);
		assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
		click(14);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		assertEquals("Version: 1.0", text(about, R.id.VersionInfo));
		assertEquals("Address: " + TelnetdService.lastState, text(about, R.id.Ipaddr));
	}

	@Test
	public void backKeyAsksToStopAndExit() throws Exception {
		startService();
		openScreen();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Cancel sends the user home with the service still running; confirm stops the service and
		// finishes the screen.
		press(screen.exitDialog, R.id.adg_cancel_btn);
		assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(TelnetdService.stoppedFlag);

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(screen.exitDialog, R.id.adg_confirm_btn);
		assertTrue(TelnetdService.stoppedFlag);
		assertTrue(screen.isFinishing());
		await("service stopped itself", () -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(0, TelnetdService.startedFlag);
	}

	static String getprop(String name) {
		try {
			// Runs the external getprop program and returns its trimmed output. An IOException,
			// for example when the program is absent, fails the test.
			Process p = new ProcessBuilder("getprop", name).start();
			return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	boolean switched(String shell, String port) {
		// Only the first _ADJNI_ line that starts with the given shell's switch command and ends
		// in exited 0 is checked. The result then depends on both adb properties holding the
		// expected values.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("_ADJNI_")) {
			if (item.msg.startsWith("adbd switch: " + shell + " -c") && item.msg.endsWith("exited 0"))
				return getprop("service.adb.tcp.port").equals(port) && getprop("init.svc.adbd").equals("running");
		}
		return false;
	}

	@Test
	public void adbRowSwitchesAdbOverTheNetwork() throws Exception {
		// If ANDROID_PROPS is unset, getenv returns null and the File constructor throws.
		new java.io.File(System.getenv("ANDROID_PROPS")).delete();
		startService();
		openScreen();
		click(5);
		assertEquals(app.getString(R.string.set_adbd_toast_open), toastText());
		await("adb on port 5555", () -> switched("sh", "5555"));
		// Clears the log so the earlier switch line can't satisfy the next check.
		ShadowLog.clear();
		click(5);
		await("adb off", () -> switched("sh", "-1"));
	}

	@Test
	public void suRowSwitchesAdbThroughSu() throws Exception {
		new java.io.File(System.getenv("ANDROID_PROPS")).delete();
		startService();
		openScreen();
		click(6);
		assertEquals(app.getString(R.string.set_adbdsu_toast_open), toastText());
		assertEquals(1, new DefaultSettings(app).adbdSuEnabled);
		await("switch through su", () -> switched("su", "-1"));
	}

	@Test
	public void telnetFilterDropsCommandsAndEndsLinesWithLf() {
		TelnetdService.TelnetFilter filter = new TelnetdService.TelnetFilter();
		byte[] out = new byte[32];
		// 'a', then IAC WILL 1 (dropped), 'b', then a subnegotiation from IAC SB to IAC SE
		// (dropped with its 'x'), then IAC IAC (one literal 255), then IAC NOP (dropped). CR LF
		// and CR NUL each become LF. The trailing CR is held back, and the next call emits it
		// before 'e' as CR e.
		byte[] in = {'a', (byte) 255, (byte) 251, 1, 'b', (byte) 255, (byte) 250, 24, 0, 'x', (byte) 255, (byte) 240,
				(byte) 255, (byte) 255, (byte) 255, (byte) 241, '\r', '\n', 'c', '\r', 0, 'd', '\r'};
		int n = filter.filter(in, in.length, out);
		assertArrayEquals(new byte[] {'a', 'b', (byte) 255, '\n', 'c', '\n', 'd'}, java.util.Arrays.copyOf(out, n));
		n = filter.filter(new byte[] {'e'}, 1, out);
		assertArrayEquals(new byte[] {'\r', 'e'}, java.util.Arrays.copyOf(out, n));
	}

	@Test
	public void cdRoundTripsAndPrintsHex() {
		assertTrue(TelnetdService.nativeLoaded);
		// An 8-character input gives 16 lowercase hex digits, and changing one character changes
		// the output. Mode 0 decodes it back, and an empty string stays empty.
		String coded = TelnetdService.cd("pa ss:Z~", 1);
		assertTrue(coded.matches("[0-9a-f]{16}"));
		assertNotEquals(TelnetdService.cd("pa ss:Y~", 1), coded);
		assertEquals("pa ss:Z~", TelnetdService.cd(coded, 0));
		assertEquals("", TelnetdService.cd("", 1));
	}
}
