package oracle.upgrade.autoupgrade.console;

/**
 * A console command. By default it runs on the console thread, without confirmation.
 */
public abstract class Cmd implements Runnable {

    protected abstract void execute();

    /**
     * Runs on the console thread before a detached command is submitted.
     */
    public void synchronous() {
    }

    /**
     * True when the command runs on the command pool instead of the console thread.
     */
    public boolean detach() {
        return false;
    }

    public boolean requireConfirmation() {
        return false;
    }

    public String question() {
        return null;
    }

    /**
     * The answer taken when the user just presses enter.
     */
    public String defaultValue() {
        return negativeValue();
    }

    public String affirmativeValue() {
        return "y";
    }

    public String negativeValue() {
        return "n";
    }

    @Override
    public void run() {
        execute();
    }
}
