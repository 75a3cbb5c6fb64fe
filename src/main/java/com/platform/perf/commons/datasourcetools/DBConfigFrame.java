/*
 * Provides a Swing dialog that adds, edits or removes one named JDBC data source, depending on the
 * action code passed to the constructor. The constructor resolves the name (including the
 * "__default__" alias), fills the form from the stored DataSource when editing, and loads driver
 * definitions whose keys fill the editable driver combo and whose values are shown as example
 * URLs. The Test button normalises the URL, checks the connection limit and that the driver
 * matches the URL, loads and registers the driver, and tries a connection. OK repeats the
 * normalisation and limit check, then hands the values to DBConfigHelper or DataSources. A driver
 * jar picked through the find-driver button is remembered in classPath, used as a fallback class
 * loader, and passed along when saving; every close goes through doClose, which records the status
 * read by getReturnStatus.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.datasourcetools.jdbc.DataSource;
import com.platform.perf.commons.datasourcetools.jdbc.DataSources;
import com.platform.perf.commons.datasourcetools.jdbc.JDBCDriverManager;
import com.platform.perf.commons.jdbc.DataSourceManager;
import com.platform.perf.commons.jdbc.PerfDataSourceUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;

/**
 * Main dialog for editing data sources. This dialog understands the internal
 * parameters like jdbc class path which are not set in the DataSource objects.
 *
 */
public class DBConfigFrame extends javax.swing.JDialog {
    private static Logger logger = LoggerManager.getLogger(DBConfigFrame.class); 
    /**
     * Used only to build the message of the exception thrown when the jar chooser is cancelled.
     */
    private static MessageUtil msgUtil = I18NMsgHelper.getInstance().getMsgUtil();
    
    /** Creates the data source dialog; action is 1 (add), 2 (edit) or 3 (remove) */
    public DBConfigFrame(Frame parent, boolean modal, int action, String DSName, String cipher) {
        super(parent, modal);
        boolean nameEditable = true;
        // With standalone set (it starts true and nothing in this class changes it), the requested
        // name is checked against the stored data sources before the form is built.
        if (standalone) {
            logger.debug("testButtonActionPerformed", "DSName: ", DSName);
            // "__default__" is an alias: it becomes the default data source's name or, when no
            // default exists, the dialog switches to adding a data source named ReportDB.
            if (DSName.equals("__default__")) {
                DataSource datasource = DataSources.getInstance().getDefaultDataSource();
                if (datasource != null) {
                    DSName = datasource.getName();
                    logger.debug("testButtonActionPerformed", "Default DSName: ", DSName);
                } else { // no default data source yet, add "ReportDB"
                    action = 1;
                    DSName = "ReportDB";
                    logger.debug("testButtonActionPerformed",
                    "No Default DS!");
                }
            } else {
                // An unknown name turns the requested edit or remove into an add for exactly that
                // name; nameEditable=false later locks the name field so the name cannot be
                // changed.
                DataSource datasource = DataSources.getInstance().getDataSource(DSName);
                if (datasource == null) {
                    action = 1;
                    nameEditable = false;
                }
            }
        }
        // The value fields start as empty strings, so add and remove show a blank form; only
        // action 2 reloads them from the stored data source.
        dataSourceName = DSName;
        this.action = action;
        cipherMethod = cipher;
        userID = "";
        password = "";
        qualifier = "";
        databaseType = "";
        maxActive = "";
        // Every widget is created here, so nothing below may touch a component before this call.
        initComponents();
        // Must be fetched before DSNameInput.setText below, because that text change fires the
        // document listener and disableIfEmpty reads txtJdbcDriver.
        txtJdbcDriver = (JTextField) DSDriver.getEditor().getEditorComponent();
        setLocationRelativeTo(parent);
        DSNameInput.setText(dataSourceName);
        // read the supported JDBC drivers from the driver definitions.
        try {
            // Keys are driver class names and values are example URLs (see
            // DSDriverActionPerformed); a read failure leaves an empty list, so the dialog still
            // opens with a free-text driver field.
            supportedDrivers = DataSources.getInstance().getDriverDefinitions();
        } catch (IOException ex) {
            // not critical
            supportedDrivers = new Properties();
        }

        // The combo order follows the Properties key set, which is not sorted.
        DSDriver.setModel(new DefaultComboBoxModel<String>(
                supportedDrivers.keySet().toArray(new String[0])));

        // The renderer greys out entries whose class the data source class loader cannot find.
        DriverCellRenderer dcr = new DriverCellRenderer();
        dcr.setClassLoader(DataSources.getInstance().getClassLoader());
        DSDriver.setRenderer(dcr);
        // Typing in the combo's editor also re-evaluates whether Test may be enabled.
        setupDocumentListener(txtJdbcDriver);
        if (action == 1) {
            // ReportDB and a name that came from a failed lookup stay fixed; any other new name
            // can be typed.
            if ((dataSourceName != null) && (dataSourceName.equals("ReportDB") || !nameEditable)){
                 DSNameInput.setEditable(false);
            } else {
                DSNameInput.setEditable(true);
            }
            // An add starts with 30 maximum connections.
            if((maxActive == null) || (maxActive == "")) {
                 maxActive = "30";
            }
            MaxActiveInput.setText(maxActive);
            // Clears the driver. Setting the selection fires the combo's action listener, which
            // reads supportedDrivers, so the definitions must already be loaded at this point.
            DSDriver.setSelectedItem("");
        } else if (action == 2) {
            DSNameInput.setEditable(false);
            okButton.setEnabled(true);
            // With standalone set, the lookup above has already turned a missing name into an add,
            // so the data source is found here.
            DataSource datasource = DataSources.getInstance().getDataSource(DSName);
            userID = datasource.getUserName();
            password = datasource.getPassword();
            qualifier = datasource.getConnection();
            // A cipher passed in by the caller takes precedence over the stored one.
            if (cipherMethod == null){
                cipherMethod = datasource.getCipher();
            }
            maxActive = datasource.getMaxActive();
            databaseType = datasource.getDriver();
            DSDriver.setSelectedItem(databaseType);
        }

        // Falls back to aes128 when neither the caller nor the stored data source supplied a
        // cipher.
        if (cipherMethod == null){
           cipherMethod = "aes128";
           logger.warn("No cipher was defined in ego.conf, using default value aes128.");
        }

        DSUserIDInput.setText(userID);
        DSPasswordInput.setText(password);
        DSQualifierInput.setText(qualifier);
        // Covers an edited data source whose stored limit is missing or empty.
        if ((maxActive == null) || "".equals(maxActive)) {
            maxActive = "30";
        }
        MaxActiveInput.setText(maxActive);
        // Refreshes the example URL for the preselected driver; disableIfEmpty then sets the
        // initial Test button state from the filled fields.
        DSDriverActionPerformed(null);
        disableIfEmpty();
    }
    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        buttonPanel = new JPanel();
        testButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        DSNameInput = new JTextField();
        // Listeners are attached as each field is created, so every later setText re-checks the
        // Test button.
        setupDocumentListener(DSNameInput);
        jLabel2 = new JLabel();
        DSUserIDInput = new JTextField();
        setupDocumentListener(DSUserIDInput);
        jLabel3 = new JLabel();
        DSPasswordInput = new JPasswordField();
        DSPasswordInput.setColumns(20);
        setupDocumentListener(DSPasswordInput);
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        DSQualifierInput = new JTextField();
        setupDocumentListener(DSQualifierInput);
        DSDriver = new JComboBox<String>();
        jLabel6 = new JLabel();
        exampleURL = new JTextField();
        jButton1 = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        setTitle(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceTitle"));
        // Closing the window counts as a cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        buttonPanel.setLayout(new GridBagLayout());

        testButton.setMnemonic('T');
        testButton.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceTestButton"));
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        buttonPanel.add(testButton, gridBagConstraints);

        okButton.setMnemonic('O');
        okButton.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("OKButton"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 18;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        buttonPanel.add(okButton, gridBagConstraints);

        cancelButton.setMnemonic('C');
        cancelButton.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("CancelBtn"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        buttonPanel.add(cancelButton, gridBagConstraints);

        JButton helpButton = new JButton(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceHelpButton"));
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new Insets(0, 15, 0, 0);
        buttonPanel.add(helpButton, gridBagConstraints);

        // The button panel goes in the content pane's second row, aligned to the right.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        getContentPane().add(buttonPanel, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        // Form rows: 0 name, 1 user, 2 password, 3 driver, 4 find-driver button, 5 example URL, 6
        // JDBC URL, 7 maximum connections.
        jPanel1.setMinimumSize(new Dimension(400, 250));
        jPanel1.setPreferredSize(new Dimension(450, 270));
        jLabel1.setDisplayedMnemonic('N');
        jLabel1.setLabelFor(DSNameInput);
        jLabel1.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceName"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(15, 0, 5, 5);
        jPanel1.add(jLabel1, gridBagConstraints);

        DSNameInput.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 5, 0);
        jPanel1.add(DSNameInput, gridBagConstraints);

        jLabel2.setDisplayedMnemonic('U');
        jLabel2.setLabelFor(DSUserIDInput);
        jLabel2.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceUserID"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        jPanel1.add(jLabel2, gridBagConstraints);

        DSUserIDInput.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        jPanel1.add(DSUserIDInput, gridBagConstraints);

        jLabel3.setDisplayedMnemonic('P');
        jLabel3.setLabelFor(DSPasswordInput);
        jLabel3.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourcePassword"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        jPanel1.add(jLabel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        jPanel1.add(DSPasswordInput, gridBagConstraints);

        jLabel4.setDisplayedMnemonic('J');
        jLabel4.setLabelFor(DSDriver);
        jLabel4.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("JDBCDrivver"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        jPanel1.add(jLabel4, gridBagConstraints);

        jLabel5.setDisplayedMnemonic('D');
        jLabel5.setLabelFor(DSQualifierInput);
        jLabel5.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceJDBCURL"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        jPanel1.add(jLabel5, gridBagConstraints);

        DSQualifierInput.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        jPanel1.add(DSQualifierInput, gridBagConstraints);

        // Editable, so a driver class missing from the definitions can be typed in; each selection
        // or edit commit refreshes the example URL.
        DSDriver.setEditable(true);
        DSDriver.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DSDriverActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        jPanel1.add(DSDriver, gridBagConstraints);

        jLabel6.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceExampleURL"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        jPanel1.add(jLabel6, gridBagConstraints);

        // Read-only display of the selected driver's example URL.
        exampleURL.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        jPanel1.add(exampleURL, gridBagConstraints);

        jButton1.setText(ResourceBundle.getBundle("com/platform/perf/commons/datasourcetools/PIUIResources").getString("DataSourceFindDriver"));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        jPanel1.add(jButton1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        getContentPane().add(jPanel1, gridBagConstraints);

        //show max allowed concurrent connections
        JLabel jLabelMaxConn = new JLabel();
        jLabelMaxConn.setText("Maximum connections:");
        GridBagConstraints maxConnLabelConstraints = new GridBagConstraints();
        maxConnLabelConstraints.insets = new Insets(5, 0, 5, 5);
        maxConnLabelConstraints.fill = GridBagConstraints.BOTH;
        maxConnLabelConstraints.gridy = 7;
        maxConnLabelConstraints.gridx = 0;
        jPanel1.add(jLabelMaxConn, maxConnLabelConstraints);


        MaxActiveInput = new JTextField();
        // Only a placeholder: the constructor always overwrites it with maxActive, which is 30 by
        // default.
        MaxActiveInput.setText("10");
        MaxActiveInput.setColumns(20);
        GridBagConstraints maxConnInputConstraints = new GridBagConstraints();
        maxConnInputConstraints.insets = new Insets(5, 5, 5, 0);
        maxConnInputConstraints.fill = GridBagConstraints.BOTH;
        maxConnInputConstraints.gridy = 7;
        maxConnInputConstraints.gridx = 1;
        jPanel1.add(MaxActiveInput, maxConnInputConstraints);

        okButton.setEnabled(true);

        pack();
    }

    /**
     * Find-driver: checks that the typed or selected driver class can be loaded, first from the
     * data source class loader, then from a jar or zip the user picks.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        // Trimmed so spaces typed around the class name do not break the lookup; an empty entry
        // does nothing.
        String driver = ((String) DSDriver.getSelectedItem()).trim();
        if (driver.length() == 0) { return; }
        ClassLoader cl = DataSources.getInstance().getClassLoader();
        try {
            // Initialisation is off, so this only tests that the class exists and does not run the
            // driver's static code.
            Class.forName(driver, false, cl);
            JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("DataSourceDirverFound"),
            PIResources.getInstance().getString("DataSourceDirverFoundTitle"), JOptionPane.INFORMATION_MESSAGE);
            databaseType = driver;
        } catch (Exception e) {
            try {
               // browseJars throws if the user cancels or the chosen file lacks the class; on
               // success it has already stored the file path in classPath.
               browseJars(driver);
               JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("DataSourceDirverFound"),
               PIResources.getInstance().getString("DataSourceDirverFoundTitle"), JOptionPane.INFORMATION_MESSAGE);
               databaseType = driver;
            } catch (Exception e1) {
               JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("DataSourceDirverNotFound"),
               PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    

    /**
     * The example URL is the driver's property value, or empty for an unknown or null driver;
     * resetting the caret keeps the start of a long URL in view.
     */
    private void DSDriverActionPerformed(ActionEvent evt) {
        // show the example URL of the selected driver
        String driver = (String) DSDriver.getSelectedItem();
        exampleURL.setText(supportedDrivers.getProperty(driver == null ? "" : driver, ""));
        exampleURL.setCaretPosition(0);
        okButton.setEnabled(true);
    }
    
    private void helpButtonActionPerformed(ActionEvent evt) {
        HelpUtilities.showHelp(this, true, "data_source_properties");
    }

    /**
     * Test: normalises the URL and user ID, validates the limit and the driver/URL match, loads
     * the driver, then tries a connection through the shared manager and, failing that, directly.
     * The normalised values are kept in the fields that OK later saves.
     */
    private void testButtonActionPerformed(ActionEvent evt) {
        String jdbcStr[] = null;
        dataSourceName = DSNameInput.getText();
        String jdbcUrl = DSQualifierInput.getText();
        try {
            jdbcStr = jdbcUrl.split("[:]");
            // Fewer than four parts are kept as typed, e.g. jdbc:derby:mydb splits into only three
            // parts.
            if(jdbcStr.length < 4) {
                qualifier = DSQualifierInput.getText();
            }
            else if (jdbcStr[0] == null || jdbcStr[0].length() == 0) {
                // A URL missing its scheme, e.g. :oracle:thin:@h:1521:orcl, gets "jdbc" prefixed,
                // but only for the four listed database types.
                if (jdbcStr[1].equals("oracle") || jdbcStr[1].equals("derby") || jdbcStr[1].equals("mysql") || jdbcStr[1].equals("sqlserver")) {
                    qualifier = "jdbc" + jdbcUrl;
                }
                else {
                    qualifier = DSQualifierInput.getText();
                }
            }
            else if(!jdbcStr[0].equals("jdbc")) {
                if (jdbcStr[1].equals("oracle") || jdbcStr[1].equals("derby") || jdbcStr[1].equals("mysql") || jdbcStr[1].equals("sqlserver")) {
                    String qualifierText = DSQualifierInput.getText();
                    jdbcUrl = qualifierText.substring(qualifierText.indexOf(":"), qualifierText.length());
                    qualifier = "jdbc" + jdbcUrl;
                }
                else {
                    qualifier = DSQualifierInput.getText();
                }
            }
            else {
                qualifier = DSQualifierInput.getText();
            }
        } catch (PatternSyntaxException ex) {
            qualifier = DSQualifierInput.getText();
        }
        // Writes the normalised URL back, so the user sees what will be used.
        DSQualifierInput.setText(qualifier);
        userID = DSUserIDInput.getText().trim();
        DSUserIDInput.setText(userID);
        char[] pass = DSPasswordInput.getPassword();
        password = new String(pass);
        
        maxActive = MaxActiveInput.getText();
        logger.trace("maxActive is : "+ maxActive);
        // validateMaxActive shows its own error dialog, so this only needs to stop.
        if (!validateMaxActive(maxActive)) {
            return;
        }
        
        String driver = ((String) DSDriver.getSelectedItem()).trim();
        logger.debug("testButtonActionPerformed", "Driver: ", driver);
        // a URL without ':' has no database type part
        String dbType = (jdbcStr != null && jdbcStr.length > 1) ? jdbcStr[1] : null;
        // The database type comes from the URL as typed; e.g. jdbc:mysql:... with
        // org.apache.derby.jdbc.ClientDriver fails the match and stops the test.
        if (!validateJDBCDriver(dbType, driver)) {
            JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("DataSourceDirverNotMatch"),
            PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        Connection con = null;
        ClassLoader cl = DataSources.getInstance().getClassLoader();
        try {
            // load the driver from the data source class loader
            Class drClass = Class.forName(driver, true, cl);
            if (drClass != null) {
                Package p = drClass.getPackage();
                if (p != null) {
                    logger.debug("testButtonActionPerformed", "Package: ", p.getName());
                    logger.debug(p.getImplementationTitle(), p.getImplementationVendor(), p.getImplementationVersion());
                } else {
                    logger.debug("testButtonActionPerformed", "Package is null");
                }
            } else {
                logger.debug("testButtonActionPerformed", "Class is null!");
            }
            
            JDBCDriverManager.register(driver, cl);

        } catch (Exception e) {
            // the driver is not in the set that we expect, use the user
            // supplied one if there is one at all.
            try {
                // An empty classPath means no jar was chosen with the find-driver button, so there
                // is no fallback location.
                if (classPath.length() == 0) {
                    JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("DataSourceDirverNotFound"),
                    PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                File file = new File(classPath);
                URL url[] = new URL[1];
                url[0] = file.toURL();
                // The jar's loader replaces cl, so the direct connection fallback below also uses
                // it.
                cl = new URLClassLoader(url, DBConfigFrame.class.getClassLoader());
                JDBCDriverManager.register(driver, cl);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("DataSourceDirverNotFound"),
                PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        logger.debug("testButtonActionPerformed", "URL: ", qualifier);
        try {
            // First attempt goes through the shared DataSourceManager; the connection is closed at
            // once because only reachability is being tested.
            DataSourceManager manager = PerfDataSourceUtil.getInstance().getDataSourceManager();
            javax.sql.DataSource ds = manager.getDataSource(userID, password, driver, qualifier);
            con = ds.getConnection();
            con.close();
        } catch (Exception e) {
            try {
                // Direct fallback through JDBCDriverManager, using whichever loader found the
                // driver.
                con = JDBCDriverManager.getConnection(qualifier, userID, password, cl);
                con.close();
                
            } catch (Exception e1) {
                if (null != con) {
                    try {
                        con.close();
                    } catch (SQLException e2) { }
                }
                // The text shown comes from the first attempt's exception e, not the fallback's,
                // and is wrapped to 80-character lines.
                String msg = wrapMessage(PIResources.getInstance().getString("connectionFail") + e.getMessage());
                JOptionPane.showMessageDialog(this, msg,
                PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                okButton.setEnabled(true);
                return;
            }

        }
        JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("connectionSuccess"),
        PIResources.getInstance().getString("successTitle"), JOptionPane.INFORMATION_MESSAGE);
        okButton.setEnabled(true);
    }
    
    /**
     * Accepts whole numbers from 1 to 10000: "10000" passes, while "0" and "10001" fail.
     * Non-numeric text, including an empty string or surrounding spaces, gives the same message,
     * but only the out-of-range case is logged.
     */
    private boolean validateMaxActive(String maxActiveValue) {
        int int_maxActiveValue = 0;
        String errmsg = PIResources.getInstance().getString("MaxConnNum");
        try {
            int_maxActiveValue = Integer.valueOf(maxActiveValue);
            if(int_maxActiveValue <= 0 || int_maxActiveValue > 10000) {
                logger.error(errmsg);
                String msg = wrapMessage(errmsg);
                JOptionPane.showMessageDialog(this, msg, PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            String msg = wrapMessage(errmsg);
            JOptionPane.showMessageDialog(this, msg, PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    /**
     * For derby, mysql, oracle and sqlserver URLs the driver class name must contain the same
     * word, compared case-sensitively; any other type, or null, passes.
     */
    private boolean validateJDBCDriver(String dbType, String driver){
        if("derby".equals(dbType)) {
            if (driver.indexOf("derby") == -1) {
                return false;
            }
        } else if ("mysql".equals(dbType)) {
            if (driver.indexOf("mysql") == -1) {
                return false;
            }
        } else if("oracle".equals(dbType)) {
            if (driver.indexOf("oracle") == -1) {
                return false;
            }
        } else if("sqlserver".equals(dbType)) {
            if (driver.indexOf("sqlserver") == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * OK: normalises the URL exactly as Test does, validates the limit, then adds, edits or
     * removes according to action; the dialog closes on success or on a storage error.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        String jdbcStr[] = null;
        dataSourceName = DSNameInput.getText();
        // The driver is saved as databaseType straight from the combo text.
        databaseType = ((String) DSDriver.getSelectedItem()).trim();
        String jdbcUrl = DSQualifierInput.getText();
        try {
            jdbcStr = jdbcUrl.split("[:]");
            if(jdbcStr.length < 4) {
                qualifier = DSQualifierInput.getText();
            }
            else if (jdbcStr[0] == null || jdbcStr[0].length() == 0) {
                if (jdbcStr[1].equals("oracle") || jdbcStr[1].equals("derby") || jdbcStr[1].equals("mysql") || jdbcStr[1].equals("sqlserver")) {
                    qualifier = "jdbc" + jdbcUrl;
                }
                else {
                    qualifier = DSQualifierInput.getText();
                }
            }
            else if(!jdbcStr[0].equals("jdbc")) {
                if (jdbcStr[1].equals("oracle") || jdbcStr[1].equals("derby") || jdbcStr[1].equals("mysql") || jdbcStr[1].equals("sqlserver")) {
                    String qualifierText = DSQualifierInput.getText();
                    jdbcUrl = qualifierText.substring(qualifierText.indexOf(":"), qualifierText.length());
                    qualifier = "jdbc" + jdbcUrl;
                }
                else {
                    qualifier = DSQualifierInput.getText();
                }
            }
            else {
                qualifier = DSQualifierInput.getText();
            }
        } catch (PatternSyntaxException ex) {
            qualifier = DSQualifierInput.getText();
        }
        DSQualifierInput.setText(qualifier);
        userID = DSUserIDInput.getText().trim();
        DSUserIDInput.setText(userID);
        
        maxActive = MaxActiveInput.getText();
        // Runs for every action, removal included; in remove mode the field holds the
        // constructor's 30 unless the user changed it.
        if (!validateMaxActive(maxActive)) {
            return;
        }
        
        char[] pass = DSPasswordInput.getPassword();
        password = "";
        for (int i = 0; i < pass.length; i++) {
            password += pass[i];
        }
        // add
        if (action == 1) {
            try {
                // A name that is already stored blocks the add and leaves the dialog open, so the
                // user can pick another name.
                if (DataSources.getInstance().getDataSource(dataSourceName) != null) {
                    JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("DuplicateDatasource"),
                    PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                } else {
                    // classPath is empty unless a jar was picked with the find-driver button.
                    DBConfigHelper.addDataSource(dataSourceName, userID, password, databaseType,
                    qualifier, maxActive, cipherMethod, classPath);
                    doClose(RET_OK);
                }
            } catch (IOException e) {
                logger.error(e);
                JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("CantCreateDatasource"),
                PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                // A storage failure is logged and then closes the dialog as cancelled.
                doClose(RET_CANCEL);
            }
        }
        // edit
        if(action == 2) {
            try {
                DBConfigHelper.editDataSource(dataSourceName, userID, password, databaseType,
                qualifier, maxActive, cipherMethod, classPath);
                doClose(RET_OK);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("CantChangeDatasource"),
                PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                doClose(RET_CANCEL);
            }
        }
        // remove
        if (action == 3) {
        	try {
	        	// Removal uses only the name; the other form values are ignored.
	        	DataSources.getInstance().removeDataSource(dataSourceName);
	            doClose(RET_OK);
        	} catch (IOException e) {
                JOptionPane.showMessageDialog(this, PIResources.getInstance().getString("CantRemoveDatasource"),
                        PIResources.getInstance().getString("ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
                doClose(RET_CANCEL);
            }
        }
    }
    
    /** Closes the dialog */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /**
     * Any insert, removal or attribute change in the field's document re-runs disableIfEmpty.
     */
    private void setupDocumentListener(JTextField field) {
        Document document = field.getDocument();
        document.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                disableIfEmpty();
            }
            
            public void insertUpdate(DocumentEvent e) {
                disableIfEmpty();
            }
            
            public void removeUpdate(DocumentEvent e) {
                disableIfEmpty();
            }
        });
    }

    /**
     * Test is enabled only when the name, the JDBC URL and the driver editor text are all
     * non-empty; the OK button is left enabled in both branches.
     */
    public void disableIfEmpty() {
        if (DSNameInput.getText().length() != 0 && DSQualifierInput.getText().length()
                != 0 && txtJdbcDriver.getText().length() != 0) {
            testButton.setEnabled(true);
        } else {
            okButton.setEnabled(true);
            testButton.setEnabled(false);
        }
    }
    
    /** @param retStatus return status of the dialog - one of RET_OK or RET_CANCEL */
    private void doClose(int retStatus) {
        // The status is stored before hiding, so getReturnStatus reports it once a modal
        // setVisible call returns.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
        // In standalone mode, closing the dialog ends the JVM, so no caller code after it runs.
        if (standalone) {
            System.exit(0);
        }
    }
    
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JTextField DSNameInput;
    private JButton okButton;
    private JButton jButton1;
    private JPanel jPanel1;
    private JTextField DSQualifierInput;
    private JLabel jLabel6;
    private JComboBox DSDriver;
    private JLabel jLabel5;
    private JTextField DSUserIDInput;
    private JLabel jLabel1;
    private JButton testButton;
    private JLabel jLabel4;
    private JPasswordField DSPasswordInput;
    private JLabel jLabel3;
    private JLabel jLabel2;
    private JTextField exampleURL;
    
    private JTextField MaxActiveInput;
    
    /**
     * Starts as cancel, so any close without a successful OK reports RET_CANCEL.
     */
    private int returnStatus = RET_CANCEL;
    /**
     * 1 add, 2 edit, 3 remove; the constructor may change an edit or remove into an add.
     */
    private int action;
    
    private String dataSourceName;
    
    /**
     * Static, but each constructor assigns it from its cipher argument before use.
     */
    private static String cipherMethod = null;
    private String userID;
    private String password;
    private String qualifier;
    private String databaseType;
    
    /**
     * Maps driver class name to example URL, as read from the driver definitions.
     */
    private Properties supportedDrivers;
    /**
     * The combo's editor field; its text is what disableIfEmpty checks for the driver.
     */
    private JTextField txtJdbcDriver;
    /**
     * Path of the jar picked through find-driver; empty means none was picked.
     */
    private String classPath = "";
        
    private String maxActive;
    
    /**
     * Controls the constructor's name lookup and whether doClose exits the JVM.
     */
    private static boolean standalone = true;
    private static boolean lsfenableego = true;
    private static boolean lsfconfexists = true;
    
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    
    /**
     * Renders driver entries, greying those that the configured class loader cannot load.
     */
    private static class DriverCellRenderer extends DefaultListCellRenderer {
        private ClassLoader classLoader = DriverCellRenderer.class.getClassLoader();
        public Component getListCellRendererComponent(JList lst, Object o,
        int idx, boolean sel, boolean foc) {
            super.getListCellRendererComponent(lst, o, idx, sel, foc);
            try {
                // Runs for every painted row; the lookup does not initialise the class, and any
                // failure paints the entry in the look and feel's disabled combo colour.
                Class.forName(o.toString(), false, classLoader);
            } catch (Exception e) {
                setForeground(UIManager.getColor("ComboBox.disabledForeground"));
            }
            return this;
        }
        
        /**
         * Defaults to this class's own loader until the dialog sets the data source loader.
         */
        public void setClassLoader(ClassLoader cl) {
            classLoader = cl;
        }
    }
    
    /**
     * Lets the user pick a jar or zip and succeeds only if the driver class loads from it; the
     * caller treats any exception as "driver not found".
     */
    private void browseJars(String driver) throws Exception {
        JFileChooser chooser = new JFileChooser();
        
        chooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() { return "jar/zip documents"; }
            
            public boolean accept(File f) {
                // Directories are accepted so the user can navigate to the file.
                if (f.isDirectory()) return (true);
                final String lowerName = f.getName().toLowerCase();
                return (lowerName.endsWith(".jar") || lowerName.endsWith(".zip"));
            }
        });
        
        int option = chooser.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            URL url[] = new URL[1];
            url[0] = file.toURL();
            // A throwaway loader with this class's loader as parent; classPath is set only after
            // the class is found, so a wrong file leaves it unchanged.
            ClassLoader cl = new URLClassLoader(url, DBConfigFrame.class.getClassLoader());
            Class.forName(driver, false, cl);
            classPath = file.getAbsolutePath();
        } else {
            // Cancelling the chooser is reported as an exception, so the caller shows its
            // not-found dialog.
            Exception e = new Exception(msgUtil.getMessage("datasource.tools.operation.canceled"));
            throw e;
        } 
    }
    
    /**
     * Split huge string message into 80 char length for better formatting
     * @param msg error message
     * @return formatted message
     */
    private String wrapMessage(String msg) {
        // Breaks every 80 characters, even mid-word: a 170-character message becomes 80
        // characters, a newline, 80, a newline, then 10.
        int width = 80;
        String tempStr = msg;
        String retStr = "";
        while (tempStr.length() > width) {
            retStr += tempStr.substring(0, width) + "\n";
            tempStr = tempStr.substring(width);
        }
        if (tempStr.length() <= width) {
            retStr += tempStr;
        }
        return retStr;
    }
}
