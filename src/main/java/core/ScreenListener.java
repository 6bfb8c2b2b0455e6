/*
 * Lets screens ask whether the host runs, switch screens by index, where SCREEN_EXIT is -1, and
 * exchange score tables.
 */
package core;

public interface ScreenListener {

	public static final int
			STATE_NONE = 0,STATE_PLAY = 1;
			

	public boolean isRunning();

	public void setScreen(int index);

	
	public static final int SCREEN_MENU = 0;
	public static final int SCREEN_GAME = 1;
	public static final int SCREEN_OVER = 2;
	public static final int SCREEN_EXIT = SCREEN_MENU - 1;

	public int[][] syncScores(int[][] scores);

}
