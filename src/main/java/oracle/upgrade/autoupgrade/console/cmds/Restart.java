package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * Built for input starting with "restart", which no console command pattern accepts.
 */
public final class Restart extends Cmd {

    public Restart(String cmd) {
    }

    @Override
    protected void execute() {
    }
}
