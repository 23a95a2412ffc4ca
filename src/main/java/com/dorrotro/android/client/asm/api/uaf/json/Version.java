/*
 * UAF version as a major.minor pair of Shorts, compared by value: equals delegates to compareTo,
 * and hashCode uses the "major.minor" string so equal versions hash alike.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.Logger;

/**
 * Represents a UAF version
 */
public class Version implements Comparable<Version>
{
    private static final String logTag = Version.class.getSimpleName();
    @Expose
    public final Short major;

    @Expose
    public final Short minor;

    /**
     * Both parts stay null here, so isValid returns false and compareTo would throw.
     */
    public Version()
    {
        major = null;
        minor = null;
    }

    public Version(final short major, final short minor)
    {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString()
    {
        return major + "." + minor;
    }

    @Override
    public boolean equals(final Object o)
    {
        return (o instanceof Version && (this.compareTo((Version)o) == 0));
    }

    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    @Override
    public int compareTo(final Version version)
    {
        // Orders by major and then by minor, e.g. 1.2 against 1.5 gives -3; a null part throws
        // NullPointerException on unboxing, so check isValid first.
        if( this.major.equals(version.major) )
        {
            return (this.minor - version.minor);
        }
        else
        {
            return (this.major - version.major);
        }
    }

    public boolean isValid() {
        if (major == null || minor == null) {
            Logger.e(logTag, "Major or minor version is incorrect.");
            return false;
        }
        return true;
    }
}
