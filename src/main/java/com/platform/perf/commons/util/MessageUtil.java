package com.platform.perf.commons.util;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Message Resource Utility class. You only need specify resource name once in a
 * class instance. Then, you can get your message by key name.
 */
public class MessageUtil {
  /**
   * The ResourceBundle associated to this instance.
   */
  private ResourceBundle resources;
  private MessageUtil parent;

  /**
   * Constructor MessageUtil. It get Resources object according given bundleName
   * and current Local.
   *
   * @param name
   *                the bundle name.
   */
  public MessageUtil(String name) {
    this.resources = ResourceBundle.getBundle(name, Locale.getDefault());
  }
  /**
   * Get message by key name. If you need given parameter, you can pass them
   * directly.
   *
   * @param key
   *                your resource name.
   * @param arguments
   *                parameters for you resource message, if yes.
   * @return formatted message from property file.
   */
  public String getMessage(String key, Object... arguments) {
    // Returns null rather than throwing, so callers printing the result may print "null".
    String ret = null;
    try {
      String pattern = resources.getString(key);
      ret = MessageFormat.format(pattern, arguments);

    } catch (Exception ex) {
      // A missing key or a bad pattern yields null
    }
    return ret;
  }

  public MessageUtil getParent() {
    return parent;
  }

  /**
   * Links the wrapped bundle to the parent's bundle by reflection on a protected setParent, looked
   * up on the bundle class or its direct superclass. Throws RuntimeException if it cannot be found
   * or invoked, and NullPointerException if parent is null.
   */
  public void setParent(final MessageUtil parent) {
    this.parent = parent;
    Method method = null;
    Class clazz = this.resources.getClass();
    try {
      method = clazz.getDeclaredMethod("setParent", new Class[] { ResourceBundle.class});
    } catch (Exception e) {
    }
    if (null == method) {
      clazz = clazz.getSuperclass();
      try {
        method = clazz.getDeclaredMethod("setParent", new Class[] { ResourceBundle.class});
      } catch (Exception e) {
      }
    }

    if (null == method) {
      throw new RuntimeException();
    } else {
      method.setAccessible(true);
      try {
        method.invoke(this.resources, new Object[] { parent.resources});
      } catch (Exception ex) {
        throw new RuntimeException();
      }
    }
  }
}
