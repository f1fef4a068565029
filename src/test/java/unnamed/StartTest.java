/*
 * Starts a new game and checks that it opens on map slot 0 at 160, 208, saving a screenshot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GamePlay {
    @Test
    public void newGameStartsOnTheMapAtTheHub() {
        newGame();
        assertEquals(0, sd("currentMap"));
        assertEquals(160, px());
        assertEquals(208, py());
        h.saveScreen("map");
    }
}
