/*
 * These tests run the EurotelSMS MIDlet headless in MicroEmulator and drive it by calling its
 * commandAction with its own commands and screens. They then check screen titles, text, app fields
 * and the "settings" record store. The SmsGateway server is started once for the whole class,
 * while each test starts a new app. The helpers are built around waitFor, which polls the current
 * screen. send walks from the text box to the number form and then to the result form.
 * storedSettings and storeSettings read and write record 1 as three UTF strings. The tests call
 * app.task.run() directly, so the title can be checked at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpServer;

/** The jobs of the app, run in MicroEmulator headless and pressed through the app's own commands. */
public class EurotelSMSTest {

	/**
	 * The gateway's full sms.php URL, shared by all tests; the port is one the system picked when
	 * the gateway started.
	 */
	static String gateway;
	EurotelSMS app;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system choose any free port, and the gateway's accept loop runs on its
		// own thread from then on.
		gateway = "http://127.0.0.1:" + SmsGateway.start(0).getLocalPort() + "/sms/sms.php";
	}

	/** Each test gets a new app with an empty in-memory record store, as on a first start. */
	@Before
	public void startApp() throws Exception {
		// The system class loader makes the MIDlet's class the same one the test casts to
		// EurotelSMS.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "EurotelSMS"});
		app = (EurotelSMS) MIDletBridge.getCurrentMIDlet();
		waitFor(app.tb_text);
	}

	void waitFor(Displayable screen) throws InterruptedException {
		// This polls up to 100 times 50 ms apart, about five seconds, and the assert then reports
		// whatever screen was left showing.
		for (int i = 0; i < 100 && app.display.getCurrent() != screen; i++) {
			Thread.sleep(50);
		}
		assertEquals(screen, app.display.getCurrent());
	}

	/** Pastes into the phone as a user does; it lands only in a text box that takes typing. */
	static void paste(String text) throws InterruptedException {
		Thread.sleep(200);
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
	}

	static String characters(int count) {
		// A new char array is all '\0', and replacing that with 'a' gives, for example,
		// characters(3) as "aaa".
		return new String(new char[count]).replace('\0', 'a');
	}

	static String[] storedSettings() throws Exception {
		// The false argument means the store must already exist; the app creates it on start.
		RecordStore store = RecordStore.openRecordStore("settings", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The order is server, characters per SMS, then delete flag; it has to match the order the
		// app writes.
		return new String[] {in.readUTF(), in.readUTF(), in.readUTF()};
	}

	static void storeSettings(String server, String chars, String delete) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(server);
		out.writeUTF(chars);
		out.writeUTF(delete);
		// setRecord overwrites record 1, so both the store and that record must already exist.
		RecordStore store = RecordStore.openRecordStore("settings", false);
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	void saveSettings(String server, String chars, boolean delete) {
		app.commandAction(app.cmd_settings, app.tb_text);
		app.tf_server.setString(server);
		app.tf_chars.setString(chars);
		// Choice index 0 is the delete-text option checked after a new SMS.
		app.choices.setSelectedIndex(0, delete);
		app.commandAction(app.cmd_save, app.frm_settings);
	}

	String send(String text, String number) throws InterruptedException {
		app.tb_text.setString(text);
		app.commandAction(app.cmd_send, app.tb_text);
		waitFor(app.frm_number);
		app.tf_number.setString(number);
		app.commandAction(app.cmd_ok, app.frm_number);
		waitFor(app.frm_result);
		return ((StringItem) app.frm_result.get(0)).getText();
	}

	@Test
	public void startOpensTextBoxAndStoresDefaults() throws Exception {
		assertEquals("Nová SMS", app.tb_text.getTitle());
		assertEquals(400, app.tb_text.getMaxSize());
		// The delete flag is stored as the string "1" or "0", not as a boolean.
		assertEquals("http://sms.example/sms/sms.php|50|1", String.join("|", storedSettings()));
		assertEquals(50, app.znakuInt);
	}

	@Test
	public void counterShowsCharactersAndSmsOnlyOnTextBox() throws Exception {
		app.tb_text.setString(characters(50));
		app.task.run();
		assertEquals("50/400 1 SMS", app.tb_text.getTitle());
		app.tb_text.setString(characters(120));
		app.task.run();
		// With 50 characters per SMS, 120 characters need three SMS, since 120/50 = 2.4 rounds up
		// to 3.
		assertEquals("120/400 3 SMS", app.tb_text.getTitle());
		app.commandAction(app.cmd_about, app.tb_text);
		waitFor(app.frm_about);
		// While the about form is shown, the counter must leave the text box title unchanged.
		app.tb_text.setString("");
		app.task.run();
		assertEquals("120/400 3 SMS", app.tb_text.getTitle());
	}

	@Test
	public void removeSpacesUpperCasesTheNextCharacter() throws Exception {
		app.tb_text.setString("ahoj ty jak ");
		app.commandAction(app.cmd_spaces, app.tb_text);
		assertEquals("ahojTyJak", app.tb_text.getString());
		// Pasting checks that the text box still takes typing after the command.
		paste("!");
		assertEquals("ahojTyJak!", app.tb_text.getString());
	}

	@Test
	public void sendShowsTheServersReplyOrTheError() throws Exception {
		saveSettings(gateway, "50", true);
		assertEquals("SMS odeslana na 123456789: ahoj ty", send("ahoj ty", "123456789"));
		app.commandAction(app.cmd_new, app.frm_result);
		// The characters &, =, #, + and % and a non-ASCII letter all come back unchanged, which
		// shows the app encoded the query before sending.
		assertEquals("SMS odeslana na 1: Čau & ahoj = 1#2 +3%", send("Čau & ahoj = 1#2 +3%", "1"));

		// Binding a port and then closing it leaves a port where nothing listens, so the send
		// fails and the result form shows the ConnectException.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		app.commandAction(app.cmd_new, app.frm_result);
		saveSettings("http://127.0.0.1:" + closed.getLocalPort() + "/sms/sms.php", "50", true);
		assertTrue(send("ahoj", "123").contains("java.net.ConnectException"));
	}

	@Test
	public void newSmsClearsTextOnlyWhenDeleteIsOn() throws Exception {
		for (boolean delete : new boolean[] {true, false}) {
			saveSettings(gateway, "50", delete);
			send("ahoj", "123");
			app.commandAction(app.cmd_new, app.frm_result);
			waitFor(app.tb_text);
			assertEquals(delete ? "" : "ahoj", app.tb_text.getString());
			assertEquals(0, app.frm_result.size());
		}
	}

	@Test
	public void settingsAreShownSavedAndUsed() throws Exception {
		app.commandAction(app.cmd_settings, app.tb_text);
		waitFor(app.frm_settings);
		assertEquals("http://sms.example/sms/sms.php", app.tf_server.getString());
		assertEquals("50", app.tf_chars.getString());
		assertTrue(app.choices.isSelected(0));
		// A key pressed on the form must leave the phone's event thread running.
		Thread.sleep(200);
		MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(Canvas.KEY_NUM1);

		// The characters-per-SMS value becomes 60, so 60 characters then count as a single SMS.
		saveSettings("http://127.0.0.1:1/sms.php", "60", false);
		waitFor(app.tb_text);
		assertEquals("http://127.0.0.1:1/sms.php|60|0", String.join("|", storedSettings()));
		app.tb_text.setString(characters(60));
		app.task.run();
		assertEquals("60/400 1 SMS", app.tb_text.getTitle());

		// An empty characters value is refused: the settings form stays shown and the stored
		// record keeps its old values.
		saveSettings("http://127.0.0.1:2/sms.php", "", true);
		waitFor(app.frm_settings);
		assertEquals("http://127.0.0.1:1/sms.php|60|0", String.join("|", storedSettings()));
	}

	@Test
	public void aboutShowsVersionAndBackReturnsToTextBox() throws Exception {
		app.commandAction(app.cmd_about, app.tb_text);
		waitFor(app.frm_about);
		assertEquals("1.1", ((StringItem) app.frm_about.get(0)).getText());
		Displayable[] screens = {app.frm_about, app.frm_number, app.frm_settings};
		for (Displayable screen : screens) {
			app.display.setCurrent(screen);
			waitFor(screen);
			app.commandAction(app.cmd_back, screen);
			waitFor(app.tb_text);
		}
		app.commandAction(app.cmd_back, app.tb_text);
		paste("ok");
		assertEquals("ok", app.tb_text.getString());
	}

	@Test
	public void exitDestroysTheApp() throws Exception {
		app.commandAction(app.cmd_exit, app.tb_text);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
		assertEquals(null, MIDletBridge.getMIDletContext(app));
	}

	@Test
	public void resumeAfterPauseReturnsToTextBoxAndRereadsSettings() throws Exception {
		app.commandAction(app.cmd_send, app.tb_text);
		waitFor(app.frm_number);
		// The record is changed outside the app, so resuming must read it again to pick up the new
		// url and znakuInt.
		storeSettings("http://127.0.0.1:3/sms.php", "70", "0");
		MIDletBridge.getMIDletAccess(app).pauseApp();
		MIDletBridge.getMIDletAccess(app).startApp();
		waitFor(app.tb_text);
		assertEquals("http://127.0.0.1:3/sms.php", app.url);
		assertEquals(70, app.znakuInt);
		// A second pause and resume, this time from the text box, must still leave it ready for
		// typing.
		MIDletBridge.getMIDletAccess(app).pauseApp();
		MIDletBridge.getMIDletAccess(app).startApp();
		paste("ok");
		assertEquals("ok", app.tb_text.getString());
	}

	@Test
	public void connectReadsBodyWithAndWithoutContentLength() throws Exception {
		// The stub gateway's reply carries a Content-Length header.
		assertEquals("SMS odeslana na 1: a b", TestHttp.connect(gateway + "?text=a+b&to=1"));

		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", exchange -> {
			// With the HttpServer API, a length of 0 means a chunked body with no Content-Length,
			// and the flush splits it into two parts.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write("first part, ".getBytes());
				body.flush();
				body.write("second part".getBytes());
			}
		});
		chunked.start();
		try {
			assertEquals("first part, second part",
					TestHttp.connect("http://127.0.0.1:" + chunked.getAddress().getPort() + "/"));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			chunked.stop(0);
		}
	}
}
