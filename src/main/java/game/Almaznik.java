/*
 * MIDlet entry point. The first startApp reads the FriendSMS property and an indirectly named link
 * property, then starts a new Game. Later startApp calls, after pauseApp, only resume it.
 */
package game;

import classes.Game;

import javax.microedition.midlet.MIDlet;

public final class Almaznik extends MIDlet {

	public static Almaznik instance;
	
	public String wapLinkName; 
	public String friendSms;	
	
    private boolean paused = false;
	
    public Almaznik()
    {
    	instance = this;
    }
    
    protected final void startApp() {  	 
    	// The paused flag set by pauseApp marks a resume, so no second Game is built.
    	if (this.paused) {
    		Game.instance.onResume();
    		this.paused = false;
    		return;
    	}
    	
    	// WapLinkName names another property, whose value becomes wapLinkName; if it is absent,
    	// wapLinkName stays null.
    	String linkProperty = getAppProperty("WapLinkName");
    	if (linkProperty != null)
    		wapLinkName = getAppProperty(linkProperty);
    	friendSms = getAppProperty("FriendSMS");    		
    	new Game().startGame();
    }
    
    protected final void pauseApp() {
      // Pause all current activity, and 
      // set the paused flag to true.
      Game.instance.stopAllSounds();
      paused = true;
    }
    
    protected final void destroyApp(boolean unconditional) {
      try {
			Game.saveOptions();
      } catch (Exception e) {
      }
    }
    
    public final void quit() {
        try {
			Game.saveOptions();
        } catch (Exception e) {
        }
        notifyDestroyed();
    }
    
} // End of class.
