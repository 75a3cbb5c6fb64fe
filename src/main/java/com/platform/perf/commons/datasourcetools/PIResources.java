/*
 * Supplies the localized strings and action descriptions for the data source tools from one shared
 * instance. getInstance builds that instance on first use. Its constructor loads the PIUIResources
 * bundle and then runs initContents, which overwrites the text keys in the contents table with
 * bundle text, in place. getString reads any key straight from the bundle and falls back to an
 * empty string, while getObject looks up an action name in the table and returns that row's seven
 * description values. The icons are static, so they are loaded when the class is initialized and
 * shared by every row that names them.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Each contents row pairs an action name with seven values in a fixed order: a command string, a
 * name, an icon or null, an empty string, a short text, a long text and a KeyEvent key code. After
 * construction, the name, short and long positions hold bundle text instead of bundle keys.
 */
public class PIResources {

    /**
     * Each icon is fetched once from ImageManager by file name when the class is first loaded,
     * before any instance exists, which is what lets the contents rows refer to them in a field
     * initializer; TOOLBAR_EDIT is the icon of every edit row that has one.
     */
    static final Icon TOOLBAR_EDIT = ImageManager.getInstance().getImage(
            "toolbar_edit.gif");
    /**
     * Shared by every add row in contents, including the default, host group, template, loading
     * and report rows.
     */
    static final Icon TOOLBAR_ADD = ImageManager.getInstance().getImage(
            "toolbar_add.gif");
    /**
     * Shared by every remove row in contents, including the host, user and resource cost rows,
     * which carry no short or long text.
     */
    static final Icon TOOLBAR_REMOVE = ImageManager.getInstance().getImage(
            "toolbar_remove.gif");
    /**
     * Within this class only the RunnowScheduleAction row uses this icon.
     */
    static final Icon TOOLBAR_RUNNOW = ImageManager.getInstance().getImage(
            "run.gif");
    /**
     * Within this class only the CreatePackageAction row uses this icon.
     */
    static final Icon TOOLBAR_NEW = ImageManager.getInstance().getImage(
            "insight_new_16.gif");
    /**
     * Within this class only the ImportPackageAction row uses this icon.
     */
    static final Icon TOOLBAR_IMPORT = ImageManager.getInstance().getImage(
            "insight_import.gif");
    /**
     * Within this class only the RefreshAction row uses this icon.
     */
    static final Icon TOOLBAR_REFRESH = ImageManager.getInstance().getImage(
            "refresh.gif");
    /**
     * Used by both build rows, BuildCubeAction and BuildDatamartAction.
     */
    static final Icon BUILD_ICON = ImageManager.getInstance().getImage(
            "toolbar_buildcube.gif");
    /**
     * The column icons are each used by exactly one row: select, add and delete column.
     */
    static final Icon SELECT_COLUMNS_ICON = ImageManager.getInstance().getImage(
            "choose_columns_16.gif");
    static final Icon ADD_COLUMN_ICON = ImageManager.getInstance().getImage(
            "columns_add_16.gif");
    static final Icon DELETE_COLUMN_ICON = ImageManager.getInstance().getImage(
            "columns_remove_16.gif");

    /**
     * Holds the one instance; stays null until the first getInstance call completes the
     * constructor.
     */
    private static PIResources instance = null;

    /**
     * Read by initContents to translate the table and by getString for any other key.
     */
    private ResourceBundle msgs; /* language resource */

    /**
     * Private so that instances come only from getInstance. The logger and contents field
     * initializers run before this body, so contents already exists when initContents is called
     * below.
     */
    private PIResources() {
        // ResourceBundle.getBundle uses the default locale and throws MissingResourceException
        // when no bundle with this base name is found, in which case getInstance throws and
        // instance stays null.
        msgs = ResourceBundle
                .getBundle("com/platform/perf/commons/datasourcetools/PIUIResources");
        // Must come after the bundle load, because initContents reads msgs. Any key in the table
        // with no bundle entry makes msgs.getString throw MissingResourceException, and the
        // constructor fails with it.
        initContents();
    }

    /**
     * Logger for this class
     */
    private Logger logger = LoggerManager.getLogger(PIResources.class);

    /**
     * The Singleton Method to get the single instance of
     * <b>PIResources </b>
     * 
     * @return <b>PIResources </b> instance
     */
    public static PIResources getInstance() {
        // Only the first call builds the instance and later calls return the same object, so
        // initContents runs once. A second pass would take the already translated text as bundle
        // keys.
        if (instance == null) {
            instance = new PIResources();
        }

        return instance;
    }

    /**
     * Get resource string value from the <b>PIUIResources </b> bundle
     * 
     * @param key
     *            The resource key
     * @return resource value, or an empty string if the key is missing
     */
    public String getString(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key and
        // NullPointerException for a null key; the catch below turns both into an empty result.
        try {
            return msgs.getString(key);
        } catch (Exception e) {
            // The failure is logged with the method name and cause, and the caller gets "" instead
            // of an exception, so a missing key shows up as empty text.
            logger.error("getString", e);
            return "";
        }
    }

    /**
     * Get the action description registered under the given name
     * 
     * @param key
     *            The action name
     * @return action description, or null if none is registered
     */
    public Object getObject(String key) {
        // Linear scan in table order: the first row whose name equals key wins, and a null key
        // matches no row because equals returns false for null.
        for (int i = 0; i < contents.length; i++) {
            // Column 0 of every row is the String action name; column 1 is the Object[] of
            // descriptions.
            String name = (String) contents[i][0];
            if (name.equals(key)) {
                // Returns the row's array itself, which initContents has already translated.
                // Changing its elements changes what every later caller of getObject receives for
                // that name.
                return contents[i][1];
            }
        }

        // Reached only when no row matches, so callers get null and must check for it before
        // reading the values.
        logger.error("getObject", "Object not found for: ", key);

        return null;
    }

    /**
     * Example: the AddPackageAction row starts as add-package, action.package.add.name,
     * TOOLBAR_ADD, "", action.package.add.short, action.package.add.long and VK_D. After
     * initContents, positions 1, 4 and 5 hold the bundle text for those three keys. The default
     * rows and the host, user and resource cost remove rows keep "" at position 4 and " " at
     * position 5, because initContents skips those values. A name key may be shared (three remove
     * rows use action.host.remove.name), and key codes such as VK_D and VK_R repeat across rows.
     */
    private Object[][] contents = {
            {
                    "AddPackageAction",
                    new Object[] { "add-package", "action.package.add.name",
                            TOOLBAR_ADD, "", "action.package.add.short",
                            "action.package.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "AddCubeAction",
                    new Object[] { "add-cube", "action.cube.add.name",
                            TOOLBAR_ADD, "", "action.cube.add.short",
                            "action.cube.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "AddDatamartAction",
                    new Object[] { "add-datamart", "action.datamart.add.name",
                            TOOLBAR_ADD, "", "action.datamart.add.short",
                            "action.datamart.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "AddDataMappingAction",
                    new Object[] { "add-datamapping", "action.datamapping.add.name",
                            TOOLBAR_ADD, "", "action.datamapping.add.short",
                            "action.datamapping.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "AddDataSourceAction",
                    new Object[] { "add-datasource", "action.datasource.add.name",
                            TOOLBAR_ADD, "", "action.datasource.add.short",
                            "action.datasource.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "AddScheduleAction",
                    new Object[] { "add-schedule", "action.schedule.add.name",
                            TOOLBAR_ADD, "", "action.schedule.add.short",
                            "action.schedule.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "AddDefaultAction",
                    new Object[] { "add-default", "action.default.add.name",
                            TOOLBAR_ADD, "", "", " ", new Integer(KeyEvent.VK_D) } },
            {
                    "RemovePackageAction",
                    new Object[] { "remove-package", "action.package.remove.name",
                            TOOLBAR_REMOVE, "", "action.package.remove.short",
                            "action.package.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "RemoveCubeAction",
                    new Object[] { "remove-cube", "action.cube.remove.name",
                            TOOLBAR_REMOVE, "", "action.cube.remove.short",
                            "action.cube.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "RemoveDatamartAction",
                    new Object[] { "remove-datamart", "action.datamart.remove.name",
                            TOOLBAR_REMOVE, "", "action.datamart.remove.short",
                            "action.datamart.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "RemoveDataMappingAction",
                    new Object[] { "remove-datamapping", "action.datamapping.remove.name",
                            TOOLBAR_REMOVE, "", "action.datamapping.remove.short",
                            "action.datamapping.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "RemoveDataSourceAction",
                    new Object[] { "remove-datasource", "action.datasource.remove.name",
                            TOOLBAR_REMOVE, "", "action.datasource.remove.short",
                            "action.datasource.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "RemoveScheduleAction",
                    new Object[] { "remove-schedule", "action.schedule.remove.name",
                            TOOLBAR_REMOVE, "", "action.schedule.remove.short",
                            "action.schedule.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "RunnowScheduleAction",
                    new Object[] { "runnow-schedule", "action.schedule.runnow.name",
                            TOOLBAR_RUNNOW, "", "action.schedule.runnow.short",
                            "action.schedule.runnow.long", new Integer(KeyEvent.VK_W) } },
            {
                    "RemoveDefaultAction",
                    new Object[] { "remove-default", "action.default.remove.name",
                            TOOLBAR_REMOVE, "", "", " ", new Integer(KeyEvent.VK_R) } },
            {
                    "RemoveHostAction",
                    new Object[] { "remove-hostrow", "action.host.remove.name",
                            TOOLBAR_REMOVE, "", "", " ", new Integer(KeyEvent.VK_R) } },
            {
                    "RemoveUserAction",
                    new Object[] { "remove-userrow", "action.host.remove.name",
                            TOOLBAR_REMOVE, "", "", " ", new Integer(KeyEvent.VK_R) } },

            {
                    "EditPackageAction",
                    new Object[] { "edit-package", "action.package.edit.name",
                            TOOLBAR_EDIT, "", "action.package.edit.short",
                            "action.package.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "EditCubeAction",
                    new Object[] { "edit-cube", "action.cube.edit.name",
                            TOOLBAR_EDIT, "", "action.cube.edit.short",
                            "action.cube.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "EditDatamartAction",
                    new Object[] { "edit-datamart", "action.datamart.edit.name",
                            TOOLBAR_EDIT, "", "action.datamart.edit.short",
                            "action.datamart.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "EditDataMappingAction",
                    new Object[] { "edit-datamapping", "action.datamapping.edit.name",
                            TOOLBAR_EDIT, "", "action.datamapping.edit.short",
                            "action.datamapping.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "EditDataSourceAction",
                    new Object[] { "edit-datasource", "action.datasource.edit.name",
                            TOOLBAR_EDIT, "", "action.datasource.edit.short",
                            "action.datasource.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "EditScheduleAction",
                    new Object[] { "edit-schedule", "action.schedule.edit.name",
                            TOOLBAR_EDIT, "", "action.schedule.edit.short",
                            "action.schedule.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "EditDefaultAction",
                    new Object[] { "edit-default", "action.default.edit.name",
                            TOOLBAR_EDIT, "", "", " ", new Integer(KeyEvent.VK_E) } },
                    
            {
                    "CreatePackageAction",
                    new Object[] { "create-package", "action.package.create.name",
                            TOOLBAR_NEW, "", "action.package.create.short",
                            "action.package.create.long", new Integer(KeyEvent.VK_C) } },
            {
                    "ImportPackageAction",
                    new Object[] { "import-package", "action.package.import.name",
                            TOOLBAR_IMPORT, "", "action.package.import.short",
                            "action.package.import.long", new Integer(KeyEvent.VK_I) } },
                    
            {
                    "BuildCubeAction",
                    new Object[] { "build-cube", "action.cube.build.name",
                            BUILD_ICON, "", "action.cube.build.short",
                            "action.cube.build.long", new Integer(KeyEvent.VK_B) } },
            {
                    "BuildDatamartAction",
                    new Object[] { "build-datamart", "action.datamart.build.name",
                            BUILD_ICON, "", "action.datamart.build.short",
                            "action.datamart.build.long", new Integer(KeyEvent.VK_B) } },
            
            {
                    "RefreshAction",
                    new Object[] { "Refresh", "action.all.refresh.name",
                            TOOLBAR_REFRESH, "", "action.all.refresh.short",
                            "action.all.refresh.long", new Integer(KeyEvent.VK_R) } },
            {
                    "SelectColumnsAction",
                    new Object[] { "select-columns", "action.column.select.name",
                            SELECT_COLUMNS_ICON, "", "action.column.select.short",
                            "action.column.select.long", new Integer(KeyEvent.VK_L) } },
            {
                    "AddColumnAction",
                    new Object[] { "add-column", "action.column.add.name",
                            ADD_COLUMN_ICON, "", "action.column.add.short",
                            "action.column.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "DeleteColumnAction",
                    new Object[] { "delete-column", "action.column.delete.name",
                            DELETE_COLUMN_ICON, "", "action.column.delete.short",
                            "action.column.delete.long", new Integer(KeyEvent.VK_E) } },
                            
            {
                    "EnableDCAction",
                    new Object[] { "enable-dc", "action.dc.enable.name",
                            null, "", "action.dc.enable.short",
                            "action.dc.enable.long", new Integer(KeyEvent.VK_N) } },
            {
                    "DisableDCAction",
                    new Object[] { "disable-dc", "action.dc.disable.name",
                            null, "", "action.dc.disable.short",
                            "action.dc.disable.long", new Integer(KeyEvent.VK_S) } },
            {
                    "ManageMetricsAction",
                    new Object[] { "manage-metrics", "action.metrics.manage.name",
                            null, "", "action.metrics.manage.short",
                            "action.metrics.manage.long", new Integer(KeyEvent.VK_M) } },
            {
                    "ApplyTemplateAction",
                    new Object[] { "apply-template", "action.template.apply.name",
                            null, "", "action.template.apply.short",
                            "action.template.apply.long", new Integer(KeyEvent.VK_L) } },
            {
                    "PropertiesAction",
                    new Object[] { "show-property", "action.host.property.name",
                            null, "", "action.host.property.short",
                            "action.host.property.long", new Integer(KeyEvent.VK_P) } },

            {
                    "AddHostGroupAction",
                    new Object[] { "add-hostGroup", "action.hostgroup.add.name",
                            TOOLBAR_ADD, "", "action.hostgroup.add.short",
                            "action.hostgroup.add.long", new Integer(KeyEvent.VK_H) } },
            {
                    "EditHostGroupAction",
                    new Object[] { "edit-hostGroup", "action.hostgroup.edit.name",
                            TOOLBAR_EDIT, "", "action.hostgroup.edit.short",
                            "action.hostgroup.edit.long", new Integer(KeyEvent.VK_O) } },
            {
                    "RemoveHostGroupAction",
                    new Object[] { "remove-hostGroup", "action.hostgroup.remove.name",
                            TOOLBAR_REMOVE, "", "action.hostgroup.remove.short",
                            "action.hostgroup.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "AddTemplateAction",
                    new Object[] { "add-template", "action.template.add.name",
                            TOOLBAR_ADD, "", "action.template.add.short",
                            "action.template.add.long", new Integer(KeyEvent.VK_A) } },
            {
                    "EditTemplateAction",
                    new Object[] { "edit-template", "action.template.edit.name",
                            TOOLBAR_EDIT, "", "action.template.edit.short",
                            "action.template.edit.long", new Integer(KeyEvent.VK_M) } },
            {
                    "RenameTemplateAction",
                    new Object[] { "rename-template", "action.template.rename.name",
                            null, "", "action.template.rename.short",
                            "action.template.rename.long", new Integer(KeyEvent.VK_R) } },
            {
                    "CopyTemplateAction",
                    new Object[] { "copy-template", "action.template.copy.name",
                            null, "", "action.template.copy.short",
                            "action.template.copy.long", new Integer(KeyEvent.VK_C) } },
            {
                    "RemoveTemplateAction",
                    new Object[] { "remove-template", "action.template.remove.name",
                            TOOLBAR_REMOVE, "", "action.template.remove.short",
                            "action.template.remove.long", new Integer(KeyEvent.VK_D) } },
            {
                    "RemoveResourceCostAction",
                    new Object[] { "remove-resourcecostrow", "action.host.remove.name",
                            TOOLBAR_REMOVE, "", "", " ", new Integer(KeyEvent.VK_R) } },			
            {
                    "AddDBLoadingAction",
                    new Object[] { "add-DBLoading", "action.dbLoading.add.name",
                            TOOLBAR_ADD, "", "action.dbLoading.add.short",
                            "action.dbLoading.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "EditDBLoadingAction",
                    new Object[] { "edit-DBLoading", "action.dbLoading.edit.name",
                            TOOLBAR_EDIT, "", "action.dbLoading.edit.short",
                            "action.dbLoading.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "RemoveDBLoadingAction",
                    new Object[] { "remove-DBLoading", "action.dbLoading.remove.name",
                            TOOLBAR_REMOVE, "", "action.dbLoading.remove.short",
                            "action.dbLoading.remove.long", new Integer(KeyEvent.VK_R) } },
            {
                    "ChangeEventStatusAction",
                    new Object[] { "change-eventstatus", "action.event.changeStatus.name",
                            null, "", "action.event.changeStatus.short",
                            "action.event.changeStatus.long", new Integer(KeyEvent.VK_C) } },
            {
                    "FilterEventAction",
                    new Object[] { "filter-event", "action.event.filter.name",
                            null, "", "action.event.filter.short",
                            "action.event.filter.long", new Integer(KeyEvent.VK_F) } },
            {
                    "MaxEventAction",
                    new Object[] { "max-eventline", "action.event.maxLine.name",
                            null, "", "action.event.maxLine.short",
                            "action.event.maxLine.long", new Integer(KeyEvent.VK_M) } },
            {
                    "AssignEventAction",
                    new Object[] { "assign-event", "action.event.assignEvent.name",
                            null, "", "action.event.assignEvent.short",
                            "action.event.assignEvent.long", new Integer(KeyEvent.VK_S) } },
            {
                    "EventNotifyAction",
                    new Object[] { "event-notification", "action.event.notification.name",
                            null, "", "action.event.notification.short",
                            "action.event.notification.long", new Integer(KeyEvent.VK_N) } },
            {
                    "RemoveEventAction",
                    new Object[] { "remove-eventrow", "action.event.remove.name",
                            TOOLBAR_REMOVE, "", "action.event.remove.short",
                            "action.event.remove.long", new Integer(KeyEvent.VK_R) } },
			{
                    "AddReportAction",
                    new Object[] { "add-report", "action.report.add.name",
                            TOOLBAR_ADD, "", "action.report.add.short",
                            "action.report.add.long", new Integer(KeyEvent.VK_D) } },
            {
                    "EditReportAction",
                    new Object[] { "edit-report", "action.report.edit.name",
                            TOOLBAR_EDIT, "", "action.report.edit.short",
                            "action.report.edit.long", new Integer(KeyEvent.VK_E) } },
            {
                    "RemoveReportAction",
                    new Object[] { "remove-report", "action.report.remove.name",
                            TOOLBAR_REMOVE, "", "action.report.remove.short",
                            "action.report.remove.long", new Integer(KeyEvent.VK_R) } }
    };

    /**
     * Replaces the name, short and long description keys of every action
     * with their localized text.
     */
    private void initContents() {
        // Visits every row once and rewrites its description array in place; it is called only
        // from the constructor.
        for (int i = 0; i < contents.length; i++) {
            Object[] values = (Object[]) contents[i][1];
            // Position 1, the name key, is translated unless it is null or empty.
            String s = (String) values[1];
            if (s != null && !s.equals("")) {
                values[1] = msgs.getString(s);
            }

            // Position 4, the short text key, is left as it is when empty, which is how the rows
            // without a short text are marked.
            s = (String) values[4];
            if (s != null && !s.equals("")) {
                values[4] = msgs.getString(s);
            }

            // Position 5, the long text key, also skips a single space, the marker those same rows
            // use for having no long text; without this check " " would be looked up as a bundle
            // key.
            s = (String) values[5];
            if (s != null && !s.equals("") && !s.equals(" ")) {
                values[5] = msgs.getString(s);
            }
        }
    }
}
