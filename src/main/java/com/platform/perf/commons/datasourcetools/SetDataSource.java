/*
 * Command-line tool that overwrites the ReportDB data source with the name, driver, connection,
 * user name, password and class path given as the first six arguments, marks it as the default and
 * saves all data sources. When exactly seven arguments are given, the seventh names a file that
 * receives a success line.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.datasourcetools.jdbc.DataSource;
import com.platform.perf.commons.datasourcetools.jdbc.DataSources;
import com.platform.perf.commons.util.cwe.CWESafeFile;

import java.io.FileWriter;

public class SetDataSource {


    public static void main(String[] args) {

        String logFile = null;
        if (args.length < 6) {
            System.out.println("Usage: SetDataSource name driver connection userName password classPath [logfile]");
            return;
        }

        try {
            DataSources dss = DataSources.getInstance();
            DataSource ds = DataSources.getInstance().getDataSource("ReportDB");
            ds.setName(args[0]);
            ds.setDriver(args[1]);
            ds.setConnection(args[2]);
            ds.setUserName(args[3]);
            ds.setPassword(args[4]);
            ds.setClassPath(args[5]);
            ds.setDefault(true);
            dss.writeDataSources();
        }
        catch (Exception e) {
        	System.out.println("Could not add new datasource because: " + e.getMessage());
            return;
        }

        // Reached only after a successful save; with eight or more arguments no log file is
        // written.
        if (args.length == 7) {
            logFile = args[6];

            try {
                CWESafeFile resultLog = new CWESafeFile(logFile);
                if (!CWESafeFile.fileExists(logFile))
                    resultLog.createNewFile();
                FileWriter fw = new FileWriter(resultLog);
                fw.write("Operation success \n");
                fw.close();
            }
            catch (Exception e) {
                System.out.println("write log error");
            }

        }

    }

}
