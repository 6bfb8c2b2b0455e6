/*
 * Defines the contract for a source of game images, layout numbers and text lines, all keyed by
 * integer ids. Callers pass one of the ids below to getResource and get back an Object. The three
 * text methods each return an array of lines.
 */
package core;

public interface ResourceLoader {


	
	public static final int NO_RESOURCE = 0;
	
	/**
	 * ROBOT_SKIN_01 and ROBOT_SKIN_02 share the values 1 and 2 with PLAYER_ROBOT_01 and
	 * PLAYER_ROBOT_02, so an implementation sees the same number for either name.
	 */
	public static final int ROBOT_SKIN_01 = 1;
	
	public static final int ROBOT_SKIN_02 = 2;
	
	public static final int UI_PANEL = 3;
	
	/**
	 * The UI_ ids below zero sit apart from the positive ids and never collide with them.
	 */
	public static final int UI_MAIN = -3;
	
	public static final int UI_FONTS = -2;
	
	public static final int UI_FRAME= -1;
	
	
	public static final int PLAYER_ROBOT_01 = 1;
	
	public static final int PLAYER_ROBOT_02 = 2;
	
	public static final int UI = 3;
	
	public static final int ROBOT = 4;
	
	public static final int NUMBERS = 5;
	
	public static final int TGB = 6;
	
	public static final int FIGHTER = 7;
	
	public static final int HELI = 8;
	
	public static final int PLAYER_ROBOT_03 = 9;
	
	public static final int GRASS_01 = 10;
	
	public static final int GRASS_02 = 11;
	
	public static final int SKY = 12;
	
	public static final int TREES = 13;
	
	public static final int TANK = 14;
	
	public static final int SMOKE = 15;
	
	public static final int BOSS_01 = 16;
	
	public static final int HP = 17;
	
	public static final int BULLETS = 18;
	
	public static final int CLOUD_01 = 19;
	
	public static final int CLOUD_02 = 20;
	
	public static final int MOUNTAIN = 21;
	
	public static final int CLOUD = 22;
	
	public static final int STAR_01 = 23;
	
	public static final int STAR_02 = 24;
	
	public static final int SPACE = 25;
	
	public static final int METEOR = 26;
	
	public static final int PLANE = 27;
	
	public static final int BOSS_03 = 28;
	
	public static final int GAME_START = 29;
	
	public static final int PAUSE_MENU = 30;
	
	public Object getResource(int id);
	
	public static final int ROBOT_SPRITE = 4;
	
	public static final int NUMBER_SPRITE = 5;
	
	public static final int TGB_SPRITE = 6;

	public int getLayoutValue(int item);

	public void release();

	public String[] getCreditLines();

	public String[] getHelpLines();

	public String[] getMessages();
	
}
