/*
 * Drives the real game inside a headless MicroEmulator. startMidlet boots the MIDlet once per JVM
 * and takes its canvas. Each test then holds the canvas lock while it calls newGame, feeds key
 * actions through keyPressed and keyReleased and steps frames with tick, so the background loop
 * adds no frames of its own. Assertions read the static game state and pixels of the shared
 * buffer. All tests share one MIDlet and one record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

// 通过MicroEmulator启动游戏，按键送入画布，帧由游戏循环或tick()运行
public class GameCanvasTest {

    static GameCanvas game;

    // 像宿主一样启动MIDlet（只启动一次）
    @BeforeClass
    public static void startMidlet() throws Exception {
        if (RPlanetMidlet.getMIDlet() == null) {
            // Record stores are kept in memory rather than on disk.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RPlanetMidlet"});
        }
        // The canvas field may not be set yet when startup returns, so it is polled.
        waitFor(() -> RPlanetMidlet.getMIDlet().gameField != null);
        game = RPlanetMidlet.getMIDlet().gameField;
    }

    // 等待条件成立，最多20秒
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // A timeout fails the test instead of letting it hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // 按下某个游戏动作的键
    static void press(int action) {
        // getKeyCode maps the action to a key, and keyPressed maps it back with getGameAction.
        game.keyPressed(game.getKeyCode(action));
    }

    // 松开某个游戏动作的键
    static void release(int action) {
        game.keyReleased(game.getKeyCode(action));
    }

    // 运行n帧；测试在画布的锁内调用，游戏循环此时等待
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    // 缓冲区中一个像素的RGB
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        RPlanetMidlet.getMIDlet().buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off the alpha byte lets the result compare with plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void viewFollowsPlayerWithinMap() {
        synchronized (game) {
            game.newGame();
            ticks(1);
            assertEquals(0, GameCanvas.scrollX);
            assertEquals(312, GameCanvas.scrollY);
            Player.posX = 300;
            ticks(1);
            // 300 - 54 = 246 lies inside 0..360, so it is not clamped.
            assertEquals(246, GameCanvas.scrollX);
            // The floor row 51 is drawn at 16 + 408 - 312.
            assertEquals(0x806040, pixel(0, 112));
        }
    }

    @Test
    public void heldRightWalksUntilTheStep() {
        synchronized (game) {
            game.newGame();
            press(Canvas.RIGHT);
            // Walking moves 1 pixel a frame, so 24 + 20 = 44. By frame 80 the player has stopped
            // at 76 against the step.
            ticks(20);
            assertEquals(44, Player.posX);
            ticks(60);
            release(Canvas.RIGHT);
            assertEquals(76, Player.posX);
            ticks(5);
            assertEquals(76, Player.posX);
        }
    }

    @Test
    public void jumpLandsOnStepAndWalkingOffFalls() {
        synchronized (game) {
            game.newGame();
            Player.posX = 76;
            press(Canvas.UP);
            ticks(30);
            // From x 76 the jump lands on the step at y 376, 16 pixels above the floor at 392.
            assertEquals(0, Player.state);
            assertEquals(376, Player.posY);
            // Walking left off the step drops the player back to the floor.
            press(Canvas.LEFT);
            ticks(30);
            release(Canvas.LEFT);
            assertEquals(0, Player.state);
            assertEquals(392, Player.posY);
            // In the air RIGHT only turns: the drift still moves 1 pixel a frame.
            press(Canvas.UP);
            int x = Player.posX;
            press(Canvas.RIGHT);
            ticks(1);
            release(Canvas.RIGHT);
            assertEquals(1, game.player.facing);
            assertEquals(x + 1, Player.posX);
        }
    }

    @Test
    public void thrustDrainsBoostShieldsAndStopsAtZero() {
        synchronized (game) {
            game.newGame();
            press(Canvas.DOWN);
            // Thrust drains 6 boost a frame: 3000 - 10 * 6 = 2940.
            ticks(10);
            assertTrue(game.player.thrusting);
            assertEquals(2940, Player.boostLeft);
            // While thrusting, a hit clears the enemy shot but costs no fuel.
            shootPlayer(game.enemies[2]);
            ticks(1);
            assertEquals(48, Player.fuel);
            assertEquals(0, game.enemies[2].shot[0]);
            // Boost 6 drains to 0 on one frame; thrust goes off on the next.
            Player.boostLeft = 6;
            ticks(2);
            assertEquals(0, Player.boostLeft);
            assertFalse(game.player.thrusting);
            // With no boost left, DOWN cannot turn thrust back on.
            press(Canvas.DOWN);
            assertFalse(game.player.thrusting);
        }
    }

    @Test
    public void fireFlies2PixelsAFrameFor24FramesAtMostFive() {
        synchronized (game) {
            game.newGame();
            // Six presses fill all five slots, and the sixth finds no free slot.
            for (int i = 0; i < 6; i++) {
                press(Canvas.FIRE);
            }
            // Each shot starts at 24 + 12 = 36 and y 392 + 8 = 400.
            assertEquals(36, game.player.shots[4][1]);
            ticks(1);
            assertEquals(38, game.player.shots[0][1]);
            assertEquals(400, game.player.shots[0][2]);
            ticks(23);
            assertEquals(0, game.player.shots[0][0]);
            // Facing left from x 23, the shot starts at 22 and ends in the border wall on frame 9.
            press(Canvas.LEFT);
            ticks(1);
            release(Canvas.LEFT);
            press(Canvas.FIRE);
            ticks(8);
            assertEquals(6, game.player.shots[0][1]);
            ticks(1);
            assertEquals(0, game.player.shots[0][0]);
        }
    }

    @Test
    public void enemyWalksTurnsAtWallAndFires() {
        synchronized (game) {
            game.newGame();
            Enemy e = game.enemies[2];
            // enemies[2] stands on the player's floor row at y 392.
            e.posX = 130;
            e.facing = 2;
            ticks(10);
            // Walking left it meets the wall at 128 on frame 3 and turns right at once.
            assertEquals(1, e.facing);
            assertEquals(136, e.posX);
            ticks(7);
            assertEquals(35, e.shot[0]);
            assertEquals(150, e.shot[1]);
            assertEquals(1, e.shot[3]);
        }
    }

    @Test
    public void threeHitsScoreExplodeAndRemoveEnemy() {
        synchronized (game) {
            game.newGame();
            Enemy e = game.enemies[2];
            // At x 60 the enemy is reached by a shot from x 36 after 12 frames, and 24 frames free
            // the slot before the next press.
            e.posX = 60;
            e.waitTimer = 1000;
            // These are running totals, so the third hit adds 11000.
            int[] scores = {7000, 14000, 25000};
            for (int i = 0; i < 3; i++) {
                press(Canvas.FIRE);
                ticks(24);
                assertEquals(scores[i], GameCanvas.score);
            }
            assertTrue(e.stage > 0);
            ticks(40);
            assertEquals(255, e.stage);
        }
    }

    @Test
    public void missedShotAndHitOnExplodingEnemy() {
        synchronized (game) {
            game.newGame();
            Enemy e = game.enemies[2];
            e.posX = 60;
            // At y 376 the enemy's box spans y 376 to 391, above the shot's y of 400, so the shot
            // misses.
            e.posY = 376;
            e.waitTimer = 1000;
            press(Canvas.FIRE);
            ticks(24);
            assertEquals(0, GameCanvas.score);
            // Even while the enemy explodes, a hit scores, restarts its stage at 1 and sets velX
            // from the shot's direction 1.
            e.posX = 38;
            e.posY = 392;
            e.stage = 3;
            press(Canvas.FIRE);
            ticks(2);
            assertEquals(7000, GameCanvas.score);
            assertEquals(1, e.stage);
            assertEquals(1, e.velX);
        }
    }

    // 让敌人的子弹出现在玩家身体中间
    static void shootPlayer(Enemy e) {
        // Slot 0 is positive, so checkHits treats the shot as live, and (posX + 2, posY + 4) lies
        // inside the player's 12x16 box.
        e.shot = new int[] {5, Player.posX + 2, Player.posY + 4, 1};
    }

    @Test
    public void enemyShotCostsFuelAndStatusBarRedrawsIt() {
        synchronized (game) {
            game.newGame();
            ticks(1);
            // Full fuel of 48 draws a bar from x 60 to x 107.
            assertEquals(0xFF4040, pixel(60 + 47, 2));
            shootPlayer(game.enemies[2]);
            ticks(1);
            // One hit costs 3 fuel, so the bar now ends at x 104.
            assertEquals(45, Player.fuel);
            assertEquals(0, game.enemies[2].shot[0]);
            assertFalse(GameCanvas.refreshLives);
            assertEquals(0xFF4040, pixel(60 + 44, 2));
            assertEquals(0, pixel(60 + 45, 2));
        }
    }

    @Test
    public void emptyFuelRevivesBlinkingThenLastDeathEndsGame() {
        synchronized (game) {
            game.newGame();
            // Here the hit empties the fuel and uses a revive: lifeStage goes from -2 to -1 and
            // fuel refills to 48.
            Player.fuel = 3;
            shootPlayer(game.enemies[2]);
            ticks(1);
            assertEquals(-1, game.player.lifeStage);
            assertEquals(48, Player.fuel);
            // A second hit during the blink that follows a revive costs nothing.
            shootPlayer(game.enemies[2]);
            ticks(1);
            assertEquals(48, Player.fuel);
            // One revive square is left at the status bar's right edge; the second is cleared.
            assertEquals(0x00C000, pixel(113, 3));
            assertEquals(0, pixel(113, 11));
            // lifeStage 0 leaves no revives, and blinkTimer 0 makes the player hittable again, so
            // the next hit starts the death animation.
            game.player.lifeStage = 0;
            game.player.blinkTimer = 0;
            Player.fuel = 3;
            GameCanvas.score = 7000;
            GameCanvas.best = 5000;
            shootPlayer(game.enemies[2]);
            ticks(10);
            // The death runs for 10 frames with the game still on. The 11th frame ends the game
            // and raises best from 5000 to 7000.
            assertEquals(1, GameCanvas.state);
            ticks(1);
            assertEquals(2, GameCanvas.state);
            assertEquals(7000, GameCanvas.best);
            // Only FIRE leaves game over, and it restarts with score 0 and two revives.
            press(Canvas.LEFT);
            assertEquals(2, GameCanvas.state);
            press(Canvas.FIRE);
            assertEquals(1, GameCanvas.state);
            assertEquals(0, GameCanvas.score);
            assertEquals(-2, game.player.lifeStage);
        }
    }

    @Test
    public void lowerScoreLeavesSavedBestAsItWas() throws Exception {
        synchronized (game) {
            game.newGame();
            // A best above the score must stay as it is when the game ends.
            GameCanvas.best = 30000;
            GameCanvas.score = 7000;
            game.player.lifeStage = 11;
            ticks(1);
        }
        // The store is shared with the other tests in this JVM, so record 1 may already exist and
        // is overwritten.
        game.saveRecords();
        RecordStore rs = RecordStore.openRecordStore("RPlanet", false);
        assertEquals("30000", new String(rs.getRecord(1)));
        rs.closeRecordStore();
    }
}
