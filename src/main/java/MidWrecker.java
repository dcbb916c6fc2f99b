/*
 * Starts the game and, when the Play2Me statistics flag is on, keeps play statistics around it.
 * The constructor counts the launch, starts a background post of the stored statistics and builds
 * the canvas that startApp shows. destroyApp and exitGame each store the session length in
 * seconds, and both use startTime to do it at most once. exitGame is static and reaches the
 * running MIDlet through instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidWrecker extends MIDlet
{
    /**
     * Set by the constructor so static exitGame can reach the MIDlet; set to null at the end of
     * exitGame.
     */
    static MidWrecker instance;
    ArcadeGame canvas;
    /**
     * Launch time in milliseconds; 0 means the session length has already been stored.
     */
    static long startTime;

    public MidWrecker() {
        instance = this;
        startTime = System.currentTimeMillis();

        // Launch counting runs only when character 2 of the Play2Me property is '1'; recordLaunch
        // then also checks recommendEnabled.
        if(ScoreReporter.readStatisticsFlag(instance)) {
            ScoreReporter scoreReporter = new ScoreReporter();
            scoreReporter.recordLaunch(instance);
            // Runs submitScore on a new thread in mode 2, so the constructor does not wait for the
            // network.
            scoreReporter.startScorePost(instance);
        }
        // Built once; every startApp call, including one after a pause, shows this same canvas.
        canvas = new ArcadeGame(instance);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // send result
        if(ScoreReporter.readStatisticsFlag(instance))
            if(startTime != 0){
                ScoreReporter scoreReporter = new ScoreReporter();
                // Elapsed whole seconds, e.g. 95400 ms gives 95; recordSession folds this into the
                // stored average.
                scoreReporter.recordSession(instance, (System.currentTimeMillis() - startTime)/1000);
                // Clearing it keeps a later destroyApp or exitGame from counting the same session
                // twice.
                startTime = 0;
            }
    }

    static public void exitGame() {
        // send result
        if(ScoreReporter.readStatisticsFlag(instance))
            if(startTime != 0){
                ScoreReporter scoreReporter = new ScoreReporter();
                scoreReporter.recordSession(instance, (System.currentTimeMillis() - startTime)/1000);
                startTime = 0;
            }

        // startTime is already 0 here, so destroyApp stores nothing a second time.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
