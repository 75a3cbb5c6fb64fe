package com.platform.perf.commons.util;

import com.platform.perf.commons.util.cwe.SafeCodeHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * Provide methods to get product name
 *
 */
public class ProductInfoUtil {
  private static final Logger LOGGER = new DefaultLogger(ProductInfoUtil.class);
  private static final String FROM_PREFIX = "from ";
  /**
   * Cached product name.
   */
  private static String PRODUCT_NAME = "";

  /**
   * The method to get product name. It is read from /etc/motd.
   * @return the product name.
   */
  public static String getProductName() {
    // An empty result is not cached, so a missing or empty /etc/motd runs the shell command again
    // on every call. The cache is not synchronised.
    if (StringUtils.isEmpty(PRODUCT_NAME)){
      long startTime = System.currentTimeMillis();
      Process process = null;
      BufferedReader stdout = null;

      try {
        String[] command = {"/bin/bash", "-c",
                "cat /etc/motd| awk 'BEGIN{FS=\"(\"} {print $1}'"};
        process = Runtime.getRuntime().exec(command);

        stdout = new BufferedReader(new InputStreamReader(
                process.getInputStream()));
        PRODUCT_NAME = SafeCodeHelper.safeReadLine(stdout);
      } catch (Exception e) {
        LOGGER.error(e.getLocalizedMessage());
      } finally {
        try {
          if (process != null) {
            // Destroyed after the first line is read, so a command that is still running is cut
            // short.
            process.destroy();
            process = null;
          }
        } catch (Exception e) {
        }
        try {
          if (stdout != null) {
            stdout.close();
            stdout = null;
          }
        } catch (Exception e) {
        }
      }
      LOGGER.debug("the time of acquiring product name is: " + (System.currentTimeMillis() -
          startTime) + " ms");
      LOGGER.info("Acquired product name is: " + PRODUCT_NAME);
    }
    return PRODUCT_NAME;
  }

  /**
   * The method to get product name, it will make out the product name with "from " prefix.
   * It's helpful to generate message.
   * @return the product name with prefix "from ".
   */
  public static String getProductNameWithPrefix(){
    String result = "";
    String productName = getProductName();
    if(!StringUtils.isEmpty(productName)){
      result = FROM_PREFIX + productName;
    }
    return result;
  }

  public static void main(String[] args) {
    String productName = getProductName();
    System.out.println(productName);

    productName = getProductNameWithPrefix();
    System.out.println(productName);
  }
}
