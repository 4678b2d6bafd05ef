/*
 * Pairs a book's name with its index into the root array of the content plist.
 */
package com.syranex.iczytam;

public class BookPair
{
    public String name;
    public int plistPosition;

    public BookPair(String bookName, int position)
    {
        this.name = bookName;
        this.plistPosition = position;
    }
}
