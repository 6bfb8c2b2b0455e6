/*
 * Static hub shared by the screens: it holds the sound manager, screen listener and resource
 * loader set through its setters, and forwards calls to them, so each forwarding method throws a
 * NullPointerException until its setter or initResources has run. initResources also loads the
 * message labels and allocates the offscreen image and its Graphics, sized from layout values 0
 * and 1, which other classes copy into their own static fields. syncScores reads or writes a
 * five-entry high-score table kept in a record store.
 */
package app.game;

import core.ResourceLoader;
import core.ScreenListener;
import core.SoundManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameHub{

    /**
     * Device key codes for the select and back soft keys, compared against raw key codes by
     * GameScreen.
     */
    public static int KEY_SELECT = -6;
    public static int KEY_BACK = -7;

    private static SoundManager soundManager = null;
    private static ScreenListener screenListener = null;
    private static ResourceLoader resourceLoader = null;

    /**
     * Offscreen buffer created by initResources; GameScreen copies both references when its class
     * is initialised, so initResources has to run first.
     */
    public static Image screenImage;
    public static Graphics offscreen;

    public static String[] labels = null;

    private static final String SCORE_STORE = "ranger_score";

    public static ScreenListener getScreenListener() { return screenListener; }

    public static void setScreenListener( ScreenListener listener ){
        screenListener = listener;
    }

    public static void setScreen( int screen ){
        screenListener.setScreen( screen );
    }

    public static void setSoundManager( SoundManager manager ){
        soundManager = manager;
    }

    public static SoundManager getSoundManager(){
        return soundManager;
    }

    public static void playTrack( int track, int loopCount ){
        soundManager.playTrack( track, loopCount );
    }

    public static void stopSound(){
        soundManager.stopAll();
    }

    public static void initResources( ResourceLoader loader ) {
        resourceLoader = loader;
        labels = loader.getMessages();

        screenImage = Image.createImage(loader.getLayoutValue (0), loader.getLayoutValue (1));
        offscreen = screenImage.getGraphics();
    }

    public static ResourceLoader getResourceLoader() { return resourceLoader; }

    public static int getLayoutValue( int index ) {
        return resourceLoader.getLayoutValue( index );
    }

    public static Object getResource( int index ) {
        return resourceLoader.getResource( index );
    }

    /**
     * No bounds check: an index outside the loaded message array throws, and a call before
     * initResources throws because labels is null.
     */
    public static String getLabel( int index ) {
        return labels[index];
    }


    /**
     * With null, returns the stored table as {scores, types}, sorted by score, highest first; with
     * a table, writes its five entries into records 1 to 5 and returns null. Each record is 5
     * bytes: a little-endian int score in bytes 0 to 3 and the type in byte 4. Failures are
     * printed and also end in null.
     */
    public static int[][] syncScores( int[][] scores ) {
        RecordStore rs = null;
        RecordEnumeration re = null;

        try {

            rs = RecordStore.openRecordStore( SCORE_STORE, true );
            re = rs.enumerateRecords( null, null, true );
            int j = 0;

            // A new store gets five 5-byte records, with a zero score and -1 in the last byte.
            // A read returns these defaults without reading; a write goes on to store its own
            // table over them.
            if ( rs.getNumRecords() == 0 ) {
                int[][] results = { { 0, 0, 0, 0, 0 }, { -1, -1, -1, -1, -1 } };

                for ( int i = 0; i < 5; i++ ) {
                   byte[] score = new byte[5];
                   score[4] = -1;

                   rs.addRecord( score, 0, score.length );
                }

                if ( scores == null ) return(results);
            }

            if ( scores == null ) {

                scores = new int[5][5];
                // Fills index 4 down to 0 in enumeration order; the selection sort below reorders
                // the rows, so this order does not reach the caller.
                for ( int i = scores[0].length - 1; i >= 0; --i ) {
                    byte[] record = re.nextRecord();

                    // Bytes are signed in Java, so each is lifted to 0..255 before shifting; e.g.
                    // bytes 44, 1, 0, 0 give 44 + 256 = 300.
                    j = ( record[0] < 0 )? 256 + record[0] : record[0];
                    int b1 = ( record[1] < 0 )? 256 + record[1] : record[1];
                    int b2 = ( record[2] < 0 )? 256 + record[2] : record[2];
                    int b3 = ( record[3] < 0 )? 256 + record[3] : record[3];

                    // extract back int
                    scores[0][i] = j +
                                    ( b1 << 8 ) +
                                    ( b2 << 16 ) +
                                    ( b3 << 24 );

                    // Read as a signed byte, so the -1 default comes back as -1.
                    scores[1][i] = record[4];

                }

                // sort by highest score
                for ( int x = 0; x < scores[0].length; x++ ) {
                    j = x;
                    for ( int y = x + 1; y < scores[0].length; y++ ) {
                        if ( scores[0][y] > scores[0][j] ) {
                            j = y;
                        }
                    }

                    int temp = scores[0][x];
                    int temp1 = scores[1][x];
                    scores[0][x] = scores[0][j];
                    scores[1][x] = scores[1][j];
                    scores[0][j] = temp;
                    scores[1][j] = temp1;
                }

                return( scores );

            } else {
                for ( int i = 0; i < scores[0].length; i++ ) {
                    byte[] record = new byte[5];
                    int v = scores[0][i];

                    // Shifting left and then arithmetic right keeps one byte: for 300, byte 0 gets
                    // 44 and byte 1 gets 1, the inverse of the read above.
                    record[0] = ( byte)( v << 24 >> 24 );
                    record[1] = ( byte)( v << 16 >> 24 );
                    record[2] = ( byte)( v << 8 >> 24 );
                    record[3] = ( byte)( v >> 24 );
                    record[4] = (byte) scores[1][i];

                    // Record ids start at 1, so entry i goes to id i+1; this relies on the five
                    // records created when the store was new.
                    rs.setRecord( i + 1, record, 0, record.length );
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
                re.destroy();
            } catch ( Exception e ) {}
        }

        return null;
    }

}
