/*
 * Checks that ending a game and then choosing Exit leaves the new best score in the record store.
 * It runs in its own JVM because Exit destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// 退出：游戏结束后的最高分经Exit命令保存（单独的JVM，MIDlet在此结束）
public class ExitTest {

    @Test
    public void exitCommandSavesBestScoreOfEndedGame() throws Exception {
        GameCanvasTest.startMidlet();
        GameCanvas game = GameCanvasTest.game;
        synchronized (game) {
            GameCanvas.score = 25000;
            // With lifeStage at 11, this one tick ends the game, so tick raises best to 25000.
            game.player.lifeStage = 11;
            game.tick();
        }
        game.commandAction(new Command("Exit", Command.EXIT, 1), game);
        RecordStore rs = RecordStore.openRecordStore("RPlanet", false);
        assertEquals("25000", new String(rs.getRecord(1)));
        rs.closeRecordStore();
    }
}
