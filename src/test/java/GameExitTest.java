import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (see pom.xml): the Exit command ends the game. */
public class GameExitTest
{
    @Test
    public void exitCommandShutsTheGameDown() throws Exception
    {
        GameMidletTest.start();
        GameMidlet midlet = GameMidletTest.midlet;
        // getCommands is not public, so it is reached by reflection. FrameTimer adds just one
        // command, so element 0 is Exit.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command exit = (Command) ((Vector) commands.invoke(GameMidletTest.canvas)).elementAt(0);
        assertEquals(Command.EXIT, exit.getCommandType());

        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(exit, GameMidletTest.canvas);
        GameMidletTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The frame loop has ended once no thread has FrameTimer on its stack.
        GameMidletTest.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("FrameTimer"))));
        midlet.pauseApp(); // the phone may still pause a game that has shut down
    }
}
