import java.util.TimerTask;

/**
 * Every second, while the text box is on screen, shows the character count and the number of SMS
 * it would take.
 */
class CharCounterTask extends TimerTask { // timer task
	private final EurotelSMS owner;
	
	CharCounterTask(EurotelSMS owner) {
		this.owner = owner;
	}
	
	public void run() {
		if (this.owner.display.getCurrent() == this.owner.tb_text) {
			int smsek = 0;
			int size = this.owner.tb_text.size();
			if (size > this.owner.znakuInt) {
				// Multi-part messages give 3 characters per part to overhead: with 50 per SMS, 120
				// characters gives 120/47 = 2 with a remainder, so 3 SMS. A part holds at least one
				// character, as a setting of 3 or less leaves none.
				int part = Math.max(this.owner.znakuInt-3, 1);
				smsek = size/part;
				if (smsek*part < size) {
					smsek++;
				}
			} else {
				smsek=1;
			}
			this.owner.tb_text.setTitle(size+"/400 "+smsek+" SMS");
		}
	}
}
