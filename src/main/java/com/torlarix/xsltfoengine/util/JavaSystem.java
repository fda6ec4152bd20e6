package com.torlarix.xsltfoengine.util;

import java.util.Hashtable;

import org.apache.xalan.xslt.EnvironmentCheck;

/**
 * Reports on the Java system the engine runs in.
 */
public class JavaSystem
{
    /** The package keys that callers read; each is always present in the table */
    private static final String[] PACKAGE_KEYS = { "version.xalan2_2", "version.xerces2", "version.bsf" };

    /**
     * Returns the versions of the installed XML packages, as Xalan's EnvironmentCheck finds them
     * (e.g. "version.xerces2" to "Xerces-J 2.12.2"). A package it does not find reads "not-present".
     * @return The table of package keys to versions
     */
    public static Hashtable installedPackageVersions()
    {
        Hashtable versions = new EnvironmentCheck().getEnvironmentHash();
        for (int i = 0; i < PACKAGE_KEYS.length; i++)
        {
            if (versions.get(PACKAGE_KEYS[i]) == null)
                versions.put(PACKAGE_KEYS[i], "not-present");
        }
        return versions;
    }
}
