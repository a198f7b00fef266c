/*
 * Runs the command loop for an upgrade run through two threads. One thread reads typed lines from
 * standard input, and the other takes strings from AutoUpgMain.cmdQueue; both hand them to
 * processCmd. processCmd checks each line against a list of anchored patterns, expands history
 * shortcuts, builds the matching Cmd, and runs it inline or on commandPool. start runs the global
 * before action, starts the queue reader, queues "start" so the jobs are launched, runs the
 * console if enabled, waits for both threads, and then runs the global after action. The job
 * commands share dispatchersTable, and history with gIdx keeps the last ten commands.
 */
package oracle.upgrade.autoupgrade.console;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.cmds.Abort;
import oracle.upgrade.autoupgrade.console.cmds.Clear;
import oracle.upgrade.autoupgrade.console.cmds.Exit;
import oracle.upgrade.autoupgrade.console.cmds.Help;
import oracle.upgrade.autoupgrade.console.cmds.Hist;
import oracle.upgrade.autoupgrade.console.cmds.Logs;
import oracle.upgrade.autoupgrade.console.cmds.Lsa;
import oracle.upgrade.autoupgrade.console.cmds.Lsj;
import oracle.upgrade.autoupgrade.console.cmds.Lsr;
import oracle.upgrade.autoupgrade.console.cmds.Meta;
import oracle.upgrade.autoupgrade.console.cmds.Restart;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.autoupgrade.console.cmds.Start;
import oracle.upgrade.autoupgrade.console.cmds.Status;
import oracle.upgrade.autoupgrade.console.cmds.Tasks;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class Core {
    private final Language lang = Language.getInstance();
    private final String EXIT_COMMAND = "exit";
    private final String HELP_COMMAND = "help";
    private final String CLEAR_COMMAND = "clear";
    private final String START_COMMAND = "start";
    private final int HIST_SIZE = 10;
    /**
     * History is keyed 0 to 9. Reusing a key replaces its entry, and removeEldestEntry drops the
     * oldest insertion if the size ever passes HIST_SIZE.
     */
    private final Map<Integer, String> history = new LinkedHashMap<Integer, String>() {
        private static final long serialVersionUID = -3031252425400220495L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
            // Keep at most HIST_SIZE entries
            return this.size() > HIST_SIZE;
        }
    };
    /**
     * commandPool runs detached commands and is handed to Restore. scheduler runs the jobs and has
     * CPU_CORES / 2 + 1 threads, for example 5 on 8 cores or 3 on 5 cores.
     */
    private final ScheduledExecutorService commandPool;
    private final ScheduledExecutorService scheduler;
    private final Object lockConsole = new Object();
    private final Settings settings;
    /**
     * Set before each typed command and cleared by processCmd. The console thread waits on
     * lockConsole while it is still set.
     */
    private boolean consoleBusy = true;
    /**
     * Each entry is a regular expression that validCmd anchors at both ends. For example, "lsj -f
     * -n 5", "status -job 100 -long", "restore all_failed" and "/3" pass, while "resume 12" fails.
     * Patterns expect single spaces, which the console guarantees by collapsing whitespace.
     */
    private final List<String> keyWords =
            Arrays.asList(START_COMMAND, EXIT_COMMAND, HELP_COMMAND, CLEAR_COMMAND, "tasks",
                    "lsj\\s*(-r|-f|-p|-e)?\\s*(-n\\s\\d+)?\\s*", "lsr", "lsa",
                    "resume -job [0-9]+", "status( -job( \\d+)( -long)?)?", "restore (-job [0-9]+( force)?|all_failed)",
                    "logs", "abort -job [0-9]+",
                    "/([0-9])?", "h(ist)?", "meta");

    private final Thread console;
    private final Thread queueReader;

    // Save the reference of each job here. It will be shared by all commands.
    private final Map<String, AutoUpgDispatcher> dispatchersTable = new HashMap<>();
    private final JobsStarter jobsStarter;
    private final ManageStatus status = ManageStatus.getInstance();
    private final UpgLogger logger;
    /**
     * Key of the most recent history entry, cycling from 0 to 9.
     */
    private int gIdx = 0;

    public Core(final Settings settings, final UpgLogger logger) {
        logger.debug("Starting Core");
        this.settings = settings;
        this.logger = logger;

        commandPool = Executors.newScheduledThreadPool(4, Utilities.threadPoolFactory("cmd"));
        scheduler = Executors.newScheduledThreadPool(Constants.CPU_CORES / 2 + 1, Utilities.threadPoolFactory("job_manager"));
        jobsStarter = new JobsStarter(scheduler, logger);

        console = new Thread(() -> {
            logger.info(lang.entxt("START"), lang.txt("START"));
            System.out.println(lang.txt("CONSOLE_INITIAL_TEXT", "help"));
            // One reader is built over an interruptible channel on standard input and kept for
            // all passes. Interrupting this thread then closes the channel and ends the blocking
            // readLine with ClosedByInterruptException instead of leaving it waiting.
            final BufferedReader br = new BufferedReader(new InputStreamReader(Channels.newInputStream(
                    new FileInputStream(FileDescriptor.in).getChannel())));
            while (!Thread.currentThread().isInterrupted()) {
                System.out.print("upg> ");
                String input = "";
                try {
                    input = br.readLine();
                    // At end of input the console stops reading; the jobs go on without it.
                    if (input == null) {break;}
                    // Whitespace runs collapse to one space and the line is trimmed, so "  lsj
                    // -r " becomes "lsj -r".
                    input = input.replaceAll("\\s+"," ").trim();
                } catch (ClosedByInterruptException cie) {
                    // Input stays empty, so the check below skips processing and the interrupted
                    // loop condition ends the thread.
                    logger.info(lang.entxt("C_INTERRUPT"));
                } catch (IOException e) {
                    logger.warn(lang.entxt("C_ERROR_READING_CMD"), e, lang.txt("C_ERROR_READING_CMD"));
                }

                if (input.length() == 0 || Thread.currentThread().isInterrupted()) {continue;}

                consoleBusy = true;
                try {
                    processCmd(input, true);
                    synchronized (lockConsole) {
                        while (consoleBusy) {
                            lockConsole.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    logger.warn(lang.entxt("C_INTERRUPT_WHILE_ACTION"));
                }
            }
            logger.info(lang.entxt("CLOSE"), lang.txt("CLOSE"));
        }, "console");

        // Queued commands run with userInput false, so they never ask for confirmation, and only
        // they may run "start". The TIME_TO_GO_AWAY string interrupts this thread so its loop
        // ends.
        queueReader = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    String cmd = AutoUpgMain.cmdQueue.take();
                    if (cmd.equals("TIME_TO_GO_AWAY")) {
                        Thread.currentThread().interrupt();
                    } else {
                        processCmd(cmd, false);
                    }
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the loop condition stop the reader.
                    Thread.currentThread().interrupt();
                    logger.info(e.getMessage(), e);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }, "queue_reader");
    }

    /**
     * Throws InterruptedException if interrupted while queueing or joining. The global after
     * action runs only once both threads have ended.
     */
    public void start() throws InterruptedException, IllegalStateException {
        logger.info(lang.entxt("C_1"));

        // Run global before action.
        ActionsExecutor.runGlobalBeforeAction(settings, logger);

        // Start listening on the command queue
        queueReader.start();
        // The first queued command is "start", which builds Start with the shared
        // dispatchersTable.
        AutoUpgMain.cmdQueue.put(START_COMMAND);

        // If console true then start listening for commands from the console
        if (settings.isConsole()) {
            console.start();
            // The console can end on exit or at end of input. Either way, start then blocks until
            // the queue reader also ends.
            console.join();
        }
        // Wait for the queue_reader
        queueReader.join();

        logger.info(lang.entxt("C_2"));

        // Run global after action.
        ActionsExecutor.runGlobalAfterAction(settings, logger);
    }

    private void processCmd(final String rawInput, final boolean userInput) {
        if (!validCmd(rawInput)) {
            System.out.println(lang.txt("C_3", rawInput));
            consoleBusy = false;
            return;
        }

        final String input;
        // A shortcut such as "/" or "/2" is replaced by the stored command. If nothing is found,
        // the console is released without running anything.
        if (rawInput.startsWith("/")) {
            input = loadFromHistory(rawInput);
            if (input == null) {
                consoleBusy = false;
                return;
            }
        } else {
            input = rawInput;
        }

        logger.info(lang.entxt("C_START_CMD", input));

        final Cmd cmd;
        // Order matters because most checks use startsWith. "lsj -r" reaches Lsj, while "hist" and
        // "h" must match exactly.
        if (input.startsWith("lsj")) {
            cmd = new Lsj(input);
        } else if (input.equals("tasks")) {
            cmd = new Tasks();
        } else if (input.equals(EXIT_COMMAND)) {
            final List<ScheduledExecutorService> pools = Arrays.asList(commandPool, scheduler);
            final List<Thread> threads = Arrays.asList(console, queueReader);
            cmd = new Exit(pools, threads, logger, AutoUpgMain.restoreQueue, AutoUpgMain.abortQueue, settings);
        } else if (input.equals(CLEAR_COMMAND)) {
            cmd = new Clear();
        } else if (input.equals(HELP_COMMAND)) {
            cmd = new Help(EXIT_COMMAND);
        } else if (input.startsWith("status")) {
            cmd = new Status(input, settings);
        } else if (input.equals("hist") || input.equals("h")) {
            cmd = new Hist(history, gIdx);
        } else if (input.equals("logs")) {
            cmd = new Logs();
        } else if (input.equals(START_COMMAND) && !userInput) {
            cmd = new Start(jobsStarter, dispatchersTable);
        } else if (input.startsWith("resume")) {
            cmd = new Resume(input, dispatchersTable, jobsStarter, scheduler, settings, logger);
        } else if (input.startsWith("abort")) {
            cmd = new Abort(input, logger, dispatchersTable);
        } else if (input.startsWith("restart")) {
            cmd = new Restart(input);
        } else if (input.startsWith("restore")) {
            cmd = new Restore(input, logger, commandPool, dispatchersTable);
        } else if (input.startsWith("lsr")) {
            cmd = new Lsr();
        } else if (input.startsWith("lsa")) {
            cmd = new Lsa();
        } else if (input.startsWith("meta")) {
            System.out.println("meta");
            cmd = new Meta(input, settings);
        } else {
            System.err.println(lang.txt("C_4", input));
            logger.warn(lang.entxt("C_4", input));
            consoleBusy = false;
            return;
        }

        // The console is released right after executeCmd, even when a detached command is still
        // running on commandPool. The expanded form of a shortcut is what gets added to history.
        executeCmd(cmd, input, userInput);
        consoleBusy = false;
        logger.info(lang.entxt("C_END_CMD", input));
        addToHistory(input);
    }

    /**
     * Asks for confirmation only when the user typed the command, the command requires it and the
     * console is on. It proceeds only if the answer equals affirmativeValue, ignoring case. A
     * detached command gets synchronous() and is submitted, so this returns before it finishes.
     * Exceptions are logged as warnings and not rethrown.
     */
    private void executeCmd(final Cmd cmd, final String input, final boolean userInput) {
        final boolean proceed;
        logger.debug(cmd.getClass().getName() + " user_input " + userInput + " req_conf " + cmd.requireConfirmation() + " console " + settings.isConsole());
        if (userInput && cmd.requireConfirmation() && settings.isConsole()) {
            proceed = Utilities
                            .usrConfirmation(cmd.question(), cmd.defaultValue(), cmd.affirmativeValue(), cmd.negativeValue())
                            .equalsIgnoreCase(cmd.affirmativeValue());
        } else {
            proceed = true;
        }

        try {
             if (proceed) {
                 if (cmd.detach()) {
                     cmd.synchronous();
                     commandPool.submit(cmd);
                 } else {
                     cmd.execute();
                 }
             }
        } catch (Exception e) {
            logger.warn(lang.entxt("C_EXEC_ERR", input), e);
        }
    }

    // Requires to call(should) after process every new command
    private synchronized void addToHistory(String input) {
        if (input.startsWith("/")) {
            // We do not add short cuts to history, only actual commands
            return;
        }
        // Any first command, including "hist", is stored at the current index.
        if (history.size() == 0) {
            // First entry goes at the current index
            history.put(gIdx, input);
        } else {
            // Later history queries and repeats of the latest entry are not stored.
            if (input.equals("hist") || input.equals("h")) {
                return;
            } else if (history.get(gIdx).equals(input)) {
                // Same as the last entry
                return;
            } else {
                // After key 9 the index wraps to 0, so the next command overwrites the oldest
                // slot.
                if (gIdx > 8) {
                    gIdx = 0;
                } else {
                    gIdx++;
                }
                history.put(gIdx, input);
            }
        }
    }

    /**
     * "/" returns the latest entry at gIdx, and "/N" returns key N. It prints a message and
     * returns null when history is empty or the key is absent.
     */
    private synchronized String loadFromHistory(String input) {
        int key;
        try {
            if (history.size() == 0) {
                System.out.println(lang.entxt("C_EMPTY_HIST"));
                return null;
            }
            if (input.equals("/")) {
                key = gIdx;
            } else {
                key = Integer.parseInt(input.replace("/", "").trim());
                if (!history.containsKey(key)) {
                    System.out.println(lang.entxt("C_INV_SHORTCUT"));
                    return null;
                }
            }
            return history.get(key);
        } catch (NumberFormatException e) {
            logger.info(lang.entxt("C_INV_CAST"));
            return null;
        }
    }

    /**
     * Builds an alternation such as "^tasks$|^lsr$|..." and uses find. Since every alternative is
     * anchored, a line passes only if one pattern matches all of it.
     */
    public boolean validCmd(String input) {
        final StringBuilder expression = new StringBuilder();
        for (String keyword : keyWords) {
            expression.append("^").append(keyword).append("$|");
        }

        // Delete the last extra 'OR' from the expression.
        expression.deleteCharAt(expression.length() - 1);

        final Pattern pattern = Pattern.compile(expression.toString());
        final Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }
}
