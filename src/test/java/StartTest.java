/*
 * Checks the state right after launch in a JVM of its own, so no other test has moved actors or
 * changed tiles. It expects the canvas to be current, border tiles to block and open cells not to,
 * the player and three enemies to be at their start cells, and the loop to have drawn a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 启动：画布显示在Display上，关卡和角色已加载，游戏循环画出帧（单独的JVM，未被其他测试改动）
public class StartTest {

    @Test
    public void startShowsCanvasLevelActorsAndFrames() throws Exception {
        GameCanvasTest.startMidlet();
        GameCanvas game = GameCanvasTest.game;
        GameCanvasTest.waitFor(() -> RPlanetMidlet.getMIDlet().display.getCurrent() == game);
        // (0, 0) is border cell 0, and (16, 16) is the open cell 61.
        assertTrue(GameCanvas.isSolid(0, 0));
        assertFalse(GameCanvas.isSolid(16, 16));
        assertEquals(3, game.enemies.length);
        assertEquals(392, game.enemies[2].posY);
        assertEquals(24, Player.posX);
        assertEquals(392, Player.posY);
        // The loop draws the player's placeholder colour at its screen place (24, 16 + 392 - 312).
        GameCanvasTest.waitFor(() -> GameCanvasTest.pixel(25, 97) == 0x00C000);
    }
}
