/*
 * Shows the title screen and its sub-screens (intro menu, game-type and stage chooser, records,
 * help or credit text, options and credits) on a Canvas that has its own repaint thread running
 * about every 40 ms. The constructor takes shared images and the offscreen graphics from GameHub,
 * loads the sprite sheet and the frame strip, starts the title track and then the thread. run
 * calls repaint and serviceRepaints in a loop, and paint branches on mode, moving scrollOffset by
 * one tile per frame so the strip slides before a screen's contents appear. keyPressed turns raw
 * keys into game actions and passes them to one handler per mode. The handlers change mode,
 * selection, slot or settings, and the next frame draws from those fields. Firing in the game-type
 * chooser passes the type and stage to GameScreen, stops the thread, drops the images and asks the
 * screen listener for the game screen.
 */
package app.game;

import app.game2.Sprite;
import core.ResourceLoader;
import core.ScreenListener;
import core.SoundManager;
import game.enemy.Tank;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable for the frame loop and CommandListener for the single soft-key command added
 * when the canvas is not full screen.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Target frame period in milliseconds; run sleeps whatever remains of it after a frame, but
     * never less than 2 ms.
     */
    public static final int FRAME_MS = 40;
    /**
     * Rows 0 to 4 are the destination x, y, w and h of the five menu buttons; row 5 holds source
     * offsets into the sprite sheet. Every entry is shifted by Sprite.SHIFT_A and SHIFT_B,
     * so the tables depend on those values when the instance is built.
     */
    private int[][] menuRects =
    {
        {
            181436508 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            72365093 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            51389466 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            16780296 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            146827339 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            90193966 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            23072779 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            106974262 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            112218169 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            97535026 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            146827339 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            141583433 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            23072779 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            181436508 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            164656212 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            51389466 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            16780296 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            200313958 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            228630644 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
    };
    /**
     * Rows 0 to 2 are sheet source rectangles for the labels of the three bars; row 3 is the
     * source of one bar segment; rows 4 and 5 are the sources of the two choice buttons, and the
     * width and height in row 4 also size the yellow highlight behind the chosen button.
     */
    private int[][] barRects =
    {
        {
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            142632006 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            97535026 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            170948692 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            97535026 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            200313954 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            97535026 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            119559229 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            228630644 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            11536390 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            97535026 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            102778932 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            97535026 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            102778932 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
    };
    /**
     * Rows 0 and 1 are the sheet sources for the sound and auto-fire labels; row 2 is drawn when a
     * setting is on and row 3 when it is off; row 4 is the marker drawn over the selected row's
     * label. The size in row 0 also sets the layout of both rows.
     */
    private int[][] optionRects =
    {
        {
            200313958 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            137388098 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            22024203 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            228630644 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            22024203 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            200313958 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            114315319 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            22024203 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            200313958 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            159412301 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            22024203 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            170948695 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            228630644 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            6292484 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            6292484 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
    };
    /**
     * Row 0 is the heading, rows 1 to 3 are the three column headers, and rows 4 and 5 are the
     * marks drawn for an entry whose flag in records[1] is 0 or 1. The height in row 0 also sets
     * the row spacing, and the width in row 1 sets the column spacing.
     */
    private int[][] recordRects =
    {
        {
            200313856 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            23072782 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169778 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            20975630 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            200313958 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            182485080 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            20975627 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            200313958 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            205557859 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            20975627 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            200313958 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            228630638 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            68169763 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            20975627 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            131095619 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            228630644 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            16780297 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            148924492 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            228630644 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            19926538 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
    };
    /**
     * Three source rectangles inside scrollImage: row 0 is the end piece, whose width also keeps a
     * left margin free on every screen; row 1 is the tile repeated to its right; and row 2 is
     * drawn at minus scrollOffset.
     */
    private int[][] scrollRects =
    {
        {
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            46145560 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            251703424 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            34609170 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            11536390 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            251703424 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
        {
            46145560 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            16780297 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            251703424 << Sprite.SHIFT_A >>> Sprite.SHIFT_B
        },
    };
    /**
     * Mode before the constructor sets one; it is also set when the game starts, and paint draws
     * only the background for it.
     */
    public static final int NONE = -1;
    public static final int MODE_INTRO = 0;
    public static final int MODE_MENU = 1;
    public static final int MODE_CREDITS = 2;
    public static final int MODE_RECORDS = 3;
    public static final int MODE_HELP = 4;
    public static final int MODE_OPTIONS = 5;
    /**
     * Number of intro entries, used when handleIntroKey wraps the selection; wrapIndex wraps by a
     * literal 5, which matches this value.
     */
    public static int MENU_SIZE = 5;
    /**
     * Static so that the static drawSprite can reset the clip to its size; paint centres this
     * image on the canvas and draws everything relative to it.
     */
    public static Image background;
    /**
     * Offscreen graphics taken from GameHub; only the constructor uses it, to draw the logo.
     */
    public static Graphics screen;
    private int mode = NONE;
    /**
     * Bar lengths that drawCounters moves toward while game type 0 is chosen; altTargets serves
     * the same purpose for type 1.
     */
    private int[] levelTargets =
    {
        6, 7, 8
    };
    private int[] altTargets =
    {
        7, 8, 6
    };
    /**
     * Current animated bar lengths, moved by one toward the target each frame; starting from 0, a
     * bar reaches 6 after six frames, about 240 ms at FRAME_MS.
     */
    private int[] barLengths =
    {
        0, 0, 0
    };
    /**
     * Its meaning depends on the mode: an intro entry from 0 to 4, a game type of 0 or 1 in
     * MODE_MENU, or an options row of 0 or 1.
     */
    private int selection = 0;
    /**
     * Strip position in tiles: in the intro it grows every frame until the strip fills the width,
     * and in the other modes it shrinks to 0 before their contents are drawn.
     */
    private int scrollOffset = 0;
    private Image sheet;
    private Image scrollImage;
    private static boolean fullScreen;
    /**
     * Loaded on first use by drawRecords; records[0] holds scores and records[1] holds a flag for
     * each entry, and five entries are read.
     */
    private int[][] records = null;
    /**
     * Text lines shown by drawText; it must be set before MODE_HELP is painted, which is why
     * handleIntroKey loads it before switching.
     */
    private String[] helpLines = null;
    /**
     * Sum of the digit keys pressed; it keeps its value only while it equals exactly 30, and at 30
     * it unlocks stage cycling and the stage number display.
     */
    private int comboCount = 0;
    /**
     * Stage index from 0 to 2, cycled in MODE_MENU while the code is unlocked and drawn as slot +
     * 1.
     */
    private int slot = 0;
    private Thread animThread = null;
    /**
     * Read by run on every pass; clearing it ends the loop after the current frame.
     */
    private boolean running = false;
    boolean dirty = false;

    /**
     * Resetting selection here makes every screen open on its first entry or row.
     */
    private void setMode(int mode)
    {
        selection = 0;
        this.mode = mode;
    }

    public static boolean isFullScreen()
    {
        return fullScreen;
    }

    /**
     * Drawing the logo first, then dropping it and running gc with a short pause, frees its memory
     * before the sprite sheet and strip are loaded. The title music starts before the thread does.
     * The thread starts last, so paint never runs before the images are loaded.
     */
    public GameCanvas(int mode)
    {
        // The screen listener's running state decides full-screen mode; otherwise a command
        // labelled by GameHub label 5 is added, and commandAction sends it back to the intro.
        fullScreen = GameHub.getScreenListener().isRunning();
        if (fullScreen)
        {
            setFullScreenMode(true);
        }
        else
        {
            addCommand(new Command(GameHub.getLabel(5), Command.SCREEN, 1));
            setCommandListener(this);
        }

        setMode(mode);
        // background must be set before any drawSprite call, because drawSprite resets the clip to
        // its size.
        background = GameHub.screenImage;
        screen = GameHub.offscreen;
        Image logo =
             (Image)GameHub.getResource(ResourceLoader.UI_MAIN);
        screen.drawImage(logo, 0, 0, Graphics.TOP |
                         Graphics.LEFT);
        logo = null;
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        if (scrollImage == null)
        {
            scrollImage = (Image)GameHub.getResource(
                 ResourceLoader.UI_FRAME);
        }

        sheet = (Image)GameHub.getResource(ResourceLoader.UI_FONTS);
        scrollOffset = 0;
        // Stopping any sound first keeps the title track from overlapping a track that is already
        // playing.
        GameHub.stopSound();
        GameHub.playTrack(SoundManager.TRACK_MAIN, 0);
        startThread();
    }

    /**
     * Wraps an index into 0 to 4 for indexes of -5 and up, so neighbours of the selection cycle:
     * -1 gives 4, 5 gives 0 and 7 gives 2.
     */
    public int wrapIndex(int index)
    {
        return index < 0 ? 5 + index : index % 5;
    }

    /**
     * Entry labels are stacked down the sheet, so entry k is cut at y = k times the label height.
     * The middle slot shows the selected entry, right-aligned to end the end-piece width from the
     * right edge; the slots above and below show the previous and next entries, and the top and
     * bottom slots share one decoration from row 5.
     */
    private void drawMenuButtons(Graphics g)
    {
        drawSprite(g, sheet, menuRects[0][0], menuRects[0][1], menuRects[5][2],
                   menuRects[5][3], menuRects[0][2], menuRects[0][3]);
        drawSprite(g, sheet, menuRects[1][0], menuRects[1][1], menuRects[5][0],
                   wrapIndex(selection - 1) * menuRects[1][3], menuRects[1][2],
                   menuRects[1][3]);
        drawSprite(g, sheet, background.getWidth() - scrollRects[0][2] -
                   menuRects[2][2], menuRects[2][1], 0,
                   wrapIndex(selection - 0) * menuRects[2][3], menuRects[2][2],
                   menuRects[2][3]);
        drawSprite(g, sheet, menuRects[3][0], menuRects[3][1], menuRects[5][0],
                   wrapIndex(selection + 1) * menuRects[1][3], menuRects[3][2],
                   menuRects[3][3]);
        drawSprite(g, sheet, menuRects[4][0], menuRects[4][1], menuRects[5][2],
                   menuRects[5][3], menuRects[0][2], menuRects[0][3]);
    }

    private void drawMainMenu(Graphics g)
    {
        drawMenuButtons(g);
    }

    /**
     * Draws row 2 at minus scrollOffset, then the end piece at scrollOffset tiles but no further
     * than the width minus the end piece, then tiles from there to the right edge. With a tile
     * width of 10 and scrollOffset 3, for example, the end piece sits at x 30 and tiles begin at
     * 30 plus its width.
     */
    public void drawBackground(Graphics g)
    {
        drawSprite(g, scrollImage, -scrollOffset, 0,
                   scrollRects[2][0], scrollRects[2][1], scrollRects[2][2],
                   scrollRects[2][3]);
        drawSprite(g, scrollImage,
                   Math.min(scrollOffset * scrollRects[1][2],
                            background.getWidth() - scrollRects[0][2]),
                   0, scrollRects[0][0],
                   scrollRects[0][1], scrollRects[0][2], scrollRects[0][3]);
        for (int i = scrollOffset;
             (i * scrollRects[1][2]) <
             (background.getWidth() - scrollRects[0][2]); i++)
        {
            drawSprite(g, scrollImage, (i * scrollRects[1][2]) +
                       scrollRects[0][2], 0, scrollRects[1][0],
                       scrollRects[1][1],
                       scrollRects[1][2], scrollRects[1][3]);
        }
    }

    public void paint(Graphics g)
    {
        // Clearing to black fills the borders left when the canvas is larger than the centred
        // background.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate((getWidth() - background.getWidth()) >> 1,
                    (getHeight() - background.getHeight()) >> 1);
        g.drawImage(background, 0, 0, Graphics.LEFT |
                    Graphics.TOP);
        switch (mode)
        {
        case MODE_INTRO:
            // The intro pushes the strip right one tile per frame until the end piece reaches the
            // right edge; the menu is drawn first, so the strip is painted over it.
            if ((scrollOffset * scrollRects[1][2]) + scrollRects[0][2] <
                background.getWidth())
            {
                scrollOffset++;
            }

            drawMainMenu(g);
            drawBackground(g);
            break;
        case MODE_MENU:
            // Each sub-screen first pulls the strip back one tile per frame and draws its contents
            // only once scrollOffset reaches 0.
            if (scrollOffset > 0)
            {
                scrollOffset--;
                drawBackground(g);
            }
            else
            {
                drawBackground(g);
                drawCounters(g);
            }

            break;
        case MODE_CREDITS:
            // Reverses the centring translation so that drawCredits works in whole-canvas
            // coordinates.
            g.translate( -(getWidth() - background.getWidth()) >> 1,
                        -(getHeight() - background.getHeight()) >> 1);
            drawCredits(g);
            break;
        case MODE_RECORDS:
            if (scrollOffset > 0)
            {
                scrollOffset--;
                drawBackground(g);
            }
            else
            {
                drawBackground(g);
                drawRecords(g);
            }

            break;
        case MODE_HELP:
            if (scrollOffset > 0)
            {
                scrollOffset--;
                drawBackground(g);
            }
            else
            {
                drawBackground(g);
                drawText(g);
            }

            break;
        case MODE_OPTIONS:
            if (scrollOffset > 0)
            {
                scrollOffset--;
                drawBackground(g);
            }
            else
            {
                drawBackground(g);
                drawToggles(g);
            }

            break;
        default:
            break;
        }
    }

    private void drawCounters(Graphics g)
    {
        // Puts the pair of choice buttons just left of the centre of the area right of the end
        // piece, with the first button 4 pixels short of it; yPos places them one button height
        // above the vertical middle.
        int xPos =
            (scrollRects[0][2] +
             ((background.getWidth() - scrollRects[0][2]) >> 1)) -
            barRects[4][2] - 4;
        int yPos = (background.getHeight() >> 1) - barRects[4][3];
        g.setColor(0xffff00);
        for (int i = 0; i < barLengths.length; i++)
        {
            // Each bar row sits 4 pixels below the previous one, starting 5 pixels under the
            // middle of the screen.
            drawSprite(g, sheet, xPos,
                       (background.getHeight() / 2) + 5 +
                       (i * (barRects[0][3] + 4)), barRects[i][0],
                       barRects[i][1],
                       barRects[i][2], barRects[i][3]);
            // Fills yellow behind the chosen button and steps this bar one unit toward that game
            // type's target, so switching types animates the bars between the two tables.
            switch (selection)
            {
            case 0:
                g.fillRect(xPos, yPos, barRects[4][2], barRects[4][3]);
                if (barLengths[i] > levelTargets[i])
                {
                    barLengths[i] -= 1;
                }
                else if (barLengths[i] < levelTargets[i])
                {
                    barLengths[i] += 1;
                }

                break;
            case 1:
                g.fillRect(xPos + barRects[4][2], yPos, barRects[4][2],
                           barRects[4][3]);
                if (barLengths[i] > altTargets[i])
                {
                    barLengths[i] -= 1;
                }
                else if (barLengths[i] < altTargets[i])
                {
                    barLengths[i] += 1;
                }

                break;
            default:
                break;
            }
            // Segments sit side by side after the label with a 2-pixel gap, and odd segments drop
            // 2 pixels, which gives a zigzag.
            for (int j = 0; j < barLengths[i]; j++)
            {
                drawSprite(g, sheet,
                           (xPos + barRects[0][2] + 2) +
                           (j * barRects[3][2]),
                           (background.getHeight() / 2) + 5 +
                           (i * (barRects[0][3] + 4)) + ((2 * (j % 2))),
                           barRects[3][0], barRects[3][1], barRects[3][2],
                           barRects[3][3]);
            }
        }
        // The buttons are drawn after the loop, on top of the yellow fill, so the fill shows
        // around the chosen one.
        drawSprite(g, sheet, xPos, yPos, barRects[4][0], barRects[4][1],
                   barRects[4][2], barRects[4][3]);
        drawSprite(g, sheet, xPos + barRects[4][2], yPos,
                   barRects[5][0], barRects[5][1], barRects[5][2],
                   barRects[5][3]);
        // While the code is unlocked, the chosen stage number is drawn at the top right.
        if (comboCount == 30)
        {
            Tank.drawNumber(g, background.getWidth() - 1, 2, slot + 1);
        }
    }

    private void drawRecords(Graphics g)
    {
        if (records == null)
        {
            // syncScores(null) is called once, and its result is kept for later frames.
            records = GameHub.getScreenListener().syncScores(null);
        }

        // Starts the table at three quarters of the end-piece width; the heading and the middle
        // column header are centred in the area to its right, and the last header is
        // right-aligned.
        int xPos = 3 * (scrollRects[0][2] >> 2);
        int yPos = 10;
        drawSprite(g, sheet,
                   xPos + ((background.getWidth() - xPos) / 2) -
                   (recordRects[0][2] / 2), yPos,
                   recordRects[0][0], recordRects[0][1], recordRects[0][2],
                   recordRects[0][3]);
        drawSprite(g, sheet, xPos, yPos + recordRects[0][3],
                   recordRects[1][0], recordRects[1][1],
                   recordRects[1][2], recordRects[1][3]);
        drawSprite(g, sheet,
                   xPos + ((background.getWidth() - xPos) / 2) -
                   (recordRects[1][2] / 2), yPos + recordRects[0][3],
                   recordRects[2][0], recordRects[2][1], recordRects[2][2],
                   recordRects[2][3]);
        drawSprite(g, sheet,
                   background.getWidth() - recordRects[3][2],
                   yPos + recordRects[0][3], recordRects[3][0],
                   recordRects[3][1],
                   recordRects[3][2], recordRects[3][3]);
        boolean done = false;
        for (int i = 0; i < 5; i++)
        {
            // Highlights the first entry whose score equals the current non-zero score; done stops
            // a second equal score from also being highlighted.
            if ((Sprite.getScore() != 0) &&
                (Sprite.getScore() == records[0][i]) &&
                (!done))
            {
                g.setColor(0xffff00);
                g.fillRect(xPos,
                           yPos + (((i + 2) * (recordRects[0][3] + 3)) - 3),
                           background.getWidth() - xPos - 5, recordRects[0][3]);
                done = true;
            }
            // Entry i is drawn at yPos plus (i + 2) row pitches of height + 3, leaving two rows
            // for the heading and headers; its rank i + 1 goes in the first column and its score
            // after it.
            Tank.drawNumber(g, xPos + (recordRects[1][2] / 2),
                            yPos + ((i + 2) * (recordRects[0][3] + 3)), i + 1);
            Tank.drawNumber(g, xPos + (recordRects[1][2] * 2),
                            yPos + ((i + 2) * (recordRects[0][3] + 3)),
                            records[0][i]);

            if (records[1][i] == 0)
            {
                drawSprite(g, sheet,
                           xPos + ((5 * recordRects[1][2]) / 2),
                           (yPos + ( (i + 2) * (recordRects[0][3] + 3)) - 3),
                           recordRects[4][0], recordRects[4][1],
                           recordRects[4][2], recordRects[4][3]);
            }
            else if (records[1][i] == 1)
            {
                drawSprite(g, sheet,
                           xPos + ((5 * recordRects[1][2]) / 2),
                           (yPos + ( (i + 2) * (recordRects[0][3] + 3)) - 3),
                           recordRects[5][0], recordRects[5][1],
                           recordRects[5][2], recordRects[5][3]);
            }
        }
    }

    private void drawToggles(Graphics g)
    {
        // The two rows are centred on the area right of the end piece and lie two label heights
        // apart, with the label on the left and the state image just to its right.
        int xPos = scrollRects[0][2] +
            ((background.getWidth() - scrollRects[0][2]) >> 1) -
            optionRects[0][2];
        int yPos = (background.getHeight() >> 1) - (optionRects[0][3] << 1);
        drawSprite(g, sheet, xPos, yPos, optionRects[0][0], optionRects[0][1],
                   optionRects[0][2], optionRects[0][3]);
        if (GameHub.getSoundManager().isSoundEnabled())
        {
            drawSprite(g, sheet, xPos + optionRects[0][2], yPos,
                       optionRects[2][0], optionRects[2][1],
                       optionRects[2][2], optionRects[2][3]);
        }
        else
        {
            drawSprite(g, sheet, xPos + optionRects[0][2], yPos,
                       optionRects[3][0], optionRects[3][1],
                       optionRects[3][2], optionRects[3][3]);
        }

        drawSprite(g, sheet, xPos, yPos + (optionRects[0][3] << 1),
                   optionRects[1][0], optionRects[1][1], optionRects[1][2],
                   optionRects[1][3]);
        if (Tank.isAutoFire())
        {
            drawSprite(g, sheet, xPos + optionRects[0][2],
                       yPos + (optionRects[0][3] << 1),
                       optionRects[2][0], optionRects[2][1],
                       optionRects[2][2], optionRects[2][3]);
        }
        else
        {
            drawSprite(g, sheet, xPos + optionRects[0][2],
                       yPos + (optionRects[0][3] << 1),
                       optionRects[3][0], optionRects[3][1],
                       optionRects[3][2], optionRects[3][3]);
        }

        // The marker is drawn over the label of the selected row.
        if (selection == 0)
        {
            drawSprite(g, sheet, xPos, yPos, optionRects[4][0],
                       optionRects[4][1], optionRects[4][2], optionRects[4][3]);
        }
        else
        {
            drawSprite(g, sheet, xPos, yPos + (optionRects[0][3] << 1),
                       optionRects[4][0],
                       optionRects[4][1], optionRects[4][2], optionRects[4][3]);
        }
    }

    private void drawText(Graphics g)
    {
        g.setColor(0xffffff);
        int xPos = scrollRects[0][2];
        int lineHeight = 17;
        int yPos = 5;
        // Screens 128 pixels wide or less start the text at x 2 with 14-pixel lines instead of at
        // the end-piece width with 17-pixel lines.
        if (background.getWidth() <= 128)
        {
            xPos = 2;
            lineHeight = 14;
        }

        for (int i = 0; i < helpLines.length; i++)
        {
            g.drawString(helpLines[i], xPos, (i * lineHeight) + yPos,
                         Graphics.TOP |
                         Graphics.LEFT);
        }
    }

    /**
     * Select becomes FIRE, and the back key is returned as its own code, which the handlers
     * compare against GameHub.KEY_BACK. Digits 2, 4, 6 and 8 act as directions, and any other key
     * goes through getGameAction. Digits 0, 1, 3, 7 and 9 never reach here, because keyPressed
     * consumes them.
     */
    private int mapKey(int keyCode)
    {
        if (keyCode == GameHub.KEY_SELECT)
        {
            return FIRE;
        }
        else if (keyCode == GameHub.KEY_BACK)
        {
            return GameHub.KEY_BACK;
        }
        else
        {
            switch (keyCode)
            {
            case '2':
                return UP;
            case '4':
                return LEFT;
            case '6':
                return RIGHT;
            case '8':
                return DOWN;
            default:
            {
                return getGameAction(keyCode);
            }
            }
        }
    }

    /**
     * Synchronized, so key handling does not overlap with itself.
     */
    protected synchronized void keyPressed(int keyCode)
    {
        // Digit keys build up a code; a total of 30 unlocks stage selection.
        switch (keyCode)
        {
        // For example, 10 + 10 + 10 or 9 + 9 + 9 + 3 reaches 30. Any digit pressed after that
        // pushes the sum past 30, and the next non-digit key clears it.
        case '0':
            comboCount += 10;
            return;
        case '1':
            comboCount += 1;
            return;
        case '3':
            comboCount += 3;
            return;
        case '7':
            comboCount += 7;
            return;
        case '9':
            comboCount += 9;
            return;
        }
        if (comboCount != 30)
        {
            comboCount = 0;
        }

        int action = mapKey(keyCode);
        // Credits are handled here rather than in the switch below, which ignores that mode: FIRE
        // stops the frame loop and asks for the exit screen, and back returns to the intro.
        if (mode == MODE_CREDITS)
        {
            if (action == FIRE)
            {
                stopThread();
                GameHub.getScreenListener().setScreen(ScreenListener.SCREEN_EXIT);
            }
            else if (action == GameHub.KEY_BACK)
            {
                setMode(MODE_INTRO);
            }
        }

        switch (mode)
        {
        case MODE_INTRO:
            handleIntroKey(action);
            break;
        case MODE_MENU:
            handleMainKey(action);
            break;
        case MODE_RECORDS:
            handleRecordKey(action);
            break;
        case MODE_HELP:
            handleRecordKey(action);
            break;
        case MODE_OPTIONS:
            handleSettingsKey(action);
            break;
        default:
            break;
        }
    }

    /**
     * Serves both the records and help screens: UP loads the help text and DOWN loads the credit
     * text into helpLines, and back returns to the intro.
     */
    private void handleRecordKey(int action)
    {
        if (action == GameHub.KEY_BACK)
        {
            setMode(MODE_INTRO);
            return;
        }

        switch (action)
        {
        case UP:
            helpLines = GameHub.getResourceLoader().getHelpLines();
            break;
        case DOWN:
            helpLines = GameHub.getResourceLoader().getCreditLines();
            break;
        default:
            break;
        }
    }

    /**
     * LEFT and RIGHT toggle the game type between 0 and 1; UP and DOWN cycle the stage 0, 1, 2, 0
     * only while the code sum is 30.
     */
    private void handleMainKey(int action)
    {
        if (action == GameHub.KEY_BACK)
        {
            setMode(MODE_INTRO);
            return;
        }

        switch (action)
        {
        case UP:
        case DOWN:
            if (comboCount == 30)
            {
                slot = (slot + 1) % 3;
            }
            break;
        case LEFT:
        case RIGHT:
            selection = selection == 0 ? 1 : 0;
            break;
        case FIRE:
            if (mode != NONE)
            {
                // Setting mode to NONE leaves paint with nothing to draw; type and stage are
                // handed to GameScreen before the thread is stopped and the images are freed, and
                // only then is the game screen requested.
                mode = NONE;
                GameScreen.setGameType(selection);
                GameScreen.setStageIndex(slot);
                stopThread();
                releaseImages();
                GameHub.getScreenListener().setScreen(ScreenListener.SCREEN_GAME);
            }
            break;
        default:
            break;
        }
    }

    private void handleIntroKey(int action)
    {
        switch (action)
        {
        case UP:
            // UP and DOWN wrap around the five entries, so UP on entry 0 selects entry 4.
            selection = selection == 0 ? MENU_SIZE - 1 : selection - 1;
            break;
        case DOWN:
            selection = selection == MENU_SIZE - 1 ? 0 : selection + 1;
            break;
        case FIRE:
            switch (selection)
            {
            case 0:
                // Resetting the bars makes them grow from zero each time the chooser opens.
                barLengths = new int[]
                             {
                             0, 0, 0};
                setMode(MODE_MENU);
                break;
            case 1:
                setMode(MODE_RECORDS);
                break;
            case 2:
                setMode(MODE_OPTIONS);
                break;
            case 3:
                // Help lines are loaded before the mode changes, because drawText needs them on
                // the next frame.
                helpLines = GameHub.getResourceLoader().getHelpLines();
                setMode(MODE_HELP);
                break;
            case 4:
                setMode(MODE_CREDITS);
                break;
            default: break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * UP and DOWN toggle between the two rows; back returns to the intro.
     */
    private void handleSettingsKey(int action)
    {
        if (action == GameHub.KEY_BACK)
        {
            setMode(MODE_INTRO);
            return;
        }

        switch (action)
        {
        case UP:
        case DOWN:
            selection = selection == 0 ? 1 : 0;
            break;
        // Toggling the music stops every track and plays the title track again, as the
        // constructor does.
        case FIRE:
            switch (selection)
            {
            case 0:
                GameHub.getSoundManager().setSoundEnabled(!
                                      GameHub.getSoundManager().isSoundEnabled());
                GameHub.stopSound();
                GameHub.playTrack(SoundManager.TRACK_MAIN, 0);
                break;
            case 1:
                Tank.setAutoFire(! Tank.isAutoFire());
                break;
            default: break;
            }
        }
    }

    /**
     * Does nothing while a thread exists; running is set before start so that the new loop does
     * not exit at once.
     */
    public void startThread()
    {
        if (animThread == null)
        {
            running = true;
            animThread = new Thread(this);
            animThread.start();
        }
    }

    public void stopThread()
    {
        // The loop ends after its current frame; clearing the reference allows startThread to
        // create a new thread later.
        running = false;
        animThread = null;
    }

    /**
     * Each frame sleeps the remainder of FRAME_MS: a frame that took 35 ms sleeps 5 ms, and one
     * that took 50 ms sleeps 2 ms. Exceptions are swallowed and the loop goes on.
     */
    public void run()
    {
        long start = 0L;
        while (running)
        {
            start = System.currentTimeMillis();
            try
            {
                repaint();
                serviceRepaints();
                Thread.sleep(Math.max(2L, FRAME_MS -
                    (System.currentTimeMillis() - start)));
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole image offset by the source position,
     * so only the source region shows. For example, srcX 20 and destX 100 place the image at 80,
     * putting source column 20 at 100. The clip is then reset to the background size in the
     * current translated coordinates.
     */
    public static void drawSprite(Graphics g,
                                  Image img,
                                  int destX, int destY, int srcX, int srcY,
                                  int w, int h)
    {
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - srcX, destY - srcY,
                    (Graphics.TOP |
                     Graphics.LEFT));
        g.setClip(0, 0, background.getWidth(), background.getHeight());
    }

    /**
     * Clears the references, runs gc and pauses briefly, so that their memory can be reclaimed
     * before the game screen loads its own images.
     */
    public void releaseImages()
    {
        sheet = null;
        scrollImage = null;
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The only command added is the one from the constructor, so every command returns to the
     * intro.
     */
    public void commandAction(Command c, Displayable d)
    {
        setMode(MODE_INTRO);
    }

    private void drawCredits(Graphics g)
    {
        g.setColor(0x777777);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("发行:星河游戏", 5, (getHeight() / 2) - 20,
                     Graphics.LEFT |
                     Graphics.BOTTOM);
        g.drawString("publisher.example", 5, (getHeight() / 2),
                     Graphics.LEFT |
                     Graphics.BOTTOM);
        g.drawString("制作:晨光工作室", 5, (getHeight() / 2) + 20,
                     Graphics.LEFT |
                     Graphics.BOTTOM);
        g.drawString("studio.example", 5, (getHeight() / 2) + 40,
                     Graphics.LEFT |
                     Graphics.BOTTOM);
        g.drawRect(0, getHeight() - 25, getWidth(), 24);
        g.drawString("离开", 2, getHeight() - 2,
                     Graphics.LEFT |
                     Graphics.BOTTOM);
        g.drawString("返回主菜单", getWidth() - 2, getHeight() - 2,
                     Graphics.RIGHT |
                     Graphics.BOTTOM);
    }
}
