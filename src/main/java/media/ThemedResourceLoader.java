/*
 * Maps resource ids to PNG images in a theme folder, and supplies fixed layout numbers and Chinese
 * text lines. getResource picks a file name for the id and hands it to loadImage. loadImage builds
 * the path from the theme name given to the constructor. Nothing is cached, so each call decodes
 * the image again.
 */
package media;

import core.ResourceLoader;

import javax.microedition.lcdui.Image;

public class ThemedResourceLoader implements ResourceLoader {

	
	private String themeName = null;
	
	public ThemedResourceLoader(String resourcename) {
		this.themeName = resourcename;
	}

	/**
	 * Each call runs System.gc and sleeps 100 ms before loading, so every lookup costs at least
	 * that delay. Ids without a case, such as NO_RESOURCE, return null. ROBOT_SKIN_01 and UI_PANEL
	 * load player_robot_01 and ui because their values match those ids.
	 */
	public Object getResource(int index) {

		try {
			System.gc();
			Thread.sleep(100);
		} catch (Exception e) {
			// do nothing
		}
		
		switch (index) {
		
		case UI_MAIN:
			return loadImage("ui_main");
		case UI_FONTS:
			return loadImage("ui_fonts");
		case UI_FRAME:
			return loadImage("ui_frame");
			
		case PLAYER_ROBOT_01:
			return loadImage("player_robot_01");
		case PLAYER_ROBOT_02:
			return loadImage("player_robot_02");
		case UI:
			return loadImage("ui");
		case ROBOT:
			return loadImage("robot");
		case NUMBERS:
			return loadImage("numbers");
		case TGB:
			return loadImage("tgb");
		case FIGHTER:
			return loadImage("fighter");
		
		case HELI:
			return loadImage("heli");
		case PLAYER_ROBOT_03:
			return loadImage("player_robot_03");
		case GRASS_01:
			return loadImage("grass01");
		case GRASS_02:
			return loadImage("grass02");
		case SKY:
			return loadImage("sky");
		case TREES:
			return loadImage("trees");
		case TANK:
			return loadImage("tank");
		case SMOKE:
			return loadImage("smoke");
		case BOSS_01:
			return loadImage("boss01");
		case HP:
			return loadImage("hp");
		case BULLETS:
			return loadImage("bullets");
		case CLOUD_01:
			return loadImage("cloud01");
		case CLOUD_02:
			return loadImage("cloud02");
		case MOUNTAIN:
			return loadImage("mountain");
		case CLOUD:
			return loadImage("cloud");
		case STAR_01:
			return loadImage("star01");
		case STAR_02:
			return loadImage("star02");
		case SPACE:
			return loadImage("space");
		case METEOR:
			return loadImage("meteor");
		case PLANE:
			return loadImage("plane");
		case BOSS_03:
			return loadImage("boss03");
		case GAME_START:
			return loadImage("gamestart");
			
		case PAUSE_MENU:
			return loadImage("pause_menu");
		default:
			return null;
		}
	}

	/**
	 * With theme "abc" and name "sky", the path is /resource/abc/sky.png. On failure the name is
	 * printed and null is returned, so callers must check for null.
	 */
	public Image loadImage(String name) {
		try {
			return Image.createImage("/resource/" + themeName + "/" + name
					+ ".png");
		} catch (Exception e) {
			System.out.println("file name:" + name);
			return null;
		}
	}

	
	/**
	 * Items 0 and 1 both give 176, 2 gives 12, 3 gives 20, and any other item gives -1.
	 */
	public int getLayoutValue(int item) {

		switch (item) {
		case 0:
			return 176;
		case 1:
			return 176;
		case 2:
			return 12;

		case 3:
			return 20;
		


		}
		
		return -1;
	}

	
	public void release() {

	}
	
	
	public String[] getCreditLines() {
		return new String[] { 
				"客服电话:000-00000000",
				"客服Email:"," service@support.example",
				"示例互动娱乐",
				"数字工作室",
				"企划:张三",
				"程序:李四",
				"美术:王五" 
				};
	}

	
	public String[] getHelpLines() {
		return new String[] { "[按键说明]",  "移动:方向键", "攻击:发射键", "暂停:功能键",
				"武器切换:1", "发射特殊武器:3" };
	}

	public String[] getMessages() {

		return new String[] { "任务开始", "任务完成", "游戏结束", "警告", "游戏完成" ,
				"返回", "暂停"
				};
	}
	
}
