package oracle.upgrade.autoupgrade.config;

/**
 * One link of the boot chain. Each link works on the gear and then hands it on with nextLink.
 */
public abstract class CLILink {

    private CLILink next = null;

    public abstract void process(SettingsGear gear);

    void setNextLink(CLILink next) {
        this.next = next;
    }

    /**
     * Does nothing on the last link, which ends the chain.
     */
    protected void nextLink(SettingsGear gear) {
        if (next != null) {
            next.process(gear);
        }
    }
}
