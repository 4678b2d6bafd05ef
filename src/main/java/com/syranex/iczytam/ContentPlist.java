/*
 * Keeps one shared holder for the root array of the content plist. The first getInstance call
 * decides where that array comes from: it is either parsed from the app's files directory or
 * passed in directly. Every later call returns that same holder and ignores its argument. cleanup
 * drops the holder, so the next getInstance builds a new one.
 */
package com.syranex.iczytam;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

public class ContentPlist
{
    private static ContentPlist me = null;

    private NSArray root = null;

    private ContentPlist(Context c)
    {
        try
        {
            // If parsing fails, or the root is not an array, the exception is only printed and
            // root stays null.
            this.root = (NSArray) PropertyListParser.parse(c.getFilesDir().getPath() + "/content/content.plist");
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    private ContentPlist(NSArray nRoot)
    {
        this.root = nRoot;
    }

    public static ContentPlist getInstance(NSArray nRoot)
    {
        if (ContentPlist.me == null)
            ContentPlist.me = new ContentPlist(nRoot);
        return ContentPlist.me;
    }

    public static ContentPlist getInstance(Context c)
    {
        if (ContentPlist.me == null)
            ContentPlist.me = new ContentPlist(c);
        return ContentPlist.me;
    }

    public synchronized NSArray getRoot()
    {
        return this.root;
    }

    public static void cleanup()
    {
        me.root = null;
        me = null;
    }
}
