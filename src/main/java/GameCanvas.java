/*
 * Runs the whole game on one canvas. The constructor loads the level text into the static tile
 * grid, then loads the sprites and the saved best score, resets the actors with newGame and starts
 * a thread. That thread's run loop calls tick about every 50 ms while holding the canvas lock.
 * Each tick applies held keys, moves the player and enemies, resolves shot hits, scrolls the view
 * and draws tiles, actors and the status bar into the MIDlet's shared buffer, which paint only
 * copies to the screen. Key handlers set flags or act on the player between frames, and the static
 * refresh flags let any code ask for parts of the status bar to be redrawn.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏画布：关卡、图像、游戏循环、按键、状态栏、记录和退出
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Each cell is 8x8 pixels, so the world is 480 by 416 pixels. A cell value of 0 is empty.
     */
    public static short[] tiles;        // 60x52个瓦片，每行60个
    // 11-12、13-14、15-16为三个阻挡范围，17、18、19为三个阻挡的单值；0-10不用
    public static short[] tileTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static Image[] spriteImages; // 占位精灵图，编号见构造函数
    /**
     * tick clamps this to 0..360 and scrollY to 0..312, so the 120x104 view never leaves the map.
     */
    public static int scrollX;          // 视野左上角的世界x
    public static int scrollY;          // 视野左上角的世界y
    public static int score;            // 分数
    public static int best;             // 最高分，保存在RecordStore中
    /**
     * run calls tick only while this is 1. Once a tick sets it to 2, the buffer keeps the
     * game-over screen until FIRE calls newGame.
     */
    public static int state;            // 1 = 游戏中，2 = 游戏结束
    /**
     * drawStatus clears each flag after drawing its part, and newGame sets all four so the whole
     * bar is redrawn.
     */
    public static boolean refreshScore; // 重画分数
    public static boolean refreshLives; // 重画生命值
    public static boolean refreshDepth; // 重画剩余复活次数
    public static boolean refreshTime;  // 重画加速器剩余量

    public Player player = new Player();
    public Enemy[] enemies;    // 按关卡中从上到下的顺序
    /**
     * newGame turns this cell index into pixels as (index % 60) * 8 and (index / 60) * 8; for
     * example, 2943 gives (24, 392).
     */
    public int playerStart;    // 玩家起点的瓦片编号
    public int[] enemyStarts;  // 每个敌人起点的瓦片编号
    public boolean leftHeld;   // 左键按住时为真
    public boolean rightHeld;  // 右键按住时为真

    // 读取关卡、图像和最高分，开始新游戏，显示画布并启动游戏循环
    public GameCanvas() {
        // If an image or the level cannot be read, the exception is rethrown unchecked, so
        // construction fails instead of starting with empty data.
        try {
            loadLevel();
            spriteImages = new Image[13];
            // 1-2玩家行走，6加速器，7-8死亡，9-10敌人行走，11-12敌人爆炸；0、3-5不用
            int[] used = {1, 2, 6, 7, 8, 9, 10, 11, 12};
            for (int i = 0; i < used.length; i++) {
                spriteImages[used[i]] = Image.createImage("/sprite" + used[i] + ".png");
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        try {
            // The store is created on first open. An empty store leaves best at its default of 0,
            // and any failure, including an unparsable record, sets best to 0.
            RecordStore rs = RecordStore.openRecordStore("RPlanet", true);
            if (rs.getNumRecords() > 0) {
                best = Integer.parseInt(new String(rs.getRecord(1)));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            best = 0;
        }
        // The actors are placed before the canvas is shown and before the loop starts, so the
        // first frame already has valid positions.
        newGame();
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
        RPlanetMidlet.getMIDlet().display.setCurrent(this);
        new Thread(this).start();
    }

    // 读取关卡：52行每行60个字符，'.'为空，数字为瓦片值，'P'为玩家起点，'E'为敌人起点
    private void loadLevel() throws IOException {
        InputStream in = getClass().getResourceAsStream("/level.txt");
        // Enemy cells are collected in reading order, which fixes the index of each enemy in
        // enemies.
        Vector found = new Vector();
        tiles = new short[60 * 52];
        int i = 0;
        int c;
        while ((c = in.read()) != -1) {
            // Line breaks do not advance i, so LF and CRLF files give the same cell indices.
            if (c == '\n' || c == '\r') continue;
            // P and E cells stay tile 0, so start cells are never solid.
            if (c == 'P') playerStart = i;
            else if (c == 'E') found.addElement(new Integer(i));
            else if (c != '.') tiles[i] = (short) (c - '0');
            i++;
        }
        in.close();
        enemyStarts = new int[found.size()];
        enemies = new Enemy[found.size()];
        for (int k = 0; k < enemies.length; k++) {
            enemyStarts[k] = ((Integer) found.elementAt(k)).intValue();
            enemies[k] = new Enemy();
        }
    }

    // 开始新游戏：玩家和敌人回到起点，分数清零，状态栏全部重画
    public void newGame() {
        player.init((playerStart % 60) * 8, (playerStart / 60) * 8);
        for (int k = 0; k < enemies.length; k++) {
            enemies[k].init((enemyStarts[k] % 60) * 8, (enemyStarts[k] / 60) * 8);
        }
        score = 0;
        refreshScore = refreshLives = refreshDepth = refreshTime = true;
        // Clearing the flags stops a key held through the game-over screen from steering the new
        // game.
        leftHeld = rightHeld = false;
        state = 1;
    }

    // 世界坐标处的瓦片是否阻挡；地图外不阻挡
    public static boolean isSolid(int x, int y) {
        // Any point outside the map counts as open. Inside, x >> 3 and y >> 3 pick the cell; for
        // example, (16, 16) is cell 61.
        if (x < 0 || y < 0 || x >= 480 || y >= 416) return false;
        short t = tiles[(y >> 3) * 60 + (x >> 3)];
        return (t >= tileTable[11] && t <= tileTable[12]) || (t >= tileTable[13] && t <= tileTable[14])
                || (t >= tileTable[15] && t <= tileTable[16])
                || t == tileTable[17] || t == tileTable[18] || t == tileTable[19];
    }

    // 游戏循环：约每50毫秒一帧；帧在画布的锁内运行
    public void run() {
        while (true) {
            // The lock lets other threads, such as tests, run frames or change state without this
            // loop running a frame in between. The repaint request is made outside the lock.
            synchronized (this) {
                if (state == 1) {
                    tick();
                }
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread for good.
                return;
            }
        }
    }

    // 一帧：按住的方向键、更新、命中、卷轴，再画进缓冲区；游戏结束时画结束画面
    public void tick() {
        // The flags are applied on every frame, so a held key keeps acting until keyReleased
        // clears it.
        if (leftHeld) player.turnLeft();
        if (rightHeld) player.turnRight();
        player.update();
        for (int k = 0; k < enemies.length; k++) {
            enemies[k].update();
        }
        checkHits();
        // The view centres the 12x16 player and stays inside the 480x416 map.
        scrollX = Math.max(0, Math.min(360, Player.posX - 54));
        // For example, the start position (24, 392) gives 24 - 54 clamped to 0, and 392 - 44 = 348
        // clamped to 312 = 416 - 104.
        scrollY = Math.max(0, Math.min(312, Player.posY - 44));
        Graphics g = RPlanetMidlet.getMIDlet().buffer.getGraphics();
        // The play area is rows 16 to 119, below the 16-row status bar, and clearing it erases the
        // previous frame.
        g.setClip(0, 16, 120, 104);
        g.setColor(0);
        g.fillRect(0, 16, 120, 104);
        // These loops cover every cell the view touches. With scrollY at 312 that is rows 39 to
        // 51, and an unaligned scrollX adds a 16th column. At the clamp limits the last row and
        // column are 51 and 59, so the index stays inside tiles.
        for (int r = scrollY >> 3; r <= (scrollY + 103) >> 3; r++) {
            for (int c = scrollX >> 3; c <= (scrollX + 119) >> 3; c++) {
                short t = tiles[r * 60 + c];
                if (t != 0) {
                    // Tile 1 is drawn brown and every other non-zero tile blue.
                    g.setColor(t == 1 ? 0x806040 : 0x4060C0);
                    g.fillRect(c * 8 - scrollX, 16 + r * 8 - scrollY, 8, 8);
                }
            }
        }
        for (int k = 0; k < enemies.length; k++) {
            enemies[k].draw(g);
        }
        player.draw(g, -scrollX, -scrollY);
        player.drawShots(g, scrollX, scrollY);
        drawStatus(g);
        // The updates above can set state to 2. The game-over screen then replaces the play area
        // in this same frame, and this is the only place where best is raised.
        if (state == 2) {
            if (score > best) best = score;
            g.setClip(0, 16, 120, 104);
            g.setColor(0);
            g.fillRect(0, 16, 120, 104);
            g.setColor(0xFFFFFF);
            g.drawString("GAME OVER", 60, 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Score " + score, 60, 55, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Best " + best, 60, 75, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 玩家子弹打中敌人时调用Enemy.onHit，敌人子弹打中存活的玩家时调用Player.takeHit；命中的子弹消失
    private void checkHits() {
        for (int k = 0; k < enemies.length; k++) {
            Enemy e = enemies[k];
            // Stage 255 marks a removed enemy, which neither takes hits nor has its shot checked.
            if (e.stage == 255) continue;
            for (int i = 0; i < 5; i++) {
                int[] s = player.shots[i];
                // The enemy's hit box is 10x16 from its top-left corner. In a shot slot, [0]
                // nonzero marks it live, [1] and [2] hold its position and [3] its direction,
                // which is passed to onHit.
                if (s[0] != 0 && s[1] >= e.posX && s[1] < e.posX + 10 && s[2] >= e.posY && s[2] < e.posY + 16) {
                    s[0] = 0;
                    e.onHit(s[3]);
                }
            }
            int[] s = e.shot;
            // Only a player with lifeStage 0 or below can be hit, so positive stages cannot be
            // hit. The player's box is 12x16.
            if (s[0] > 0 && player.lifeStage <= 0 && s[1] >= Player.posX && s[1] < Player.posX + 12
                    && s[2] >= Player.posY && s[2] < Player.posY + 16) {
                // The shot is cleared before takeHit, so one shot costs at most one hit.
                s[0] = 0;
                player.takeHit();
            }
        }
    }

    // 状态栏：分数、生命值、剩余复活次数、加速器，只重画标志被置位的部分
    private void drawStatus(Graphics g) {
        g.setClip(0, 0, 120, 16);
        if (refreshScore) {
            refreshScore = false;
            g.setColor(0);
            // The left 60 pixels are cleared first so that a shorter number leaves no old digits
            // behind.
            g.fillRect(0, 0, 60, 16);
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(score), 0, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (refreshLives) {
            refreshLives = false;
            drawBar(g, 2, Player.fuel, 0xFF4040);
        }
        // For example, 2940 boost draws 2940 * 48 / 3000 = 47 pixels, because integer division
        // rounds down.
        if (refreshTime) {
            refreshTime = false;
            // 3000 boost fills the same 48 pixels as 48 fuel.
            drawBar(g, 10, Player.boostLeft * 48 / 3000, 0x40C0FF);
        }
        if (refreshDepth) {
            refreshDepth = false;
            g.setColor(0);
            // The 10-pixel right edge is cleared, then one square is drawn per remaining revive, 8
            // pixels apart.
            g.fillRect(110, 0, 10, 16);
            g.setColor(0x00C000);
            // lifeStage -2 leaves two revives, -1 one, 0 and the death animation none.
            for (int k = 0; k < -player.lifeStage; k++) {
                g.fillRect(112, 2 + k * 8, 6, 5);
            }
        }
    }

    // 清除状态栏x=60处的半行，再画一条长度为len的5像素高横条
    private void drawBar(Graphics g, int y, int len, int color) {
        g.setColor(0);
        // This clears rows y-2 to y+5, so the bars at y 2 and 10 own rows 0-7 and 8-15 without
        // overlapping. Only 50 pixels of width are cleared, and full fuel is 48.
        g.fillRect(60, y - 2, 50, 8);
        g.setColor(color);
        g.fillRect(60, y, len, 5);
    }

    // 把缓冲区画到屏幕中央
    protected void paint(Graphics g) {
        g.setColor(0);
        // Black fills whatever part of the screen the centred buffer does not cover.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(RPlanetMidlet.getMIDlet().buffer, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // 按键：左右记下按住，上起跳，下切换加速器，FIRE射击；游戏结束时FIRE开始新游戏
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // After game over only FIRE does anything, and it restarts the game at once.
        if (state == 2) {
            if (action == FIRE) newGame();
            return;
        }
        // LEFT and RIGHT only set flags that tick applies on every frame, while UP, DOWN and FIRE
        // act once per press.
        if (action == LEFT) leftHeld = true;
        else if (action == RIGHT) rightHeld = true;
        else if (action == UP) player.launch();
        else if (action == DOWN) player.toggleThrust();
        else if (action == FIRE) fire();
    }

    // 松开左右键
    protected void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        // The two checks are separate, so releasing one direction leaves the other held.
        if (action == LEFT) leftHeld = false;
        if (action == RIGHT) rightHeld = false;
    }

    // 射击：第一个空闲的子弹槽从玩家朝向一侧的中间飞出
    public void fire() {
        // With all five slots busy, the press is ignored.
        for (int i = 0; i < 5; i++) {
            if (player.shots[i][0] == 0) {
                // With facing 2 the shot starts one pixel left of the player; with any other
                // facing it starts at the right edge, x + 12. y + 8 is the middle of the 16-pixel
                // height, so a player at (24, 392) facing right fires from (36, 400).
                player.shots[i] = new int[] {1, player.facing == 2 ? Player.posX - 1 : Player.posX + 12, Player.posY + 8, player.facing};
                return;
            }
        }
    }

    // 保存最高分
    public void saveRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RPlanet", true);
            byte[] b = String.valueOf(best).getBytes();
            // The first save creates record 1, which the constructor reads back, and later saves
            // overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // 保存失败时记录丢失，游戏照常退出
        }
    }

    // Exit命令：结束MIDlet
    public void commandAction(Command c, Displayable d) {
        // Any command on this canvas ends the MIDlet, and Exit is the only one added.
        RPlanetMidlet.getMIDlet().destroyApp(true);
    }

}
