/*
 * Caches a model's JDO metadata: JDOClass and JDOPackage objects by name, names found not to be
 * persistence-capable, and the .jdo XML resources already read. getJDOClass is the main path: on a
 * miss, or for a class still flagged as needing XML, it opens a class-level or package-level .jdo
 * resource through the JavaModel. It then parses that resource, links the persistence-capable
 * superclass chain and resolves the Java class. A JavaModel must be set before any XML lookup, and
 * setParent keeps each parent's children set in step.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.common.model.jdo.util.Assertion;
import com.sap.jdo.common.model.jdo.util.TypeSupport;
import com.sap.jdo.common.model.jdo.xml.JDOHandler;
import com.sap.jdo.common.model.jdo.xml.JDOHandlerImpl;
import com.sap.jdo.common.model.jdo.xml.JDOParser;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOPackage;
import com.sap.jdo.model.jdo.JavaModel;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.I18NHelper;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JDOModelImpl extends JDOElementImpl implements JDOModel {

    private Map jdoPackages = new HashMap();
    private Map jdoClasses = new HashMap();
    /**
     * Filled lazily by getJDOClassForObjectIdClass.
     */
    private Map jdoClassesByObjectIdClasses = new HashMap();
    /**
     * Names whose XML lookup found no class; getJDOClass returns null for them without searching
     * again, until createJDOClass creates that class.
     */
    private Set nonPCClasses = new HashSet();
    /**
     * Paths of .jdo resources already opened, so each file is parsed at most once per model.
     */
    private Set resourceNames = new HashSet();

    private JDOModel parent;
    private Set children = new HashSet();

    private JavaModel javaModel;

    private static final I18NHelper msg =
    I18NHelper.getInstance("com.sap.jdo.common.model.jdo.Bundle");

    /**
     * Gets the class object once through loadClass and keeps it in jdoModelImplClass, which is
     * still null here since it is declared later without an initializer.
     */
    private static final Location LOCATION =
    Location.getLocation(JDOModelImpl.jdoModelImplClass == null ? (JDOModelImpl.jdoModelImplClass = loadClass("com.sap.jdo.common.model.jdo.JDOModelImpl")) : JDOModelImpl.jdoModelImplClass);

    protected JDOModelImpl()
    {
    }

    /**
     * Reuses an existing package of that name, so each name maps to one instance.
     */
    public JDOPackage createJDOPackage(String packageName)
    throws JDOModelException
    {
         JDOPackage jdoPackage = getJDOPackage(packageName);
         if (jdoPackage == null)
         {
             jdoPackage = new JDOPackageImpl();
             jdoPackage.setName(packageName);
             jdoPackage.setDeclaringModel(this);
             jdoPackages.put(packageName, jdoPackage);
         }
         return jdoPackage;
    }

    public JDOPackage getJDOPackage(String packageName)
    {
        return (JDOPackage)jdoPackages.get(packageName);
    }

    public JDOPackage[] getDeclaredPackages()
    {
        return (JDOPackage[])jdoPackages.values().toArray(new JDOPackage[jdoPackages.size()]);
    }

    public JDOClass createJDOClass(String className)
    throws JDOModelException
    {
        return createJDOClass(className, true);
    }

    /**
     * Looks the class up first, with XML if requested, so a class built from a .jdo file is
     * returned rather than replaced.
     */
    public synchronized JDOClass createJDOClass(String className, boolean loadXMLMetadata)
    throws JDOModelException
    {
         JDOClass jdoClass = getJDOClass(className, loadXMLMetadata);
         if (jdoClass == null)
         {
             LOCATION.debugT("JDOModelImpl.createJDOClass: create new JDOClass instance " + className);
             jdoClass = new JDOClassImpl();
            jdoClass.setName(className);
            jdoClass.setDeclaringModel(this);
            jdoClasses.put(className, jdoClass);
            // The lookup above may have just marked the name as non-persistence-capable; without
            // this removal later getJDOClass calls would return null.
            nonPCClasses.remove(className);
            // For example, a.b.C goes into package a.b, and C goes into the package with the empty
            // name.
            jdoClass.setJDOPackage(createJDOPackage(getPackageName(className)));
         }
         return jdoClass;
    }

    public JDOClass getJDOClass(String className)
    throws JDOModelException
    {
        return getJDOClass(className, true);
    }

    public synchronized JDOClass getJDOClass(String className, boolean loadXMLMetadata)
    throws JDOModelException
    {
        final boolean beDebug = LOCATION.beDebug();
        if (isKnownNonPC(className))
        {
            if (beDebug)
            {
                LOCATION.debugT("getJDOClass: " + className + " known to be non-persistence-capable");
            }
            return null;
        }
        JDOClassImpl jdoClass = (JDOClassImpl)jdoClasses.get(className);

        if (beDebug)
        {
            if (jdoClass == null)
            {
                LOCATION.infoT("getJDOClass: " + className + " is not cached");
            }
            else
            {
                LOCATION.infoT("getJDOClass: " + className + " is cached: " + jdoClass);
            }
        }


        // XML is read only when asked for and the class is either not cached or still flagged as
        // needing its XML.
        if ( loadXMLMetadata &&
             (jdoClass == null || jdoClass.isXMLRequired()) )
        {
            if (beDebug)
            {
                LOCATION.infoT("check XML for "+className);
            }

            lookupXMLMetaData(className);
            // Read again, since parsing may have added the class.
            jdoClass = (JDOClassImpl)jdoClasses.get(className);
            if (jdoClass == null)
            {   // mark this class as not persistence-capable so we don't have to check again
                nonPCClasses.add(className);
            }
            else
            {
                // Clears the flag so later lookups of this name return the cached instance without
                // another XML search.
                jdoClass.setXMLRequired(false);
                checkSuperclass(jdoClass);
                // Resolving the class initializes it, so its registration adds the field types.
                javaModel.getTypeForName(className);
            }
        }
        return jdoClass;
    }

    public synchronized JDOClass[] getDeclaredClasses()
    {
        return (JDOClass[])jdoClasses.values().toArray(new JDOClass[jdoClasses.size()]);
    }

    public JDOModel getParent()
    {
        return parent;
    }

    /**
     * Casts parents to JDOModelImpl to reach their children sets, so a non-null parent must be of
     * that class. The model leaves the old parent's children before joining the new one's; passing
     * the same parent again does nothing.
     */
    public void setParent(JDOModel parent)
    {
        if (this.parent == parent)
        {
            return;
        }
        if (this.parent != null)
        {
            ((JDOModelImpl)this.parent).children.remove(this);
        }
        if (parent != null)
        {
            ((JDOModelImpl)parent).children.add(this);
        }
        this.parent = parent;
    }

    public JDOModel[] getChildren()
    {
        return (JDOModel[])children.toArray(new JDOModel[children.size()]);
    }

    public JavaModel getJavaModel()
    {
        return javaModel;
    }

    public void setJavaModel(JavaModel javaModel)
    {
        this.javaModel = javaModel;
    }

    /**
     * A cache miss scans every class and caches the first whose object id class equals the
     * argument; with no match null is returned and nothing is cached, so the next call scans
     * again.
     */
    public synchronized JDOClass getJDOClassForObjectIdClass(Object objectIdClass)
    {
        if (objectIdClass == null)
        {
            return null;
        }
        JDOClass jdoClass = (JDOClass)jdoClassesByObjectIdClasses.get(objectIdClass);
        if (jdoClass == null)
        {
            for (Iterator i = jdoClasses.values().iterator(); i.hasNext(); )
            {
                JDOClass next = (JDOClass)i.next();
                if (objectIdClass.equals(next.getObjectIdClass()))
                {
                    jdoClassesByObjectIdClasses.put(objectIdClass, next);
                    return next;
                }
            }
        }
        return jdoClass;
    }


    /**
     * Primitive names and names starting with java. or javax. are never looked up, and neither are
     * names already in nonPCClasses.
     */
    private boolean isKnownNonPC(String typeName)
    {
        return TypeSupport.isPrimitiveTypeName(typeName) ||
               typeName.startsWith("java.") ||
               typeName.startsWith("javax.") ||
               nonPCClasses.contains(typeName);
    }



    /**
     * Returns quietly when no unread resource exists. SAX, parser configuration and I/O failures
     * are rethrown as JDOModelException with the EXC_XMLError message; the stream is closed on
     * every path, and a failed close is only logged.
     */
    private void lookupXMLMetaData(String className)
    throws JDOModelException
    {
        InputStream stream = getXMLMetaDataInputStream(className);
        if (stream == null)
        {
            return;
        }
        JDOHandler handler = new JDOHandlerImpl(this);
        JDOParser parser = new JDOParser(handler);
        try
        {
            parser.parse(new InputSource(stream));
            // now for all classes check if their persistence capable superclass is already
            // known to the model.
            for(Iterator i = handler.handledJDOClasses().iterator(); i.hasNext(); )
            {
                JDOClassImpl jdoClass = (JDOClassImpl)i.next();
                checkSuperclass(jdoClass);
            }
        }
        catch (SAXException ex)
        {
            throw new JDOModelException(msg.msg("EXC_XMLError"), ex);
        }
        catch (ParserConfigurationException ex)
        {
            throw new JDOModelException(msg.msg("EXC_XMLError"), ex);
        }
        catch (IOException ex)
        {
            throw new JDOModelException(msg.msg("EXC_XMLError"), ex);
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
                LOCATION.traceThrowableT(Severity.ERROR, "IOException during close()", ex);
            }
        }
    }

    /**
     * Tries the class-level file, then package-level files from the innermost package outward: for
     * a.b.C that is a/b/C.jdo, a/b.jdo, a.jdo, then null. Meeting a path already in resourceNames
     * ends the search with null; only the path actually opened is recorded.
     */
    private InputStream getXMLMetaDataInputStream(String className)
    throws JDOModelException
    {
        final boolean beDebug = LOCATION.beDebug();
        // Resources are opened through the JavaModel, so it must have been set with setJavaModel.
        Assertion.affirm(javaModel, msg.msg("ERR_MissingJavaModel"));
        if (beDebug)
        {
            LOCATION.infoT("getXMLMetaDataInputStream: "+className);
        }
        String resourceName = className.replace('.', '/') + ".jdo";
        if (resourceNames.contains(resourceName))
        {   // we already processed this class XML resource
            if (beDebug)
            {
                LOCATION.infoT("class xml "+resourceName+" processed already");
            }
            return null;
        }
        InputStream stream = javaModel.getInputStreamForResource(resourceName);
        while (stream == null)
        {   // there is no class XML metadata file
            int index = resourceName.lastIndexOf('/');
            if (index == -1)
            {   // all applicable XML MetaData files were already tried
                if (beDebug)
                {
                    LOCATION.infoT("no xml for "+className);
                }
                return null;
            }
            else
            {   // try the package.jdo
                resourceName = resourceName.substring(0, index) + ".jdo";
                if (resourceNames.contains(resourceName))
                {   // we already processed this package XML resource
                    if (beDebug)
                    {
                        LOCATION.infoT("package xml "+resourceName+" processed already");
                    }
                    return null;
                }
                stream = javaModel.getInputStreamForResource(resourceName);
            }
        }

        if (beDebug)
        {
            LOCATION.infoT("found xml "+resourceName);
        }

        resourceNames.add(resourceName);
        return stream;
    }

    /**
     * An unqualified name is tried in the subclass's package, via its package prefix, then in the
     * default package; a qualified name is looked up directly. Each lookup goes through
     * getJDOClass with XML, so it may parse more files, and the recursion links the chain up to a
     * class with no declared superclass.
     */
    private void checkSuperclass(JDOClass jdoClass)
    throws JDOModelException
    {
        String superclassName = jdoClass.getPersistenceCapableSuperclassName();
        JDOClass superclass = jdoClass.getPersistenceCapableSuperclass();
        if (superclassName != null )
        {
            int index = superclassName.lastIndexOf('.');
            if (index == -1)
            {   // probably in same package?!
                superclass = getJDOClass(
                      jdoClass.getPackagePrefix() + superclassName);
                if (superclass == null)
                {   // still null, search the class name in the default package
                    superclass = getJDOClass(superclassName);
                }
            }
            else
            {
                superclass = getJDOClass(superclassName);
            }
            if (superclass == null)
            {
                throw new JDOModelException(
                msg.msg("EXC_NonPCSuperclass", superclassName, jdoClass.getName()));
            }
            else
            {
                jdoClass.setPersistenceCapableSuperclass(superclass);
                // check recursively
                checkSuperclass(superclass);
            }
        }
    }


    /**
     * Text before the last dot, or empty without one: a.b.C gives a.b.
     */
    private String getPackageName(String className)
    {
        int index = className.lastIndexOf('.');
        return index == -1 ? "" : className.substring(0, index);
    }
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an error thrown during static
     * initialization.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class jdoModelImplClass;

}
