/*
 * Wraps Graphics.setClip so a rectangle starting left of or above the origin starts at 0 instead,
 * for example x=-3, w=10 becomes x=0, w=7.
 */
import javax.microedition.lcdui.Graphics;

// 静态辅助方法：把负坐标折叠进宽高后再设置裁剪矩形
public class ClipRegion {

    // x或y为负时，将越界部分从宽高中减去（最小为0），并把坐标置为0
    public static void setClipClamped(Graphics g, int x, int y, int w, int h) {
        if (x < 0) {
            x += w;
            if (x < 0) x = 0;
            w = x;
            x = 0;
        }
        if (y < 0) {
            y += h;
            if (y < 0) y = 0;
            h = y;
            y = 0;
        }
        g.setClip(x, y, w, h);
    }

}
