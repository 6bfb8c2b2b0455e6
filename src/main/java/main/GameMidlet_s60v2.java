package main;

import app.game.GameCanvas;
import app.game.GameHub;
import app.game.GameScreen;
import app.game.SplashScreen;
import game.enemy.Tank;
import core.ScreenListener;
import core.SoundManager;
import media.MidiSoundManager;
import media.ThemedResourceLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMidlet_s60v2 extends MIDlet implements ScreenListener {

	
	private Display display;
	public static GameMidlet_s60v2 instance = null;
	public static SoundManager soundManager = null;
	private boolean ready = false;
	/**
	 * -5 matches no SCREEN_ constant, so the first setScreen call always proceeds.
	 */
	private int screenState = -5;
	private static final String RECORD_STORE_NAME ="ranger_sud";
	
	public GameMidlet_s60v2() {

		display = Display.getDisplay(this);
		// Runs before the splash is shown, so the sound manager and resources exist first.
		this.initialize();
		// Show the splash screen.
		display.setCurrent(new SplashScreen("176decolor"));
	}

	public void initialize() {

		GameHub.setScreenListener(this);

		GameHub.setSoundManager(new MidiSoundManager());
		GameHub.initResources(new ThemedResourceLoader("176decolor"));
		GameHub.KEY_SELECT = -6;
		GameHub.KEY_BACK = -7;

		// Set before the settings load, so isRunning is true even if loading fails.
		ready = true;
		// Load the stored settings.
		persistSettings(1);
	}
	
	public boolean isRunning() {
		return ready;
	}
	protected void startApp() throws MIDletStateChangeException {
		// Assumes the current displayable is a GameScreen whenever screenState is SCREEN_GAME. The
		// pause menu opens only in play, as for the pause command.
		if(screenState==SCREEN_GAME){
			((GameScreen) display.getCurrent()).commandAction(null, null);
		}
	}
	protected void pauseApp() {
		if(screenState==SCREEN_GAME){
			((GameScreen) display.getCurrent()).commandAction(null, null);
		}
	}
	
	public synchronized void setScreen(int state) {
		// A request for the current screen is ignored, so no new canvas is built.
		if (state == screenState) {
			return;
		}
		
		// Assigned before the switch, so an unknown state is stored without changing the display.
		screenState = state;
		switch (state) {
		case SCREEN_GAME:
			collectGarbage();
			final GameScreen game = new GameScreen();
			display.setCurrent(game);
			game.start();
			break;
			
		case SCREEN_MENU:
		case SCREEN_OVER:
			
			collectGarbage();
			// SCREEN_MENU opens the title menu, SCREEN_OVER the records.
			GameCanvas menu = new GameCanvas(state==SCREEN_MENU ? GameCanvas.MODE_INTRO : GameCanvas.MODE_RECORDS);
			display.setCurrent(menu);
			
			break;
		case SCREEN_EXIT:
			exitGame();
			break;
		}
		return;
	}
	
	private void collectGarbage(){
		
		System.gc();
		try{
			Thread.sleep(100);
		}catch(Exception e){
			//do nothing
		}
		
		
	}

	
	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		
	}
	
	public void exitGame(){
		// Settings are saved before notifyDestroyed; any exception is swallowed.
		try {
			// Save the current settings.
			persistSettings(0);
			
			collectGarbage();
			destroyApp(false);

			notifyDestroyed();
		} catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * Mode 0 saves the settings, mode 1 loads them. An empty store is always
	 * filled with the current settings.
	 */
	private void persistSettings(int mode){
		
		SoundManager soundManager = GameHub.getSoundManager();
		
		RecordStore rc = null;
		byte[] settings = null;
		try {

			// Creates the store when it does not exist yet.
			rc = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			RecordEnumeration re = rc.enumerateRecords(null,null,true);
			// In either mode an empty store is written from current values. Byte 0 holds the
			// music flag, byte 1 the Tank flag, 1 meaning on.
			if (rc.getNumRecords() == 0) {
				settings = new byte[] {
						 soundManager.isSoundEnabled()? (byte) 1:(byte) 0,
						(byte)(Tank.isAutoFire()? 1 : 0)
						 };
				rc.addRecord(settings, 0, settings.length);
			} else {
				switch(mode){
				case 0:
					settings = new byte[] {
							soundManager.isSoundEnabled()? (byte) 1:(byte) 0,
							(byte)(Tank.isAutoFire()? 1 : 0)
					};
					// Record id 1 is the first record added to a fresh store.
					rc.setRecord(1, settings, 0, settings.length);
					break;
					
				case 1:
					settings = re.nextRecord();
					soundManager.setSoundEnabled(settings[0]==1);
					Tank.setAutoFire((settings[1]==1));
					break;
					
				}
				
				
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				// rc is null if opening failed; the resulting exception is swallowed.
				rc.closeRecordStore();
			}catch(Exception e){
				//do nothing
			}
		}
		
		
	}

	public int[][] syncScores(int[][] scores) {
		return GameHub.syncScores(scores);
	}
}
