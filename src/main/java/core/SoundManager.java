package core;

/**
 * Base class for sound operations.
 *
 */
public abstract class SoundManager {

	protected boolean soundEnabled = true;
	protected int volume = 100;

	final public static String[] TRACK_NAMES = { "main", 	//主界面音效
			"process", 	//游戏流程音效
			"clear", //过关
			"over", //结束
			"boss", 	//BOSS出现
			"complete" 	//游戏完成

	};

	/**
	 * Each TRACK_ value indexes TRACK_NAMES, so reordering that array changes which file each
	 * constant plays.
	 */
	final public static int TRACK_MAIN = 0;
	
	final public static int TRACK_PROCESS = 1;
	
	final public static int TRACK_CLEAR = 2;
	
	final public static int TRACK_OVER = 3;
	
	final public static int TRACK_BOSS = 4;
	
	final public static int TRACK_COMPLETE = 5;
	
	public int getVolume() {
		return this.volume;
	}
	/**
	 * Only stores the value; onVolumeChanged is not called here.
	 */
	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Enables or disables sound effects. All effects will be stopped if the
	 * switch is turned off.
	 * 
	 * @param on
	 *            <code>true</code> to turn on; <code>false</code> to turn off.
	 */
	public void setSoundEnabled(boolean on) {
		this.soundEnabled = on;
		// Only switching off stops playback; switching on does not resume any track.
		if (!soundEnabled) {
			stopAll();
		}
	}

	/**
	 * Applies a new volume.
	 */
	abstract public void onVolumeChanged(int volume);

    /**
	 * Plays the specified track
	 */
	abstract public void playTrack(int index, int loopCount);

	/**
	 * Stops playing all sound tracks.
	 */
	public void stopAll() {
	}

	/**
	 * Replays the current track.
	 */
	abstract public void replayCurrent();

}
