import javax.microedition.lcdui.*;

public final class GameCanvas extends Canvas implements Runnable {
}
