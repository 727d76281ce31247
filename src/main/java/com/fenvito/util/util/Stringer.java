package com.fenvito.util.util;

// Creates a single string out of a list of individual strings with each string
// separated by the specified delimiter string.
// Example: new Stringer(", ").append("Mike").append("John").append("Bob") would yield
// "Mike, John, Bob"

// This class makes it so that you do not have to worry about tacking an extra delimiter
// on the end.
public class Stringer
{

    private StringBuilder sb = new StringBuilder();
    private final String delim;
    private final String footer;
    private final String header;
    // added is a count of the number of items appended
    private int added = 0;

    public Stringer(String delim, String header, String footer)
    {
        this.delim = delim;
        this.footer = footer;
        this.header = header;
    }

    /**
     * No header or footer, so toString() gives just the joined items.
     */
    public Stringer(String delim)
    {
        this(delim, "", "");
    }

    // Append an item to the buffer
    public Stringer append(String s)
    {
        // A null item is skipped entirely: no delimiter is added and added is not counted.
        if (s == null)
            return this;

        // Only include delimiter if previously included an item
        if (added++ > 0)
            sb.append(delim);

        if (s == null)
            return this;

        sb.append(s);

        return this;
    }

    // Append an item to the buffer
    public Stringer append(int n)
    {
        // Only include delimiter if previously included an item
        if (added++ > 0)
            sb.append(delim);

        sb.append(n);

        return this;
    }

    // Append an item to the buffer
    public Stringer appendNoDelim(String s)
    {
        if (s == null)
            return this;

        sb.append(s);

        return this;
    }

    // Append an item to the buffer
    public Stringer appendNoDelim(int n)
    {
        sb.append(n);

        return this;
    }

    // Add all of the items in the specified array
    public Stringer append(String[] sa)
    {
        // A null array throws NullPointerException; null elements are skipped.
        for (String s : sa)
            append(s);

        return this;
    }

    @Override
    public String toString()
    {
        // Header and footer wrap the items even when nothing was added.
        return header + sb.toString() + footer;
    }
}
