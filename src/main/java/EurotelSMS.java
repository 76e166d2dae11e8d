/*
 * Sends an SMS through a web gateway. The user types text in a text box and enters a number, and
 * an HTTP GET carrying the form-encoded text and the number goes to a configurable server URL. The
 * settings are the server URL, characters per SMS and whether to clear the text after sending.
 * They live as one record of three UTF strings in the record store "settings", read in startApp
 * and rewritten by changeSettings. commandAction drives the screen changes and builds requestUrl,
 * then run sends it on its own thread and shows the reply, while a timer task keeps a character
 * and SMS count in the text box title.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class EurotelSMS extends MIDlet implements CommandListener, Runnable {

	private Form frm_loading;
	Form frm_number;
	Form frm_result;
	Form frm_about;
	Form frm_settings;
	
	Command cmd_exit, cmd_back, cmd_about, cmd_send, cmd_ok, cmd_new, cmd_spaces, cmd_settings, cmd_save;
	Display display;
	/**
	 * url, znaku and mazatsms hold the three stored settings as strings, with mazatsms "1" or "0";
	 * requestUrl is written by commandAction just before the sending thread starts and is read by
	 * run.
	 */
	String url, znaku, mazatsms, requestUrl;
	/**
	 * Parsed form of znaku, kept in step with it by startApp and changeSettings and read each
	 * second by the counter task.
	 */
	int znakuInt;
	
	TextBox tb_text;
	TextField tf_number, tf_server, tf_chars;

	Timer timer;
	
	ChoiceGroup choices;
	
	RecordStore rs_nastaveni;
	ByteArrayInputStream BA;
	DataInputStream DI;
	
    public EurotelSMS() {
		tb_text = new TextBox("Nová SMS", "", 400, TextField.ANY);
    
		cmd_send = new Command("Odeslat", Command.SCREEN, 1);
		cmd_spaces = new Command("Odstranit mezery", Command.ITEM, 2);
		cmd_back = new Command("Zpět", Command.BACK, 3);
		cmd_settings = new Command("Nastavení", Command.BACK, 4);
		cmd_about = new Command("About", Command.SCREEN, 5);
		cmd_exit = new Command("Konec", Command.EXIT, 6);
		
		tb_text.addCommand(cmd_send);
		tb_text.addCommand(cmd_back);
		tb_text.addCommand(cmd_about);
		tb_text.addCommand(cmd_spaces);
		tb_text.addCommand(cmd_exit);
		tb_text.addCommand(cmd_settings);

		tb_text.setCommandListener(this);
		
		frm_loading = new Form("");
		frm_loading.append("Posílám...");
		frm_loading.setTicker(new Ticker("Please wait"));

		frm_number = new Form("Vložte číslo");
		tf_number = new TextField("", "", 20, TextField.PHONENUMBER);
		frm_number.append("\n");
		frm_number.append(tf_number);
		cmd_ok = new Command("OK", Command.OK, 1);
		frm_number.addCommand(cmd_ok);
		frm_number.addCommand(cmd_back);
		frm_number.setCommandListener(this);
		
		frm_result = new Form("Výsledek");
		frm_result.addCommand(cmd_exit);
		
		cmd_new = new Command("Nová SMS", Command.SCREEN, 1);
		frm_result.addCommand(cmd_new);
		frm_result.setCommandListener(this);
		
		frm_about = new Form("EurotelSMS");
		StringItem	si_verze = new StringItem("Verze", "1.1"),
					si_lang = new StringItem("Jazyk", "CZ"),
					si_autor = new StringItem("Autor midletu", "Jan Novák"),
					si_email = new StringItem("E-mail", "autor@mail.example"),
					si_homepage = new StringItem("Homepage", "http://apps.example");
		frm_about.append(si_verze);
		frm_about.append("\n");
		frm_about.append(si_lang);
		frm_about.append(si_autor);
		frm_about.append(si_email);
		frm_about.append(si_homepage);
		frm_about.addCommand(cmd_back);
		frm_about.setCommandListener(this);
		
		cmd_save = new Command("Uložit", Command.SCREEN, 1);
		frm_settings = new Form("Nastavení");
		tf_server = new TextField("Server", "", 50, TextField.URL);
		tf_chars = new TextField("Znaků/SMS", "", 3, TextField.NUMERIC);
		choices = new ChoiceGroup("Mazat SMS po odeslani", Choice.MULTIPLE);
		choices.append("Ano", null);
		frm_settings.append(tf_server);
		frm_settings.append(tf_chars);
		frm_settings.append(choices);
		frm_settings.append("Seznam serverů naleznete na http://apps.example/cz/eurotelsms.html");
		frm_settings.addCommand(cmd_save);
		frm_settings.addCommand(cmd_back);
		frm_settings.setCommandListener(this);
		
		timer = new Timer();
    }
    
    protected void startApp() throws MIDletStateChangeException {
    	if (display == null){ 
    		display = Display.getDisplay(this);
    		// The counter task first runs 5 s after the first start and then every second; it is
    		// scheduled once, as schedule throws for a task that is already scheduled.
    		timer.schedule(task, 5000, 1000);
    	}
    	// Setting the current screen again makes the host hide it, which stops typing into it.
    	if (display.getCurrent() != tb_text) {
    		display.setCurrent(tb_text);
    	}
    	try {
    		// Opening with create set to true makes the store on first start; the defaults written
    		// next become record 1, the only record later read or overwritten.
    		rs_nastaveni = RecordStore.openRecordStore("settings", true);
    		if (rs_nastaveni.getNumRecords() == 0) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( buffer );
				dos.writeUTF("http://sms.example/sms/sms.php"); //Defaultní hodnoty
				dos.writeUTF("50");
				dos.writeUTF("1");

				byte[] bytes = buffer.toByteArray();
				rs_nastaveni.addRecord(bytes, 0, bytes.length);
    		}
    		byte[] datas = rs_nastaveni.getRecord(1);
    		BA = new ByteArrayInputStream(datas);
    		DI = new DataInputStream(BA);
    		url = DI.readUTF();
    		znaku = DI.readUTF();
    		mazatsms = DI.readUTF();
    		rs_nastaveni.closeRecordStore();
    	} catch (Exception e) { //Chyba při načítání z RMS
		System.out.print("Chyba, řádek 563:"+e.toString());
    	}
    	// Parsed after the store is read so the counter task uses the stored characters-per-SMS
    	// value, 50 by default.
    	znakuInt = Integer.parseInt(znaku);
    }
    
    protected void pauseApp() {
    	
    }
    
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
	
	/**
	 * Each command is tested in turn; cmd_back acts only from a screen other than the text box, so
	 * on the text box itself it does nothing.
	 */
	public void commandAction(Command c, Displayable d) {
	    if (c.equals(cmd_exit)) {
	        try {
	            destroyApp(true);
	            notifyDestroyed();
	        } catch (Exception e) {}
	    }
	    // The text goes into the query form-encoded: its UTF-8 bytes, spaces as "+", letters, digits
	    // and "-_.*" unchanged and every other byte as "%XX", so "&", "=", "#" and "č" arrive as typed.
	    if (c == cmd_ok) {
    		// Shown before encoding so the loading ticker covers the whole send, until run
    		// replaces it with the result form.
    		display.setCurrent(frm_loading);
    		String msg = tb_text.getString();
    		String newmsg = "";
    		int i = 0;
    		byte[] utf8 = null;
    		try {
    			utf8 = msg.getBytes("UTF-8");
    		} catch (UnsupportedEncodingException e) {} // every MIDP phone has UTF-8
    		int delka = utf8.length;
    		for (i = 0; i < delka; i++) {
    			// Masking turns Java's signed byte into 0–255, so UTF-8 bytes above 127 compare
    			// and encode correctly.
    			int octet = utf8[i] & 0xFF;
    			if (octet == 32) {
    	    		newmsg = newmsg+"+";
    	    	} else if ((octet >= 'a' && octet <= 'z') || (octet >= 'A' && octet <= 'Z')
    	    			|| (octet >= '0' && octet <= '9') || "-_.*".indexOf(octet) >= 0) {
    	    		newmsg = newmsg+(char) octet;
    	    	} else {
    	    		// Adding 0x100 forces three hex digits and dropping the first leaves a
    	    		// zero-padded pair: octet 10 gives "10a", then "0A"; octet 0xC4 gives "1c4",
    	    		// then "C4".
    	    		newmsg = newmsg+"%"+Integer.toHexString(0x100+octet).substring(1).toUpperCase();
    	    	}
    		}
    		// The phone number is appended as entered, without the encoding applied to the text.
    		requestUrl = url+"?text="+newmsg+"&to="+tf_number.getString();
    		// The network call runs on a separate thread so this callback returns at once and the
    		// loading screen keeps drawing.
    		Thread t = new Thread(this);
    		t.start();
    	}
	    
		if (c == cmd_back && d != tb_text) {
    		display.setCurrent(tb_text);
    	}
	    
	    if (c == cmd_new) {
	    	if (mazatsms.equals("1")) {
				tb_text.setString("");
	    	}
			// frm_result holds only the single reply appended by run, so deleting item 0 empties
			// it for the next send.
			frm_result.delete(0);
			display.setCurrent(tb_text);
		}
		if (c == cmd_settings) {
    		viewSettings();
    	}
    	if (c == cmd_about) {
    		display.setCurrent(frm_about);
    	}
    	if (c == cmd_send) {
    		display.setCurrent(frm_number);
    	}
    	
    	// Removes each space and upper-cases the character after it, so "ahoj svete" becomes
    	// "ahojSvete". A trailing space is dropped. Of two spaces in a row, the second is kept as
    	// the upper case of itself, so "a  b" becomes "a b".
    	if (c == cmd_spaces) {
    		String text = tb_text.getString();
    		int length = text.length(), i = 0;
    		String text2 = "";
    		for(i = 0; i < length; ++i) {
    			if (text.substring(i, i+1).equals(" ")) {
        			if (i < length-1) {
        				text2 = text2+text.substring(i+1, i+2).toUpperCase();
        				++i;
        			}
        		} else {
        			text2 = text2+text.substring(i, i+1);
        		}
    		}
    		tb_text.setString(text2);
        }
        if (c == cmd_save) {
        	changeSettings();
        }
	}
	
	/**
	 * Fills the settings form from the values in memory; a mazatsms other than "1" or "0" leaves
	 * the checkbox as it was.
	 */
	public void viewSettings() {
		display.setCurrent(frm_settings);
		tf_server.setString(url);
		tf_chars.setString(znaku);
		if (mazatsms.equals("1")) {
			choices.setSelectedIndex(0, true); //Nastavení choice grupy při zobrazení
		}
		if (mazatsms.equals("0")) {
			choices.setSelectedIndex(0, false);
		}
	}
	/**
	 * Writes the three fields in the same order startApp reads them, then overwrites record 1
	 * rather than adding a record.
	 */
	public void changeSettings() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( buffer );
			String server = tf_server.getString();
			String chars = tf_chars.getString();
			// A non-numeric or empty value throws here, before anything is changed in memory or the
			// store is opened, so nothing is saved and the screen does not change.
			znakuInt = Integer.parseInt(chars);
			String selected;
			if (choices.isSelected(0)) {
				selected="1";
			} else {
				selected="0";
			}
			dos.writeUTF(server);
			dos.writeUTF(chars);
			dos.writeUTF(selected);
			// Memory is updated before the store is written, so the new values take effect for
			// this session even if the store write then throws.
			url = server;
			znaku = chars;
			mazatsms = selected;

			byte[] bytes = buffer.toByteArray();
			rs_nastaveni = RecordStore.openRecordStore("settings", true);
			rs_nastaveni.setRecord(1, bytes, 0, bytes.length);
			rs_nastaveni.closeRecordStore();
			display.setCurrent(tb_text);
		} catch (Exception e) { //Chyby pri ukladani do RMS
			System.out.println("Chyba, řádek 533: "+e.toString());
		}
	}
	
	/**
	 * Runs on the thread started for cmd_ok; any exception from the request becomes the reply
	 * text, so the result form always gets one item.
	 */
	public void run() {
		String s;
		try {
			s = TestHttp.connect(requestUrl);
		} catch(Exception e) {
			s = e.toString();
		}
		frm_result.append(s);
		display.setCurrent(frm_result);
	}
	
	TimerTask task = new CharCounterTask(this); // vytvoření časovače, který každou vteřinu zjišťuje počet zadaných znaků
}
