package unnamed;

import game.Main;

/**
 * Stand-in for the outside SMS billing service (the carrier's pay-by-SMS dialog). It sends no
 * message and always answers unpaid: show reports result 4 (refused) to the canvas. Only a test
 * that sets result itself and calls the canvas's handleEvent can make a purchase succeed.
 */
public final class Controller {

    /** Purchase id of the last offer. */
    public int id;

    /** Answer of the service: 3 or 5 paid, 4 refused. */
    public int result;

    private final SpriteDrawer canvas;

    public Controller(Main main, SpriteDrawer canvas, String type, int width, int height) {
        this.canvas = canvas;
    }

    /** Takes the offer of purchase id; returns true, the offer is always shown. */
    public boolean request(int id, String text, int smsCount, int unused, int eventId,
            boolean oneOff, boolean save) {
        this.id = id;
        return true;
    }

    /** Answers the offer as unpaid and hands the answer to the canvas. */
    public void show(Controller d) {
        result = 4;
        canvas.handleEvent(this);
    }

    /** Purchase bookkeeping of the real service; the stand-in keeps none. */
    public void setValue(int key, int value) {
    }
}
