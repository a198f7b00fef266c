/*
 * Console "help" command that prints the localized help text with the exit command word filled in.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.lang.Language;

/**
 * Class responsible to command "help"
 */
public final class Help extends Cmd {
    private final Language lang = Language.getInstance();

    /**
     * The exit command word given by the creator, inserted into the help text.
     */
    private final String EXIT_COMMAND;

    public Help(final String exit_command) {
        this.EXIT_COMMAND = exit_command;
    }

    @Override
    protected void execute() {
        System.out.println(this.lang.txt("CONSOLE_HELP_TEXT", EXIT_COMMAND));
    }
}
