package com.platform.perf.commons.datasourcetools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Run in a JVM of its own (the dialog ends the JVM when it closes): builds the dbconfig dialog as
 * DataSourceProperty does, prints its fields and the driver checks, then sets the maximum
 * connections to args[1] and presses OK.
 */
public class DBConfigFrameDriver {
    /**
     * Reads a private field of DBConfigFrame by name, so these names must match the frame's own
     * field names.
     */
    private static Object field(Object frame, String name) throws Exception {
        Field f = DBConfigFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(frame);
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the data source name; the action is passed as its ordinal.
        DBConfigFrame frame = new DBConfigFrame(new JFrame(), false, DBConfigHelper.Action.edit.ordinal(), args[0], null);
        // Shows the dialog on the event thread and waits, so the fields are filled before they are
        // read.
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        System.out.println("user=" + ((JTextField) field(frame, "DSUserIDInput")).getText());
        System.out.println("url=" + ((JTextField) field(frame, "DSQualifierInput")).getText());
        System.out.println("driver=" + ((JComboBox) field(frame, "DSDriver")).getSelectedItem());
        System.out.println("max=" + ((JTextField) field(frame, "MaxActiveInput")).getText());
        // validateJDBCDriver is private and is called by reflection with a URL type and a driver
        // class.
        Method check = DBConfigFrame.class.getDeclaredMethod("validateJDBCDriver", String.class, String.class);
        check.setAccessible(true);
        System.out.println("derby driver for derby url=" + check.invoke(frame, "derby", "org.apache.derby.jdbc.ClientDriver"));
        System.out.println("mysql driver for derby url=" + check.invoke(frame, "derby", "com.mysql.jdbc.Driver"));
        ((JTextField) field(frame, "MaxActiveInput")).setText(args[1]);
        // Pressing OK saves and closes the dialog, which ends this JVM; the parent test reads its
        // exit code and output.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) field(frame, "okButton")).doClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
