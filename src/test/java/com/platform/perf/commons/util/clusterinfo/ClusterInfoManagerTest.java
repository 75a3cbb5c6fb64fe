/*
 * Checks how ClusterInfoManager works out cluster type, cluster name and versions from LSF_ENVDIR,
 * EGO_CONFDIR and perf.conf. Each case writes fake config folders, runs ClusterInfoProbe and looks
 * for its printed key=value lines. Every case starts with both variables removed and a copy of the
 * project's conf folder, whose perf.conf each probe overwrites.
 */
package com.platform.perf.commons.util.clusterinfo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;

/** Each case runs in its own JVM with its own environment, as the manager keeps its first answers. */
public class ClusterInfoManagerTest {
    private File dir;
    private File conf;
    private final Map<String, String> env = new HashMap<String, String>();

    @Before
    public void setUp() throws IOException {
        dir = Files.createTempDirectory(new File(System.getProperty("PERF_WORKDIR")).toPath(), "cluster").toFile();
        conf = new File(dir, "conf");
        // Copies the project's conf folder so perf.conf can be rewritten without touching the
        // original.
        FileUtils.copyDirectory(new File("conf"), conf);
        // Null removes a variable the child would otherwise inherit, so only what a case sets is
        // seen.
        env.put("LSF_ENVDIR", null);
        env.put("EGO_CONFDIR", null);
    }

    /**
     * Writes name and content pairs as files into a folder under dir and returns that folder.
     */
    private File folder(String name, String... files) throws IOException {
        File folder = new File(dir, name);
        for (int i = 0; i < files.length; i += 2) {
            FileUtils.writeStringToFile(new File(folder, files[i]), files[i + 1], StandardCharsets.UTF_8);
        }
        return folder;
    }

    /**
     * Writes perf.conf, then points the child at this conf folder through PERF_CONFDIR and at
     * target/native for native libraries. Returns the probe's output.
     */
    private String probe(String perfConf) throws Exception {
        FileUtils.writeStringToFile(new File(conf, "perf.conf"), perfConf, StandardCharsets.UTF_8);
        return TestEnv.run(env, null, "-DPERF_CONFDIR=" + conf, "-Djava.library.path=target/native",
                ClusterInfoProbe.class.getName()).out;
    }

    /**
     * Each expected line must be followed by a newline, so "name=cl1" would not match "name=cl10".
     */
    private static void assertHas(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out, out.contains(line + "\n"));
        }
    }

    @Test
    public void lsfClusterFromLsfConf() throws Exception {
        // The commented-out line is ignored, and LSF_ENABLE_EGO=N gives type LSF. The name comes
        // from the suffix of lsf.cluster.cl1, and the version comes from perf.conf.
        env.put("LSF_ENVDIR", folder("lsf", "lsf.conf", "# LSF_ENABLE_EGO=Y\nLSF_ENABLE_EGO=N\n", "lsf.cluster.cl1", "").getPath());
        assertHas(probe("LSF_VERSION=10.1\n"), "type=LSF", "lsfAvailable=true", "name=cl1", "lsf=10.1");
    }

    @Test
    public void egoClusterFromLsfConf() throws Exception {
        // Spaces around = and quotes around Y are still read as enabled, giving EGO with the name
        // taken from ego.cluster.eg1.
        env.put("LSF_ENVDIR", folder("lsf", "lsf.conf", "LSF_ENABLE_EGO = \"Y\"\n").getPath());
        env.put("EGO_CONFDIR", folder("ego", "ego.cluster.eg1", "").getPath());
        assertHas(probe("LSF_VERSION=10.1\nEGO_VERSION=3.9\n"), "type=EGO", "lsfAvailable=true", "name=eg1", "ego=3.9");
    }

    @Test
    public void egoClusterFromEgoConfdirAlone() throws Exception {
        // EGO_CONFDIR alone gives type EGO while LSF is reported unavailable.
        env.put("EGO_CONFDIR", folder("ego", "ego.cluster.eg2", "").getPath());
        assertHas(probe("EGO_VERSION=3.9\n"), "type=EGO", "lsfAvailable=false", "name=eg2");
    }

    @Test
    public void withoutClusterFilesTheNameFails() throws Exception {
        // With no lsf.cluster file the name lookup throws a ReaderException, which the probe
        // prints.
        env.put("LSF_ENVDIR", folder("lsf", "lsf.conf", "LSF_ENABLE_EGO=N\n").getPath());
        String out = probe("LSF_VERSION=10.1\n");
        assertHas(out, "type=LSF");
        assertTrue(out, out.contains("name failed: com.platform.perf.dataloader.ReaderException"));
    }

    @Test
    public void licenseOrUnsourcedWhenNothingIsSourced() throws Exception {
        // With nothing set, perf.conf decides: no EGO_VERSION gives LICENSE and an EGO_VERSION
        // gives UNSOURCE, and the name is "-" in both. LSF_ENVDIR with an empty perf.conf still
        // gives LICENSE, with LSF unavailable.
        assertHas(probe(""), "type=LICENSE", "name=-", "lsf failed: LSF_ENVDIR missed, please source your LSF environment at first, before run perfadmin");
        assertHas(probe("EGO_VERSION=3.9\n"), "type=UNSOURCE", "name=-", "ego=3.9");
        env.put("LSF_ENVDIR", folder("lsf", "lsf.conf", "LSF_ENABLE_EGO=N\n").getPath());
        assertHas(probe(""), "type=LICENSE", "lsfAvailable=false", "name=-");
    }
}
