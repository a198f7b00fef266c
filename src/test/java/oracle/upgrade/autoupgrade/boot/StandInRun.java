package oracle.upgrade.autoupgrade.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDirFactory;

/**
 * Test helper: runs the program (AutoUpgMain in a JVM of its own, as a user starts it) in a
 * folder of its own, against the database stand-in of stubs/. The stand-in's data files are
 * copied to {@code <dir>/data}, where a test may change them, and its state is kept in
 * {@code <dir>/state}.
 */
public final class StandInRun {

    public static final Path STUBS = Paths.get("stubs").toAbsolutePath();
    public static final String SOURCE_HOME = STUBS.resolve("homes/db122").toString();
    public static final String TARGET_HOME = STUBS.resolve("homes/db19").toString();

    public final Path dir;
    public final Path logs;
    private Process process;
    private final StringBuffer out = new StringBuffer();
    private final StringBuffer err = new StringBuffer();
    private Thread outReader;
    private Thread errReader;

    public StandInRun(Path dir) throws IOException {
        this.dir = dir;
        this.logs = dir.resolve("logs");
        Path data = Files.createDirectories(dir.resolve("data"));
        try (Stream<Path> files = Files.list(STUBS.resolve("data"))) {
            for (Path f : files.collect(Collectors.toList())) {
                Files.copy(f, data.resolve(f.getFileName()));
            }
        }
    }

    /** Lines of one database entry of the config file, from the 12.2 home to the 19 home. */
    public String[] database(String prefix, String sid, String... more) {
        List<String> lines = new ArrayList<>(Arrays.asList(
                prefix + ".dbname=" + sid,
                prefix + ".sid=" + sid,
                prefix + ".source_home=" + SOURCE_HOME,
                prefix + ".target_home=" + TARGET_HOME,
                prefix + ".log_dir=" + logs,
                prefix + ".upgrade_node=localhost"));
        for (String line : more) {
            lines.add(prefix + "." + line);
        }
        return lines.toArray(new String[0]);
    }

    /**
     * The configuration of the non-CDB ORCL, from the 12.2 home to the 19 home, for code run in
     * this JVM: the database's custom environment names the run's data files and state. Such a
     * value holds no '-', so the run's folder must come from {@link TempDirs}.
     */
    public UpgradeConfig orcl() {
        return orcl("12.2.0");
    }

    /** The same configuration, with the given compatible of the database. */
    public UpgradeConfig orcl(String compatible) {
        return new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1.0", compatible, DeployMode.ANALYZE)
                .sourceHome(SOURCE_HOME).targetHome(TARGET_HOME)
                .sourceBase("N/A").targetBase("N/A").sourceTnsAdminDir("N/A").targetTnsAdminDir("N/A")
                .customEnv("AU_STUB_DATA=" + dir.resolve("data") + ",AU_STUB_STATE=" + dir.resolve("state"))
                .logDir(logs.toString()).targetVersion("19").instanceName("ORCL").dbEdition(DbEdition.EE).build();
    }

    /** Writes {@code <dir>/run.cfg}: the global log folder and the given lines. */
    public Path config(String... lines) throws IOException {
        List<String> all = new ArrayList<>();
        all.add("global.autoupg_log_dir=" + logs);
        all.addAll(Arrays.asList(lines));
        return Files.write(dir.resolve("run.cfg"), all);
    }

    /** Appends lines to the stand-in's data file of a database. */
    public void data(String sid, String... lines) throws IOException {
        Files.write(dir.resolve("data").resolve(sid + ".ini"), Arrays.asList(lines),
                java.nio.file.StandardOpenOption.APPEND);
    }

    /** Runs statements in the stand-in's SQL*Plus of a home, as sysdba on a database; its output. */
    public String sql(String home, String sid, String... statements) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(home + "/bin/sqlplus", "-s", "/ as sysdba").redirectErrorStream(true);
        pb.environment().put("ORACLE_HOME", home);
        pb.environment().put("ORACLE_SID", sid);
        pb.environment().put("AU_STUB_DATA", dir.resolve("data").toString());
        pb.environment().put("AU_STUB_STATE", dir.resolve("state").toString());
        Process sqlplus = pb.start();
        try (OutputStream stdin = sqlplus.getOutputStream()) {
            stdin.write((String.join("\n", statements) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(sqlplus.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        sqlplus.waitFor();
        return output;
    }

    /** Starts the program with the given options, in {@code dir}. */
    public StandInRun start(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AutoUpgMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
        pb.environment().put("AU_STUB_DATA", dir.resolve("data").toString());
        pb.environment().put("AU_STUB_STATE", dir.resolve("state").toString());
        process = pb.start();
        // A test that fails half way leaves no program behind.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        outReader = drain(process.getInputStream(), out);
        errReader = drain(process.getErrorStream(), err);
        return this;
    }

    /** Runs the program to its end, with nothing typed at its console. */
    public StandInRun run(String... args) throws Exception {
        start(args);
        process.getOutputStream().close();
        return finish();
    }

    /** Types a line at the program's console. */
    public StandInRun send(String line) throws IOException {
        OutputStream stdin = process.getOutputStream();
        stdin.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        return this;
    }

    /** Types a command at the console and returns what the program printed up to its next prompt. */
    public String command(String line) throws IOException, InterruptedException {
        int from = out.length();
        send(line);
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
        while (!out().substring(from).contains("upg> ")) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new AssertionError("no prompt after [" + line + "]:\n" + out() + "\n" + err());
            }
            Thread.sleep(100);
        }
        return out().substring(from);
    }

    /** Types a console command every second until what it prints holds the text; that output. */
    public String commandUntil(String line, String text) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        String output = command(line);
        while (!output.contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no [" + text + "] after [" + line + "]:\n" + out() + "\n" + err());
            }
            Thread.sleep(1000);
            output = command(line);
        }
        return output;
    }

    /** Waits until the program's output holds the text. */
    public StandInRun await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!out().contains(text)) {
            if (System.currentTimeMillis() > end || !process.isAlive() && !out().contains(text)) {
                throw new AssertionError("no [" + text + "] in the output:\n" + out() + "\n" + err());
            }
            Thread.sleep(200);
        }
        return this;
    }

    /** Waits for the end of the program. */
    public StandInRun finish() throws Exception {
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new AssertionError("the run did not end:\n" + out() + "\n" + err());
        }
        outReader.join();
        errReader.join();
        return this;
    }

    public int exitCode() {
        return process.exitValue();
    }

    public String out() {
        return out.toString();
    }

    public String err() {
        return err.toString();
    }

    /** The files under the run's folder whose path ends with the given text. */
    public List<Path> files(String suffix) throws IOException {
        try (Stream<Path> all = Files.walk(dir)) {
            return all.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /** The content of the one file under the run's folder whose path ends with the given text. */
    public String read(String suffix) throws IOException {
        return content(files(suffix), "files ending with " + suffix);
    }

    /**
     * The content of the one main log of a job, {@code <logs>/<job>/autoupgrade_<date>.log}, where
     * the job's folder is a pattern such as {@code ORCL/100} or {@code CDB1/\d+}.
     */
    public String jobLog(String job) throws IOException {
        List<Path> found = files(".log");
        found.removeIf(p -> !logs.relativize(p).toString().matches(job + "/autoupgrade_\\d{8}\\.log"));
        return content(found, "job logs of " + job);
    }

    private static String content(List<Path> found, String what) throws IOException {
        if (found.size() != 1) {
            throw new AssertionError(what + ": " + found);
        }
        return new String(Files.readAllBytes(found.get(0)), StandardCharsets.UTF_8);
    }

    private static Thread drain(InputStream in, StringBuffer to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            int n;
            try {
                while ((n = in.read(buf)) > 0) {
                    to.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                to.append(e);
            }
        });
        t.start();
        return t;
    }

    /** Temporary folders whose path holds no '-': {@code @TempDir(factory = StandInRun.TempDirs.class)}. */
    public static final class TempDirs implements TempDirFactory {
        @Override
        public Path createTempDirectory(AnnotatedElementContext element, ExtensionContext context)
                throws IOException {
            return Files.createTempDirectory("standin");
        }
    }
}
