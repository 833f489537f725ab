/*
 * MIDlet entry point that builds the shared 176 by 204 GameView, opens it on a SplashScreen and
 * forwards start, pause and destroy to it.
 */
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    private GameView view;

    public Main() {
        view = GameView.create(this, 176, 204, -22, -21);
        view.needsRedraw = true;
        view.multiKeyMode = true;
        view.switchToFrame(new SplashScreen());
        view.show();
    }

    public final void startApp() {
        view.resume();
    }

    public final void pauseApp() {
        view.pause();
    }

    public final void destroyApp(boolean unconditional) {
        view.exit();
    }
}
