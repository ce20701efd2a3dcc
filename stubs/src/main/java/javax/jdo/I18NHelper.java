/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from a resource bundle, formatted with java.text.MessageFormat (so a quote in a
 * message is written ''). The project imports it from javax.jdo. A missing bundle or key does
 * not throw: the message is then the key followed by its arguments.
 */
public class I18NHelper {

    private static final Map helpers = new HashMap();

    private final ResourceBundle bundle;

    private I18NHelper(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** One helper per bundle name; the bundle is looked up by the thread's context class loader, then this class's. */
    public static I18NHelper getInstance(String bundleName) {
        synchronized (helpers) {
            I18NHelper helper = (I18NHelper) helpers.get(bundleName);
            if (helper == null) {
                helper = new I18NHelper(load(bundleName));
                helpers.put(bundleName, helper);
            }
            return helper;
        }
    }

    private static ResourceBundle load(String bundleName) {
        ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(), I18NHelper.class.getClassLoader()};
        for (int i = 0; i < loaders.length; i++) {
            if (loaders[i] == null)
                continue;
            try {
                return ResourceBundle.getBundle(bundleName, Locale.getDefault(), loaders[i]);
            } catch (MissingResourceException e) {
                // try the next loader
            }
        }
        return null;
    }

    public String msg(String key) {
        return format(key, new Object[0]);
    }

    public String msg(String key, Object arg) {
        return format(key, new Object[] {arg});
    }

    public String msg(String key, Object arg1, Object arg2) {
        return format(key, new Object[] {arg1, arg2});
    }

    private String format(String key, Object[] args) {
        try {
            if (bundle != null)
                return MessageFormat.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            // fall through to the key
        }
        StringBuilder sb = new StringBuilder(key);
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? ": " : ", ").append(args[i]);
        return sb.toString();
    }
}
