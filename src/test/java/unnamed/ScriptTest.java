package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Rules of the script interpreter (SpriteDrawer.executeCommand / advanceCommand / handleCommand)
 * that the map jobs rest on. Each case puts a script into a new slot after the map's own
 * (scripts), starts it with startScript on the event thread and lets the map frame run it;
 * then reads the registers (scriptRegisters). Registers 200..313 are not used by
 * the map content. Command layout: op 0 {0, reg, operator, 0, literal} or {0, reg, operator, 1, -,
 * source reg}; op 1 {1, reg, comparison, 0, literal, label} or {1, reg, comparison, 1, -, source
 * reg, label}: if the comparison holds the script goes on, else it continues after the command
 * at index label; op 2 {2, label} continues after label; 7 ends the script.
 */
public class ScriptTest extends GamePlay {

    @Test
    public void arithmeticOperatorsWithLiteralAndRegisterOperands() {
        newGame();
        // operator, register value before, operand, result
        int[][] cases = {
            {0, 10, 7, 7}, {1, 10, 5, 15}, {2, 10, 3, 7}, {3, 10, 4, 40}, {4, 17, 5, 3},
            {5, 17, 5, 2}, {6, 10, 5, 15}, {7, 10, -9, 9}, {8, 12, 10, 8}, {9, 12, 3, 15},
            {10, 12, 10, 6}, {11, 10, 5, -6}, {12, 3, 4, 48}, {13, -64, 2, -16},
        };
        List<short[]> s = new ArrayList<short[]>();
        for (int[] c : cases) {
            int k = c[0];
            // For each case, operator 0 first stores the "before" value, then operator k is
            // applied to it with the literal operand.
            s.add(cmd(0, 200 + k, 0, 0, c[1]));
            s.add(cmd(0, 200 + k, k, 0, c[2]));
            // Register 260 + k holds the operand for the register-mode run of the same case.
            s.add(cmd(0, 260 + k, 0, 0, c[2]));
            s.add(cmd(0, 230 + k, 0, 0, c[1]));
            // cmd[4] is a decoy: in register mode the operand is register cmd[5].
            s.add(cmd(0, 230 + k, k, 1, 1000, 260 + k));
        }
        // Operators 4 and 5 truncate: 17 and 5 give 3 and 2. Operator 13 keeps the sign: -64 and 2
        // give -16.
        s.add(cmd(7));
        run(s);
        for (int[] c : cases) {
            assertEquals("operator " + c[0] + " with a literal", c[3], reg(200 + c[0]));
            assertEquals("operator " + c[0] + " with a register", c[3], reg(230 + c[0]));
        }
    }

    @Test
    public void comparisonsJumpToTheCommandAfterTheLabelAndTheScriptEndsAtItsTerminator() {
        newGame();
        List<short[]> s = new ArrayList<short[]>();
        s.add(cmd(0, 250, 0, 0, 5));
        s.add(cmd(0, 251, 0, 0, 5));
        s.add(cmd(0, 252, 0, 0, 6));
        // comparison, literal, holds? for register 250 = 5
        int[][] cases = {
            {0, 6, 1}, {0, 5, 0}, {1, 5, 1}, {1, 4, 0}, {2, 4, 1}, {2, 5, 0},
            {3, 5, 1}, {3, 6, 0}, {4, 5, 1}, {4, 6, 0}, {5, 6, 1}, {5, 5, 0},
        };
        for (int k = 0; k < cases.length; k++) {
            // The label is the index of the jump inside branch, so a false comparison resumes at
            // the "2" mark.
            branch(s, 300 + k, cmd(1, 250, cases[k][0], 0, cases[k][1], s.size() + 2));
        }
        // Register operands (cmd[4] a decoy): 5 == reg 251 (5) holds, 5 == reg 252 (6) does not.
        branch(s, 312, cmd(1, 250, 4, 1, 6, 251, s.size() + 2));
        branch(s, 313, cmd(1, 250, 4, 1, 5, 252, s.size() + 2));
        // A loop: add 1 to register 298 until it is >= 3 (label one before the add).
        int add = s.size() + 1;
        s.add(cmd(0, 298, 0, 0, 0));
        s.add(cmd(0, 298, 1, 0, 1));
        // The register goes 1, 2, 3. Only at 3 does ">= 3" hold and the script go on.
        s.add(cmd(1, 298, 3, 0, 3, add - 1));
        // The first 7 ends the script: the commands after it never run.
        s.add(cmd(0, 299, 0, 0, 1));
        s.add(cmd(7));
        s.add(cmd(0, 299, 0, 0, 9));
        s.add(cmd(7));
        run(s);
        for (int k = 0; k < cases.length; k++) {
            assertEquals("comparison " + cases[k][0] + " 5 vs " + cases[k][1], cases[k][2] == 1 ? 1 : 2, reg(300 + k));
        }
        assertEquals("register operand, equal", 1, reg(312));
        assertEquals("register operand, not equal", 2, reg(313));
        assertEquals(3, reg(298));
        assertEquals(1, reg(299));
        assertFalse((Boolean) sd("scriptRunning"));
        assertEquals(-1, sd("runningScript"));
        assertEquals(-1, sd("commandIndex"));
    }

    /** cond jumps to the command after index cond[last] when false: marks reg 1 if it held, else 2. */
    private static void branch(List<short[]> s, int reg, short[] cond) {
        int at = s.size();
        s.add(cond);
        s.add(cmd(0, reg, 0, 0, 1));
        // This continues after index at + 3, which skips mark 2 when the comparison held.
        s.add(cmd(2, at + 3));
        s.add(cmd(0, reg, 0, 0, 2));
    }

    private static short[] cmd(int... v) {
        short[] c = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            // Values are cut down to short, so literals, registers and labels must fit in
            // -32768..32767.
            c[i] = (short) v[i];
        }
        return c;
    }

    private void run(List<short[]> commands) {
        run(commands.toArray(new short[0][]));
    }

    /**
     * Adds the script as a new slot after the map's scripts and starts it on the event thread (where
     * the map frame runs scripts), then waits for it to end, pressing 5 through item toasts.
     */
    private void run(final short[]... script) {
        // startScript must run on the event thread, where the map frame runs scripts. h.sync below
        // waits until it has run.
        Display.getDisplay(h.midlet()).callSerially(new Runnable() {
            public void run() {
                short[][][] table = (short[][][]) sd("scripts");
                // The new script goes into a copy one slot longer, so the map's own scripts keep
                // their indexes and the new script's index is table.length.
                short[][][] more = Arrays.copyOf(table, table.length + 1);
                more[table.length] = script;
                setSd("scripts", more);
                h.callStatic("unnamed.SpriteDrawer", "startScript", table.length);
            }
        });
        h.sync();
        // Two quiet frames come first, then up to 10 presses of 5 to close any item toasts.
        for (int i = 0; i < 12 && script() != -1; i++) {
            if (i < 2) {
                h.waitFrames(1);
            } else {
                tap(FIRE);
            }
        }
        assertEquals("script still running", -1, script());
    }
}
