package com.platform.perf.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.derby.drda.NetworkServerControl;

import com.platform.perf.commons.datasourcetools.jdbc.DataSources;
import com.platform.perf.commons.jdbc.PerfDataSourceUtil;

/**
 * The perf folders of the tests (set by the build as system properties) and a way to run a
 * program in a JVM of its own.
 */
public final class TestEnv {
    /**
     * These names are read here as system properties and passed to child JVMs with -D, which
     * PerfHelper checks before the environment.
     */
    public static final String[] DIRS = { "PERF_TOP", "PERF_CONFDIR", "PERF_LOGDIR", "PERF_WORKDIR" };

    /** user and password "perf", as EncryptTool gives them */
    public static final String PERF_CIPHER = "kylqDbvDZ8LlS5TZWtBWrw==";

    /**
     * -1 means no server has answered yet. The port is stored only after a ping succeeds.
     */
    private static int derbyPort = -1;

    private TestEnv() {
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system choose a free port. The socket closes before returning, so the
        // port is free when checked but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a Derby network server for the whole test run, once; returns its port. */
    public static synchronized int derbyPort() throws Exception {
        if (derbyPort < 0) {
            // Derby reads derby.system.home when it starts, so it must be set before start. The
            // databases then land under PERF_WORKDIR.
            System.setProperty("derby.system.home", new File(System.getProperty("PERF_WORKDIR"), "derby").getAbsolutePath());
            int port = freePort();
            NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("0.0.0.0"), port);
            server.start(new PrintWriter(System.out, true));
            // The server is pinged up to 100 times, 100 ms apart, about 10 s in all. If none
            // answers, -1 is returned and the next call starts another server.
            for (int i = 0; i < 100; i++) {
                try {
                    server.ping();
                    derbyPort = port;
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
        }
        return derbyPort;
    }

    /** A connection to ReportDB on the test's Derby server, as user perf. */
    public static java.sql.Connection reportDB() throws Exception {
        // create=true makes ReportDB on the first connection.
        return java.sql.DriverManager.getConnection("jdbc:derby://localhost:" + derbyPort() + "/ReportDB;create=true", "perf", "perf");
    }

    /** Drops the table if it is there. */
    public static void drop(java.sql.Statement st, String table) {
        try {
            // Any SQLException is ignored, so the call also works when the table does not exist.
            st.execute("drop table " + table);
        } catch (java.sql.SQLException e) {
            // not there
        }
    }

    /** A data source element for a Derby database on the test's server, user and password perf. */
    public static String derbySource(String name, String host, int port, boolean def) {
        // The name serves as both the data source name and the Derby database name. Cipher aes128
        // makes the credentials go through AES.
        return "<ds:DataSource Name=\"" + name + "\" Driver=\"org.apache.derby.jdbc.ClientDriver\" Connection=\"jdbc:derby://" + host + ":"
                + port + "/" + name + ";create=true\" Cipher=\"aes128\" UserName=\"" + PERF_CIPHER + "\" Password=\"" + PERF_CIPHER
                + "\" Default=\"" + def + "\"/>";
    }

    /** datasource.xml with ReportDB, the default, on the test's Derby server. */
    public static void useDerby() throws Exception {
        resetConf();
        writeDataSources(derbySource("ReportDB", "localhost", derbyPort(), true));
    }

    public static File conf() {
        return new File(System.getProperty("PERF_CONFDIR"));
    }

    /** Puts the sample conf folder back and forgets the data sources read so far. */
    public static void resetConf() throws IOException {
        // The sample is copied over the existing folder, so extra files there stay. The .old
        // backup is removed separately.
        FileUtils.copyDirectory(new File("conf"), conf());
        new File(conf(), "datasource.xml.old").delete();
        // The caches are dropped so the next lookup reads the fresh copy.
        DataSources.removeInstance();
        forgetDataSourceManager();
    }

    /** PerfDataSourceUtil keeps the pools of the first datasource.xml it read; make it read again. */
    public static void forgetDataSourceManager() {
        // "util" must match the field name in PerfDataSourceUtil. If that field is renamed, the
        // call throws IllegalStateException.
        forget(PerfDataSourceUtil.class, "util");
    }

    /** Sets a static field that caches what a class found once back to null, or empties its map. */
    public static void forget(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field cached = owner.getDeclaredField(field);
            cached.setAccessible(true);
            // A map is cleared in place because a static final field cannot be set through
            // reflection.
            if (cached.get(null) instanceof Map) {
                ((Map<?, ?>) cached.get(null)).clear();
            } else {
                cached.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes datasource.xml with one data source element per argument. */
    public static void writeDataSources(String... elements) throws IOException {
        // The template is conf/datasource.xml under the working directory. Everything from the
        // first "   <!--" up to the closing tag is replaced by the elements, joined by newlines.
        // If either marker is missing, substring throws.
        String text = FileUtils.readFileToString(new File("conf/datasource.xml"), StandardCharsets.UTF_8);
        int start = text.indexOf("   <!--");
        int end = text.indexOf("</ds:DataSources>");
        FileUtils.writeStringToFile(new File(conf(), "datasource.xml"),
                text.substring(0, start) + String.join("\n", elements) + "\n" + text.substring(end), StandardCharsets.UTF_8);
        DataSources.removeInstance();
        forgetDataSourceManager();
    }

    /** A logger that keeps the messages logged at info. */
    public static class InfoLogger extends com.platform.perf.commons.util.PseudoLogger {
        public final List<String> infos = new ArrayList<String>();

        @Override
        public void info(Object... msgs) {
            // Only the first argument is kept. A call with no arguments throws
            // ArrayIndexOutOfBoundsException.
            infos.add(String.valueOf(msgs[0]));
        }
    }

    /** The output and exit code of a program run in its own JVM. */
    public static class Result {
        public final int code;
        public final String out;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }
    }

    /**
     * Runs the main class in a new JVM with the test's class path and perf folders, feeding it
     * the input; the environment entries given are set, a null value removes one.
     */
    public static Result run(Map<String, String> env, String input, String... command) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        for (String dir : DIRS) {
            // A folder that is unset here is passed on as the text "null".
            cmd.add("-D" + dir + "=" + System.getProperty(dir));
        }
        cmd.addAll(Arrays.asList(command));
        // stderr is merged, so out holds both streams in the order they were written.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (env != null) {
            for (Map.Entry<String, String> e : env.entrySet()) {
                if (e.getValue() == null) {
                    pb.environment().remove(e.getKey());
                } else {
                    // These entries are applied on top of a copy of this process's environment.
                    pb.environment().put(e.getKey(), e.getValue());
                }
            }
        }
        Process p = pb.start();
        // stdin is closed even when there is no input, so a program reading it sees end of input
        // instead of waiting.
        try (OutputStream os = p.getOutputStream()) {
            if (input != null) {
                os.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = p.getInputStream()) {
            // All output is read before waitFor. Waiting first could hang once the pipe buffer
            // fills.
            is.transferTo(out);
        }
        return new Result(p.waitFor(), out.toString(StandardCharsets.UTF_8.name()));
    }
}
