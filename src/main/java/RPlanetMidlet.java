/*
 * Creates the display handle, a 120x120 off-screen image and the game canvas during construction.
 * startApp and pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 主MIDlet类，持有Display、游戏Canvas和一张图像缓冲区
public class RPlanetMidlet extends MIDlet {

    public Display display;
    private static RPlanetMidlet instance;
    public GameCanvas gameField;

    // 120x120的图像缓冲区
    public Image buffer;

    // 初始化MIDlet，创建120x120的图像缓冲区和游戏Canvas
    public RPlanetMidlet() {
        // Setting this first lets getMIDlet return the instance.
        instance = this;
        display = Display.getDisplay(this);
        buffer = Image.createImage(120, 120);
        gameField = new GameCanvas();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    // 退出时调用gameField.saveRecords()，清除显示并通知系统停止应用程序
    public void destroyApp(boolean unconditional) {
        // Records are saved before the display is cleared and the system is told the MIDlet has
        // ended.
        gameField.saveRecords();
        display.setCurrent(null);
        notifyDestroyed();
    }

    // 返回当前应用程序实例
    public static RPlanetMidlet getMIDlet() {
        return instance;
    }

}
