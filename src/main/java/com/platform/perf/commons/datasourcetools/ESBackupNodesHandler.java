/*
 * Loads the Elasticsearch node list from the file nodelist.elastic under the perf configuration
 * directory and returns its non-empty lines in file order. A missing file or a read error is
 * logged through the given logger and printed. The list collected so far is then returned, which
 * is empty for a missing file.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ESBackupNodesHandler {
  private static String ES_NODES_FILE_NAME = "nodelist.elastic";
  private static String FILE_SEP = File.separator;

  public static ArrayList<String> getNodesList(Logger logger) {
    ArrayList<String> list = new ArrayList<String>();
    String filePath = PerfHelper.getInstance().getPerfConf() + FILE_SEP + ES_NODES_FILE_NAME;
    try {
      BufferedReader bf =
          new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
      String line = "";
      while ((line = bf.readLine()) != null) {
        // Lines are kept untrimmed; only zero-length lines are skipped, so a line of spaces is
        // added as is.
        if (line.length() > 0) {
          list.add(line);
        }
      }
      bf.close();
    } catch (FileNotFoundException e) {
      logger.warn("The ES node list file is missing.");
      e.printStackTrace();
    } catch (IOException e) {
      logger.error("Error in reading the ES node list file.");
      e.printStackTrace();
    }
    return list;
  }
}
