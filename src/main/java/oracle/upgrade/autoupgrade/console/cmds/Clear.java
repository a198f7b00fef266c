package oracle.upgrade.autoupgrade.console.cmds;

import java.io.IOException;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.Constants;

/**
 * Class responsible to command "clear": clears the terminal screen.
 */
public final class Clear extends Cmd {

    @Override
    protected void execute() {
        if (Constants.IS_WINDOWS) {
            try {
                new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
            } catch (IOException e) {
                // the screen is left as it is
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            // Cursor to the top left corner, then erase the screen.
            System.out.print("\033[H\033[2J");
            System.out.flush();
        }
    }
}
