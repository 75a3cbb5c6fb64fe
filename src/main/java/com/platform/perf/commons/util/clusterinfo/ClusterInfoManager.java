/*
 * Works out once per process which kind of cluster environment is present, then caches the result
 * in static fields. It uses the LSF_ENVDIR and EGO_CONFDIR environment variables, version
 * properties read through PerfHelper, and the LSF_ENABLE_EGO setting in lsf.conf. Each public
 * getter runs detection lazily while the cluster type is still null, so callers need no setup
 * call. The cluster name is fetched through the chosen native wrapper only for the LSF and EGO
 * types and is then cached; other types report "-". The version getters read properties with a "-"
 * fallback and throw when the version is missing.
 */
package com.platform.perf.commons.util.clusterinfo;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.KeyLogger;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.MessageUtil;
import com.platform.perf.commons.util.cwe.CWESafeFile;
import com.platform.perf.dataloader.ReaderException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * ClusterInfoManager is an engine able to detect kind of grid
 * engine, and get it's name.
 * Otherwise it may be
 * at standalone install.
 */
public class ClusterInfoManager {
    /**
     * Native wrapper chosen by detectCluster. It stays null for the LICENSE and UNSOURCE types,
     * which is why getClusterName calls it only for LSF or EGO.
     */
    private static ClusterInfoLibWrapper api = null;

    /**
     * hold cluster name
     */
    private static String clustername = null;


    /**
     * The cluster type - LSF
     */
    public static final String LSF_CLUSTER = "LSF";

    /**
     * The cluster type - EGO
     */
    public static final String EGO_CLUSTER = "EGO";

    /**
     * The cluster type - UNSOURCE
     */
    public static final String NO_SOURCE_CLUSTER = "UNSOURCE";


    /**
     * Chosen when nothing is sourced and no EGO version is configured, when LSF_ENVDIR is set but
     * no LSF version is, or when reading lsf.conf raises an IOException.
     */
    public static final String LICENSE_CLUSTER = "LICENSE";
    /**
     * Property keys that detectClusterVersion looks up through PerfHelper.
     */
    private static final String LSF_VERSION_TAG = "LSF_VERSION";
    private static final String EGO_VERSION_TAG = "EGO_VERSION";
    private static final String LICENSE_VERSION_TAG = "LICENSE_VERSION";


    /**
     * Name reported for every cluster type other than LSF and EGO.
     */
    private static final String default_clustername = "-";

    /**
     * Hold cluster type
     */
    private static String cluster_type = null;

    private static Properties cluster_ver = null;

    /**
     * Set once lsf.conf has been read successfully
     */
    private static boolean isLSFAvailable = false;

    /**
     * Sentinel meaning the version property was absent; the getters compare against it with
     * equalsIgnoreCase.
     */
    private static final String default_ver = "-";

    /**
     * Hold the version of cluster
     */
    private static String lsf_ver = null, ego_ver = null, license_ver = null;


    /**
     * Supplies the KeyLogger handed to the native wrapper and the missing-file message in
     * detectCluster.
     */
    private static MessageUtil msgUtil
            = new MessageUtil("com/platform/perf/commons/Resources");

    /**
     * Get name of cluster
     */
    synchronized public static String getClusterName(final Logger log) throws ReaderException {
        // Detection sets the type on each of its normal paths, so the type is read only after this
        // check.
        if (cluster_type == null) {
            detectCluster(log);
        }
        if (cluster_type.equalsIgnoreCase(LSF_CLUSTER) ||
                cluster_type.equalsIgnoreCase(EGO_CLUSTER)) {
            if (clustername == null) {
                try {
                    // A name is fetched only once and then cached. On failure the error is wrapped
                    // and clustername stays null, so the next call tries the native library again.
                    clustername = api.getClusterName(new KeyLogger(log, msgUtil));
                } catch (Exception e) {
                    throw new ReaderException(e);
                }
            }
        } else {
            // Reassigned on every call for non-LSF and non-EGO types.
            clustername = default_clustername; //no cluster_name, set default: -;
        }
        return clustername;
    }

    public static synchronized String getClusterType(final Logger log) {
        if (cluster_type == null) {
            detectCluster(log);
        }
        return cluster_type;
    }

    /**
     * True only once lsf.conf has been opened and scanned without an IOException.
     */
    public static synchronized boolean isLSFAvailable(final Logger log) {
        if (cluster_type == null) {
            detectCluster(log);
        }
        return isLSFAvailable;
    }

    /**
     * return the configured LSF version,
     * otherwise throw exception
     */
    public static String getLSFVersion() throws ReaderException {
        if (lsf_ver == null) {
            detectClusterVersion();
        }
        // The sentinel here means the LSF_VERSION property was absent when the versions were first
        // read.
        if (lsf_ver.equalsIgnoreCase(default_ver)) {
            throw new ReaderException("LSF_ENVDIR missed, please source your LSF environment " +
                    "at first, before run perfadmin");
        }
        return lsf_ver;
    }

    /**
     * return the configured EGO version,
     * otherwise throw exception
     */
    public static String getEGOVersion() throws ReaderException {
        if (ego_ver == null) {
            detectClusterVersion();
        }
        if (ego_ver.equalsIgnoreCase(default_ver)) {
            throw new ReaderException("EGO_ENVDIR missed, please source your EGO environment " +
                    "at first, before run perfadmin");
        }
        return ego_ver;
    }

    /**
     * Each version is read only while it is still null, and a missing property becomes "-". After
     * one call none of the three fields is null, so later calls do no lookups.
     */
    private static synchronized void detectClusterVersion() {
        if (lsf_ver == null) {
            lsf_ver = PerfHelper.getInstance().getProperty(LSF_VERSION_TAG);
            if (lsf_ver == null) {
                lsf_ver = default_ver;
            }
        }
        if (ego_ver == null) {
            ego_ver = PerfHelper.getInstance().getProperty(EGO_VERSION_TAG);
            if (ego_ver == null) {
                ego_ver = default_ver;
            }
        }
        if (license_ver == null) {
            license_ver = PerfHelper.getInstance().getProperty(LICENSE_VERSION_TAG);
            if (license_ver == null) {
                license_ver = default_ver;
            }
        }
    }

    synchronized private static void detectCluster(final Logger logger) {
        // Once a wrapper exists, detection is skipped. The LICENSE and UNSOURCE paths leave api
        // null, but callers re-enter only while cluster_type is null.
        if (api != null)
            return;

        // Versions must be loaded first because ego_ver and lsf_ver decide the fallback branches
        // below.
        detectClusterVersion();

        String LSF_ENV = System.getenv("LSF_ENVDIR");
        String EGO_ENV = System.getenv("EGO_CONFDIR");

        if (logger.isDebugEnabled()) {
            logger.debug("LSF_ENVDIR: " + LSF_ENV + " EGO_ENVDIR: " + EGO_ENV);
        }

        // Example: LSF_ENVDIR unset and EGO_CONFDIR set gives EGO. Both unset with an EGO_VERSION
        // property present gives UNSOURCE. Both unset with no EGO version gives LICENSE.
        if (LSF_ENV == null) {
            if (EGO_ENV != null) { // only for ego env, not for ego/lsf co-exist env
                cluster_type = EGO_CLUSTER;
                api = new EGOClusterInfoLib();
            } else {
                if (!ego_ver.equalsIgnoreCase(default_ver)) {
                    cluster_type = NO_SOURCE_CLUSTER; //LSF or EGO has installed before, but not sourced
                    // Returns without creating a wrapper and without the closing debug line.
                    return;
                }
                // nothing sourced and no EGO version known: run as standalone (LICENSE)
                cluster_type = LICENSE_CLUSTER;
                api = null; // don't use the EGO lib
            }
        } else {
            // LSF_ENVDIR is set but no LSF_VERSION property exists, so LICENSE is chosen without
            // opening lsf.conf.
            if (lsf_ver.equalsIgnoreCase(default_ver)) {
                cluster_type = LICENSE_CLUSTER; //no LSF version configured
                logger.debug("plc is running on [" + cluster_type + "] cluster.");
                return;
            }

            // For example, an LSF_ENVDIR of /opt/lsf/conf yields /opt/lsf/conf/lsf.conf on Unix.
            String lsfConfPath = LSF_ENV.concat(File.separator).concat("lsf.conf");

            CWESafeFile lsfConfFile = null;

            try {
                lsfConfFile = new CWESafeFile(lsfConfPath);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }

            // When the lsf.conf path names a directory, the file is not read and EGO is assumed.
            if (CWESafeFile.isDirectory(lsfConfPath)) {
                logger.error(msgUtil.getMessage("perf.file.does.not.exist", lsfConfFile.getAbsoluteFile()));
                api = new EGOClusterInfoLib();
                cluster_type = EGO_CLUSTER;
            } else {

                String StrTag = "LSF_ENABLE_EGO";
                String tagValue = "";
                String result = null;
                RandomAccessFile raf = null;

                try {
                    raf = new RandomAccessFile(lsfConfFile, "r");
                    // The first uncommented line containing the tag wins, and its value is
                    // everything after the first '='. A matching line with no '=' gives indexOf
                    // -1, so substring(0) keeps the whole line.
                    while ((tagValue = raf.readLine()) != null) {
                        if (!tagValue.startsWith("#") && tagValue.contains(StrTag)) {
                            int index = 0;
                            index = tagValue.indexOf("=");
                            result = tagValue.substring(index + 1);
                            break;
                        }
                    }
                    raf.close();
                    // Set only after the file has been read through and closed.
                    isLSFAvailable = true;
                    // With no tag found, the choice falls to EGO_CONFDIR: EGO if it is set, LSF
                    // otherwise.
                    if (result == null) {
                        if (EGO_ENV != null) { // only for ego env, not for lsf ego co-exist env
                            api = new EGOClusterInfoLib();
                            cluster_type = EGO_CLUSTER;
                        } else {
                            // EGO_ENV is null && not found LSF_ENABLE_EGO patter in lsf.conf -> LSF
                            api = new LSFClusterInfoLib();
                            cluster_type = LSF_CLUSTER;
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(StrTag + ": " + tagValue);
                        }
                        //remove " and ' and white
                        result = result.trim().replaceAll("\"", "");
                        result = result.replaceAll("'", "");
                        result = result.trim();

                        // An empty value after stripping also counts as EGO.
                        if (!result.equalsIgnoreCase("N")) { // anything other than "N"/"n" means EGO
                            api = new EGOClusterInfoLib();
                            cluster_type = EGO_CLUSTER;
                        } else {
                            api = new LSFClusterInfoLib();
                            cluster_type = LSF_CLUSTER;
                        }
                    }
                } catch (IOException ex) {
                    // Any IOException while opening or reading the file falls back to LICENSE with
                    // no wrapper.
                    logger.warn("Fail in detect cluster type, set it as default - LICENSE type");
                    cluster_type = LICENSE_CLUSTER;
                    api = null;     // don't use the LSF lib

                    if (logger.isDebugEnabled())
                        logger.debug("Fail reason : " + ex.getMessage());
                } finally {
                    // Also runs after the explicit close above, and covers the exception path
                    // where that close was skipped.
                    IOUtil.closeQuietly(raf);
                }
            }
        }

        // Reached only by paths that did not return early.
        logger.debug("plc is running on [" + cluster_type + "] cluster.");
    }
}
