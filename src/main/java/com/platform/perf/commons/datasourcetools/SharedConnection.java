package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.sql.Connection;

/**
 * Wraps one JDBC connection used by several users, counting the users so that commit and close
 * happen only once every user is done.
 */
public class SharedConnection {

  private int referenceCount = 0;
  private Connection connection;
  private String name;
  private int commitRequests = 0;
  private boolean closeRequested = false;
  private int transactionSize = 0;
  private int currentTransactionSize = 0;
  /**
   * Logger for this class
   */
  private Logger logger = LoggerManager.getLogger(SharedConnection.class);

  /**
   * Creates a new SharedConnection object.
   */
  public SharedConnection() {
    logger.debug("setName", "Shared Connection Created.");
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;

    logger.debug("setName", "Shared Connection Name: ", name);
  }

  /**
   * Hands out the connection and counts one more user of it.
   * 
   * @return the shared connection
   */
  public Connection getConnection() {
    // Every call must be matched by a release, or the count never drops to zero and deferred
    // commits and closes never happen.
    referenceCount++;
    logger.debug("getConnection", "count: " + referenceCount);

    return connection;
  }

  /**
   * Sets the connection to share and resets the user count.
   */
  public void setConnection(Connection connection) {
    this.connection = connection;
    // Resetting the count here treats all earlier users as gone.
    referenceCount = 0;

    logger.debug("setConnection", "count: " + referenceCount);
  }

  /**
   * Sets the number of updates after which a commit is done; 0 disables it.
   */
  public void setTransactionSize(int size) {
    transactionSize = size;
    logger.debug("setTransactionSize", "count: " + transactionSize);
  }

  /**
   * Adds updates to the current transaction and commits once the
   * transaction size is reached.
   * 
   * @param count
   *            number of updated rows
   */
  public void incrementUpdateCount(int count) throws Exception {
    currentTransactionSize += count;
    logger.debug("incrementUpdateCount", "count: " + currentTransactionSize);

    // A transaction size of 0 turns off automatic commits. For example, with a size of 100 and
    // updates of 60 and 50, the commit happens after the second update with 110 rows pending.
    if ((transactionSize != 0) && (currentTransactionSize >= transactionSize)) {
      logger.debug("incrementUpdateCount", "COMMIT");
      connection.commit();
      currentTransactionSize = 0;
      // The commit covers the requests made so far, so they are cleared too.
      commitRequests = 0;
    }
  }

  /**
   * Releases one user; the last user performs pending commits and closes.
   */
  public void release() throws Exception {
    referenceCount--;
    logger.debug("release", "count: " + referenceCount);

    // The last user to leave performs any commit that was still waiting on others.
    if ((referenceCount == 0) && (commitRequests > 0)) {
      connection.commit();
      commitRequests = 0;
    }

    if ((referenceCount == 0) && closeRequested) {
      // A close requested while the connection was in use is carried out here, once the last user
      // leaves.
      connection.close();
      closeRequested = false;

      connection = null;
    }
  }

  /**
   * Requests a commit; it is done once every user has requested it.
   */
  public void commit() throws Exception {
    commitRequests++;
    logger.debug("commit", "count: " + commitRequests);

    // The commit goes ahead once at least as many requests as current users have arrived. For
    // example, with 3 users, the third request commits.
    if (referenceCount <= commitRequests) {
      connection.commit();
      commitRequests = 0;
    }
  }

  /**
   * Closes the connection now if unused, otherwise when the last user
   * releases it.
   */
  public void close() throws Exception {
    // With no users the connection closes at once, and later calls that use it fail on null;
    // otherwise the close is deferred to release.
    if (referenceCount == 0) {
      connection.close();
      closeRequested = false;

      connection = null;
    } else {
      closeRequested = true;
    }
  }
}
