/*
 * Runs one patrolling, shooting ground enemy on the GameCanvas tile map. Each frame, update first
 * moves the enemy's single projectile. It then runs exactly one of three things, checked in this
 * order: the explosion drift, the pause after a hit, or the patrol cycle. onHit is the only place
 * that pushes stage toward an explosion. isBlocked keeps patrol steps on solid ground by reading a
 * grid 60 tiles wide.
 */
import javax.microedition.lcdui.Graphics;

// 来回巡逻并射击的地面敌人
//
// stage -2..0：存活（每次被击中加1）
// stage > 0：爆炸动画帧
// stage = 255：离开屏幕，跳过更新和绘制
public class Enemy {

    /**
     * init allocates this array, so init must run before update or draw.
     */
    public int[] shot;         // [timer, x, y, dir] - timer>0 = active, dir = 每帧水平步长
    public int posX;
    public int posY;
    public int velX;           // 爆炸时的水平速度
    public int velY;           // 爆炸时的垂直速度（在animTimer为2、4、7时递增）
    public int stage;          // -2..0 = alive, >0 = explosion stage, 255 = off-screen
    public int animTimer;      // 爆炸后的帧计数器
    public int patrolTimer;    // 巡逻循环的行走/射击时序计数器
    public int waitTimer;      // 被击中后退后的停顿倒计时
    public boolean active;     // 本类中未使用
    public int counter;        // 本类中未使用
    public int spare;          // 本类中未使用
    public int delay;          // init中设为0，本类中未使用
    public int facing;         // 1 = 向右移动并向右发射，2 = 向左移动并向左发射

    // 在世界位置注册敌人，设置初始状态
    public void init(int startX, int startY) {
        posX = startX;
        posY = startY;
        stage = -2;
        velX = velY = 0;
        animTimer = 0;
        patrolTimer = 0;
        waitTimer = 0;
        shot = new int[4];
        active = false;
        counter = spare = delay = 0;
        facing = 1;
    }

    // 每帧更新：射弹飞行、爆炸运动、停顿倒计时、巡逻与射击时序；爆炸移出视野后设为stage 255
    public void update() {
        if (stage == 255) return;

        // 敌人射弹飞行；碰到固体地形或超出地图范围时失效
        if (shot[0] > 0) {
            shot[1] += shot[3]; // dir=-1向左，dir=1向右
            shot[0]--;
            // The limits 480 and 416 are 60 and 52 tiles of 8 pixels. A 35-frame life at one pixel
            // per frame gives the shot a range of 35 pixels.
            if (shot[1] < 0 || shot[1] > 480 || shot[2] < 0 || shot[2] > 416 ||
                    GameCanvas.isSolid(shot[1], shot[2])) {
                shot[0] = 0;
            }
        }

        // 爆炸持续时间和运动
        if (stage > 0 && stage < 11) stage++;
        if (stage > 0) {
            posX += velX;
            posY += velY;
            animTimer++;
            // After onHit sets velY to 1, these three steps raise it to 4. If the destroying hit
            // started the explosion, velY starts at 0 and ends at 3.
            if (animTimer == 2 || animTimer == 4 || animTimer == 7) velY++;
            // 移出可见区域后标记为离屏
            int sx = posX - GameCanvas.scrollX;
            int sy = posY - GameCanvas.scrollY;
            if (sx > 120 || sx < -12 || sy > 120) stage = 255;
            return;
        }

        // 被击中后的停顿期
        if (waitTimer > 0) {
            waitTimer--;
            return;
        }

        // 巡逻循环：行走，计数11-25时停下并在14时射击，之后继续行走，遇阻转向
        patrolTimer++;
        // Trace: ticks 1-10 walk and ticks 11-25 stand, with a shot at 14. From tick 26 the enemy
        // walks until a turn resets patrolTimer to 0.
        if (patrolTimer <= 10 || patrolTimer >= 26) {
            if (facing == 1) moveRight();
            else moveLeft();
            return;
        }
        if (patrolTimer == 14) fireShot();
    }

    // 敌人被击中时调用：增加分数并推进stage
    public void onHit(int dir) {
        GameCanvas.refreshScore = true;
        GameCanvas.score += 7000;
        if (stage == 0) {
            // 击毁的那一击额外加分
            GameCanvas.score += 4000;
        }
        // The test uses the old stage. Hits at -2, -1 and 0 therefore all back off, and the third
        // one also sets stage to 1, starting the explosion with unchanged velocity. Hits during
        // the explosion restart it at stage 1 with velocities set.
        if (stage++ <= 0) {
            // 尚未爆炸：后退并停顿
            posX += (dir == 2) ? -3 : 3;
            waitTimer = 30;
            return;
        }
        // 已在爆炸中：朝命中方向飞散
        velX = (dir == 2) ? -1 : 1;
        velY = 1;
        stage = 1;
    }

    // 从敌人当前位置和朝向方向发射子弹
    public void fireShot() {
        shot[0] = 35; // 射弹定时器
        // The shot spawns just outside the sprite, at posX-1 or posX+11, and 6 pixels below its
        // top.
        shot[1] = (facing == 2) ? posX - 1 : posX + 11; // 向右发射时偏移+11
        shot[2] = posY + 6;
        shot[3] = (facing == 2) ? -1 : 1; // 每帧水平步长
    }

    // 向左移动一像素；遇墙、前方无地面或到达左边界时转向右
    private void moveLeft() {
        if (stage > 0) return;
        facing = 2;
        // A turn calls the other mover in the same frame, so the enemy steps back at once.
        if (!isBlocked(1)) {
            posX--;
            // Reaching the left limit of 10 also resets patrolTimer, so the patrol cycle restarts
            // after the turn.
            if (posX < 10) {
                posX = 10;
                patrolTimer = 0;
                moveRight();
            }
        } else {
            patrolTimer = 0;
            moveRight();
        }
    }

    // 向右移动一像素；遇墙、前方无地面或到达右边界时转向左
    private void moveRight() {
        if (stage > 0) return;
        facing = 1;
        if (!isBlocked(2)) {
            posX++;
            if (posX >= 458) {
                posX = 458;
                patrolTimer = 0;
                moveLeft();
            }
        } else {
            patrolTimer = 0;
            moveLeft();
        }
    }

    // 如果指定瓦片索引的瓦片是固体可阻挡类型则返回true
    private boolean isSolidTile(int idx) {
        // tileTable entries 11-16 give three inclusive ranges of tile codes, and entries 17-19
        // give three single codes.
        short t = GameCanvas.tiles[idx];
        if (t >= GameCanvas.tileTable[11] && t <= GameCanvas.tileTable[12]) return true;
        if (t >= GameCanvas.tileTable[13] && t <= GameCanvas.tileTable[14]) return true;
        if (t >= GameCanvas.tileTable[15] && t <= GameCanvas.tileTable[16]) return true;
        if (t == GameCanvas.tileTable[17] || t == GameCanvas.tileTable[18] || t == GameCanvas.tileTable[19]) return true;
        return false;
    }

    // 横向阻挡检测：dir=1向左，dir=2向右；前方有固体瓦片或前方脚下没有地面时返回true
    public boolean isBlocked(int dir) {
        // base is the tile under the top-left pixel, for example posX 37 and posY 40 give 5*60+4 =
        // 304.
        int base = (posY >> 3) * 60 + (posX >> 3);
        switch (dir) {
            case 1: // 向左移动 - 检测左侧
                // The walk is blocked by solid tiles beside the top two rows, or by a missing
                // solid tile beside the third row, so the enemy will not walk off a ledge.
                if ((posX & 7) != 0) break;
                if (isSolidTile(base - 1)) return true;
                if (isSolidTile(base + 60 - 1)) return true;
                if (!isSolidTile(base + 120 - 1)) return true;
                break;
            case 2: // 向右移动 - 检测精灵宽度范围内右侧
                // The right side is checked only when posX mod 8 is 7, two columns right of base.
                if ((posX & 7) <= 6) break;
                if (isSolidTile(base + 2)) return true;
                if (isSolidTile(base + 60 + 2)) return true;
                if (!isSolidTile(base + 120 + 2)) return true;
                break;
            default:
                break;
        }
        return false;
    }

    // 在视野内时绘制敌人（巡逻帧或爆炸帧）及其射弹
    public void draw(Graphics g) {
        if (stage == 255) return;
        int sx = posX - GameCanvas.scrollX;
        int sy = posY - GameCanvas.scrollY;
        // The sprite is visible when its left edge (posX) or right edge (posX+9) falls inside the
        // 120-wide view, and its top edge (posY) or bottom edge (posY+15) falls inside the
        // 104-high area.
        boolean onScreen =
                ((posX > GameCanvas.scrollX && posX < GameCanvas.scrollX + 120) ||
                        (posX + 9 > GameCanvas.scrollX && posX + 9 < GameCanvas.scrollX + 120)) &&
                        ((posY > GameCanvas.scrollY && posY < GameCanvas.scrollY + 104) ||
                                (posY + 15 > GameCanvas.scrollY && posY + 15 < GameCanvas.scrollY + 104));
        if (onScreen) {
            if (stage <= 0) {
                ClipRegion.setClipClamped(g, sx, 16, 10, 104);
                // The play area starts 16 pixels down. The walk strip has four 10-pixel frames
                // that change every 4 pixels of x.
                g.drawImage(GameCanvas.spriteImages[9 + facing - 1], sx - ((posX >> 2) % 4) * 10, 16 + sy, Graphics.TOP | Graphics.LEFT);
            } else {
                // Explosion frames are 22 pixels wide and start 10 pixels left of posX, for
                // example stage 5 selects frame 2 at offset 44.
                ClipRegion.setClipClamped(g, sx - 10, 16, 22, 104);
                g.drawImage(GameCanvas.spriteImages[11 + facing - 1], (sx - 10) - (stage >> 1) * 22, 16 + sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 射弹在视野内时画成一个白点
        if (shot[0] > 0) {
            int bx = shot[1], by = shot[2];
            if (bx > GameCanvas.scrollX && bx < GameCanvas.scrollX + 120 &&
                    by > GameCanvas.scrollY && by < GameCanvas.scrollY + 104) {
                int bx2 = bx - GameCanvas.scrollX, by2 = by - GameCanvas.scrollY;
                // The clip is reset to the whole play area because the sprite draw may have left a
                // narrow clip.
                ClipRegion.setClipClamped(g, 0, 16, 120, 104);
                g.setColor(0xFFFFFF);
                g.drawLine(bx2, 16 + by2, bx2, 16 + by2);
            }
        }
    }

}
