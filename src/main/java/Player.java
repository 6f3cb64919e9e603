/*
 * Controls the player's walking, rising and falling, boost, damage and drawing. Position, fuel,
 * boost and movement state are kept in static fields. Each frame, update advances death, blinking,
 * boost and vertical motion. The input methods only start a rise, flip the boost or take a ground
 * step. Every step is checked with isBlocked against GameCanvas tile codes. drawShots moves the
 * shots and draws them in the same pass.
 */
import javax.microedition.lcdui.Graphics;

// 玩家角色：移动、跳跃与下落、加速器、受伤以及绘制
public class Player {

    /**
     * init sets -2, which allows two revivals (-2 to -1 to 0) before a fatal hit sets 1.
     */
    public int lifeStage;      // -2..0 = 存活（负值表示还可复活的次数），>0 = 死亡动画，11时切换游戏状态
    public int jetPhase;       // -1 = 默认；>=0 时不会自动下落，绘制时下移1像素
    public int facing;         // 1 = 向右，2 = 向左
    public int[][] shots;      // 每个子弹 [计时器, 世界x, 世界y, 方向]，计时器超过24后失效
    public boolean thrusting;  // 加速器开启时为真
    public int flashTimer = 0; // 本类中未使用
    public int speed = 0;      // 上升或下落时每帧的垂直位移（1-3像素）
    public int stateTimer = 0; // 当前上升或下落阶段累计的位移
    /**
     * At 6 per frame, 3000 lasts 500 frames.
     */
    public static int boostLeft; // 加速器剩余量，开启时每帧减6
    public boolean paused = false;
    public int blinkTimer;     // 复活后的闪烁计时，期间不受伤
    public int bonus = 0;
    public static int posX;
    public static int posY;
    /**
     * Fuel drops 3 per hit, so a life lasts 16 hits, and 48 reaches exactly the 0 that takeHit
     * tests for.
     */
    public static int fuel;    // 生命值，每次受伤减3，归零时失去一条命
    public static int state;   // 0 = 站在地面, 1 = 上升, 2 = 下落

    // 用世界位置和初始状态初始化玩家
    public void init(int startX, int startY) {
        posX = startX;
        posY = startY;
        lifeStage = -2;
        shots = new int[5][4];
        state = 0;
        jetPhase = -1;
        fuel = 48;
        boostLeft = 3000;
        thrusting = false;
        facing = 1;
        blinkTimer = 0;
    }

    // 每帧更新：死亡动画、闪烁计时、加速器消耗、上升与下落
    public void update() {
        // Death runs lifeStage from 1 to 11. At 11 it stays there and sets the game state to 2
        // every frame.
        if (lifeStage > 0 && lifeStage < 11) {
            lifeStage++;
        }
        if (lifeStage == 11) {
            GameCanvas.state = 2;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // This runs before the decrement, so the frame that empties the boost still asks for a
        // redraw.
        if (thrusting && boostLeft != 0) {
            GameCanvas.refreshTime = true;
        }
        if (thrusting) {
            boostLeft -= 6;
            // Running out turns thrusting off, which also ends the immunity to hits that takeHit
            // gives while thrusting.
            if (boostLeft < 0) {
                boostLeft = 0;
                thrusting = false;
            }
        }
        // Standing with no ground below starts a fall, unless jetPhase is something other than -1.
        if (state == 0 && !isBlocked(8) && jetPhase == -1) {
            state = 2;
            stateTimer = 0;
        }
        if (state != 0) {
            switch (state) {
                case 1:
                    // Rise trace: stateTimer 0, 3, 6, 9 at speed 3, then 12, 14, 16 at speed 2,
                    // then 18-21 at speed 1. At 22 the state becomes falling, but the stale speed
                    // 1 still moves the player up this frame. The rise totals 23 pixels, and the
                    // fall starts with stateTimer 1.
                    if (stateTimer < 12) {
                        speed = 3;
                    } else if (stateTimer < 18) {
                        speed = 2;
                    } else if (stateTimer < 22) {
                        speed = 1;
                    } else {
                        state = 2;
                        stateTimer = 0;
                    }
                    posY -= speed;
                    // Clamping at -14 lets the sprite sit partly above the map; isBlocked guards
                    // its rows for negative y.
                    if (posY < -14) {
                        posY = -14;
                    }
                    if (isBlocked(4)) {
                        // The step is undone and posY is rounded down to a multiple of 8, for
                        // example 45 becomes 40. The player stays in the rising state.
                        posY += speed;
                        posY &= ~7;
                        if (facing == 2) {
                            moveLeft();
                        } else {
                            moveRight();
                        }
                    } else {
                        if (facing == 2) {
                            moveLeft();
                        } else {
                            moveRight();
                        }
                    }
                    break;
                case 2:
                    // From stateTimer 0 this gives three frames at speed 1, two frames at speed 2
                    // (3 and 5), then 3 pixels per frame from 7 on.
                    if (stateTimer < 3) {
                        speed = 1;
                    } else if (stateTimer < 6) {
                        speed = 2;
                    } else {
                        speed = 3;
                    }
                    posY += speed;
                    if (isBlocked(8)) {
                        posY -= speed;
                        state = 0;
                        // Landing rounds posY up to a multiple of 8, for example 41 becomes 48.
                        if ((posY & 7) != 0) {
                            posY += 8 - (posY & 7);
                        }
                    } else {
                        // In the air, facing alone drives one pixel of drift per frame, so
                        // turnLeft and turnRight only need to set it.
                        if (facing == 2) {
                            moveLeft();
                        } else {
                            moveRight();
                        }
                    }
                    break;
                default:
                    break;
            }
            stateTimer += speed;
        }
    }

    // 受到伤害：加速器关闭且不在闪烁期时生命值减3；归零后若还能复活则复活，否则开始死亡动画
    public void takeHit() {
        if (thrusting || blinkTimer > 0) {
            return;
        }
        fuel -= 3;
        GameCanvas.refreshLives = true;
        // A revival restores fuel and boost and gives 60 frames of blinking. With no revival left,
        // the death run starts and any rise becomes a fall.
        if (fuel == 0) {
            GameCanvas.refreshDepth = true;
            if (lifeStage < 0) {
                lifeStage++;
                blinkTimer = 60;
                fuel = 48;
                boostLeft = 3000;
                GameCanvas.refreshTime = true;
                thrusting = false;
            } else {
                lifeStage = 1;
                if (state == 1) {
                    state = 2;
                }
            }
        }
    }

// -----------------------
// 输入处理
// -----------------------

    // 切换加速器状态
    public void toggleThrust() {
        if (boostLeft > 0) {
            thrusting = !thrusting;
        }
    }

    // 站在地面且存活时开始上升
    public void launch() {
        // jetPhase is reset so that later leaving the ground triggers the automatic fall.
        if (state == 0 && lifeStage <= 0) {
            state = 1;
            stateTimer = 0;
            jetPhase = -1;
        }
    }

    // 处理左移输入：在地面时移动，在空中只改变朝向
    public void turnLeft() {
        if (lifeStage > 0) {
            return;
        }
        if (state == 0) {
            moveLeft();
        } else {
            facing = 2;
        }
    }

    // 向左移动一像素，遇墙或左边界停下
    private void moveLeft() {
        if (lifeStage > 0) {
            return;
        }
        facing = 2;
        if (isBlocked(1)) {
            return;
        }
        posX--;
        if (posX < 0) {
            posX = 0;
        }
    }

    // 处理右移输入：在地面时移动，在空中只改变朝向
    public void turnRight() {
        if (lifeStage > 0) {
            return;
        }
        if (state == 0) {
            moveRight();
        } else {
            facing = 1;
        }
    }

    // 向右移动一像素，遇墙或右边界停下
    private void moveRight() {
        if (lifeStage > 0) {
            return;
        }
        facing = 1;
        if (isBlocked(2)) {
            return;
        }
        posX++;
        if (posX >= 468) {
            posX = 468;
        }
    }

// -----------------------
// 碰撞检测
// -----------------------

    // 如果指定瓦片索引的瓦片是固体可阻挡类型则返回true
    private boolean isSolidTile(int idx) {
        short t = GameCanvas.tiles[idx];
        if (t >= GameCanvas.tileTable[11] && t <= GameCanvas.tileTable[12]) {
            return true;
        }
        if (t >= GameCanvas.tileTable[13] && t <= GameCanvas.tileTable[14]) {
            return true;
        }
        if (t >= GameCanvas.tileTable[15] && t <= GameCanvas.tileTable[16]) {
            return true;
        }
        if (t == GameCanvas.tileTable[17] || t == GameCanvas.tileTable[18] || t == GameCanvas.tileTable[19]) {
            return true;
        }
        return false;
    }

    // 如果指定方向被固体瓦片阻挡则返回true
    // dir=1向左，2向右，4向上，8向下
    public boolean isBlocked(int dir) {
        // base is the tile under the top-left pixel. The sprite can span three tile rows, so the
        // side checks test the third row only when posY is not a multiple of 8.
        int base = (posY >> 3) * 60 + (posX >> 3);
        switch (dir) {
            case 1:
                if ((posX & 7) != 0) break;
                // The posY guards skip rows above the map, whose indices would be negative, for
                // example at posY -14 both upper rows are skipped.
                if (posY >= 0 && isSolidTile(base - 1)) {
                    return true;
                }
                if (posY >= -7 && isSolidTile(base + 60 - 1)) {
                    return true;
                }
                if ((posY & 7) != 0 && isSolidTile(base + 120 - 1)) {
                    return true;
                }
                break;
            case 2:
                if ((posX & 7) <= 3) break;
                if (posY >= 0 && isSolidTile(base + 2)) {
                    return true;
                }
                if (posY >= -7 && isSolidTile(base + 60 + 2)) {
                    return true;
                }
                if ((posY & 7) != 0 && isSolidTile(base + 120 + 2)) {
                    return true;
                }
                break;
            case 4:
                if (posY < 0) {
                    return false;
                }
                if (isSolidTile(base)) {
                    return true;
                }
                if (isSolidTile(base + 1)) {
                    return true;
                }
                break;
            case 8:
                // The downward check looks two rows below base, under both columns, for example
                // posY 40 checks row 7.
                if (isSolidTile(base + 120)) {
                    return true;
                }
                if (isSolidTile(base + 120 + 1)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

// -----------------------
// 渲染
// -----------------------

    // 每帧一次性绘制所有子弹，更新位置和生命周期
    public void drawShots(Graphics g, int scrX, int scrY) {
        ClipRegion.setClipClamped(g, 0, 16, 120, 104);
        for (int i = 0; i < 5; i++) {
            // The solid test uses last frame's position, so a shot that steps into a wall is drawn
            // there once before it is cleared.
            if (GameCanvas.isSolid(shots[i][1], shots[i][2])) {
                shots[i][0] = 0;
            }
            if (shots[i][0] != 0) {
                shots[i][0]++;
                if (shots[i][3] == 2) {
                    shots[i][1] -= 2;
                } else {
                    shots[i][1] += 2;
                }
                // continue skips drawing a shot that has just expired or left the 0..480 range.
                if (shots[i][0] > 24 || shots[i][1] > 480 || shots[i][1] < 0) {
                    shots[i][0] = 0;
                    continue;
                }
                int sx = shots[i][1];
                int sy = shots[i][2];
                if (sx > scrX && sx < scrX + 120 && sy > scrY && sy < scrY + 104) {
                    int bx = sx - scrX, by = sy - scrY;
                    g.setColor(0xFFFFFF);
                    g.drawLine(bx, 16 + by, bx, 16 + by);
                }
            }
        }
    }

    // 绘制玩家精灵（地面行走帧或空中帧），加速器开启时叠加效果图，死亡时绘制死亡动画；闪烁期间隔帧跳过绘制
    public void draw(Graphics g, int drawOffX, int drawOffY) {
        int dx = posX + drawOffX;
        int dy = posY + drawOffY;
        if (jetPhase >= 0) {
            dy++;
        }
        // Bit 1 of blinkTimer hides the player for two frames out of every four.
        if (blinkTimer > 0 && ((blinkTimer >> 1) & 1) == 1) {
            return;
        }
        if (lifeStage <= 0) {
            // 裁剪整个屏幕高度 - dx 可能为负值
            ClipRegion.setClipClamped(g, dx, 16, 12, 104);
            if (state == 0) {
                // On the ground this picks one of four 12-pixel frames, for example posX 37 gives
                // (37>>2)&3 = 1. In the air the first frame is drawn. facing selects image 1 or
                // image 2.
                g.drawImage(GameCanvas.spriteImages[facing], dx - ((posX >> 2) & 3) * 12, 16 + dy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(GameCanvas.spriteImages[facing], dx, 16 + dy, Graphics.TOP | Graphics.LEFT);
            }
            if (thrusting) {
                // The 21-pixel overlay sits 3 pixels up and left, and a further 3 pixels left when
                // facing right.
                int efX = dx - 3;
                int efY = dy - 3;
                if (facing == 1) efX -= 3;
                // 裁剪整个屏幕高度 - efX 可能为负值
                ClipRegion.setClipClamped(g, efX, 16, 21, 104);
                g.drawImage(GameCanvas.spriteImages[6], efX, 16 + efY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            dx -= 4;
            ClipRegion.setClipClamped(g, dx, 16, 21, 104);
            // The death strip uses 21-pixel frames selected by lifeStage>>1, drawn 4 pixels left
            // of the body.
            g.drawImage(GameCanvas.spriteImages[7 + facing - 1], dx - (lifeStage >> 1) * 21, 16 + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

}
