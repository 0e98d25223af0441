package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The game's MIDlet: it shows the battle screen, whose loop runs the game. */
public final class BattleMIDlet extends MIDlet {
    private BattleScreen2 screen;

    protected void startApp() {
        if (screen == null) {
            screen = new BattleScreen2(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
