package classes;

import game.Almaznik;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class FriendNumberForm extends Form implements FormListener, CommandListener, ItemCommandListener {
	
	private NumberSender sender;

	public TextField numberField;  // Where to enter the number.
	
	private ChoiceGroup encodeChoice;

	private StringItem actionItem;  // The button item

	// Command objects.
	private Command backCommand = new Command(Game.strings[Game.rightLabelIndex], Command.BACK, 1);
	private Command okCommand = new Command(Game.strings[Game.sendTextId], Command.SCREEN, 1);
	
	// A flag checking for whether or not the form is in the middle of sending.
	private boolean sending;
	
	// The FormListener object to communicate with.
	private FormListener listener = null;
	
	public FriendNumberForm(String title, FormListener listener) {

		super(title);

		this.listener = listener;
		
    	// Create the number text field
    	this.numberField = new TextField(Game.strings[Game.numberTextId], null, 15, TextField.PHONENUMBER);
    	this.append (this.numberField);
				
		// Create the encoding option checkbox.
		this.encodeChoice = new ChoiceGroup (null, Choice.MULTIPLE);
		this.encodeChoice.append(Game.strings[Game.encodeTextId], null);
		this.append(this.encodeChoice);
				
		// Set the form's commands.
		this.addCommand(okCommand);
		this.addCommand(backCommand);

		// Create the buttons.
		this.actionItem = new StringItem ("", Game.strings[Game.sendTextId], StringItem.BUTTON);
		this.actionItem.setLayout (Item.LAYOUT_CENTER);
		this.append (this.actionItem);
		this.actionItem.setDefaultCommand(okCommand);
		
		// Set the listeners.
		this.actionItem.setItemCommandListener(this);
		this.setCommandListener(this);
		
		// Sends the message and reports back to this form.
		this.sender = new NumberSender(this);
	}  // End of constructor.
	
	// Handle button clicks.
	private void handleCommand(int i) {
		// If the form is in the middle of sending something, ignore this command.
		if (sending == true) {
			// Both the OK and Back commands are dropped while a send is pending, until onSent or
			// onError clears the flag.
			return;
		}
		switch (i) {
		// OK command.
		case 0: 
			// If no number is present, don't bother continuing.
			if (this.sending == false && !this.numberField.getString().equals(""))
			{	
				// If this command wasn't blocked, set the sending flag to true.
				this.sending = true;
				
				// Storage failures are only printed, so the message is still sent even when the
				// number could not be saved.
				try // Code to write number to database
				{	
					// Replace any previously stored number; the store may not exist yet.
					try {
						RecordStore.deleteRecordStore("frndNumRMS");
					} catch(Exception e) {
					}
						
					// The store is recreated empty, so it holds at most one record: the last
					// number entered.
					RecordStore store = RecordStore.openRecordStore("frndNumRMS", true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					DataOutputStream dos = new DataOutputStream(baos);						
					dos.writeUTF(this.numberField.getString()); 
					// The record is one writeUTF value, a two-byte length followed by modified
					// UTF-8, so any reader must use readUTF.
					try {
						store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
					} finally {
						store.closeRecordStore();
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// Default text comes from the FriendSMS application property.
				String text = Almaznik.instance.friendSms;
				
				// Encode it if selected.
				if (this.encodeChoice.isSelected(0)) {
					// Only the message body is encoded; the number is always sent as typed.
					text = StringEncoder.encode(text).toString();
				}
				
				// Send the message.
				this.sender.send(this.numberField.getString(), text);				
			}
			break;

		// Back to game
		case 1:
			// The event is posted before the menu is shown, and no listener is told when the user
			// leaves with Back.
			Game.instance.level.dialog.onEvent((byte) 100, null, null);
		    Game.mainCanvas.setScreen(Game.instance);
		    Display.getDisplay(Almaznik.instance).setCurrent(Game.mainCanvas);
			break;
		}		
	}
	
	// Button click callback.
	public final void commandAction(Command c, Item item) {
		// The button's default command is the OK command, so a press maps to the same send path.
		if (item == this.actionItem) {
			this.handleCommand(0);
		}
	}
	
	// Command callback.
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			this.handleCommand(0);
		} else if (command == backCommand) {
			this.handleCommand(1);
		}
	}
	
	// Sending has started: back to the menu.
	public final void onSending() {
		// The listener is notified first, then the main menu is rebuilt and displayed over this
		// form.
		this.listener.onSending();
		
		Game.mainCanvas.setScreen(Game.instance);
		Display.getDisplay(Almaznik.instance).setCurrent(Game.mainCanvas);
	}
	
	// Callback after a successful send.
	public final void onSent() {
		// The flag is cleared before the listener runs, so the listener may start a new send.
		this.sending = false;
		this.listener.onSent();
	}
	
	// Callback after a failed send.
	public final void onError(Throwable error) {
		this.sending = false;		
		this.listener.onError(error);
	}
} // End of class.
