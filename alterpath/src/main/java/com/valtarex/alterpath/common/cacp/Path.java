/*
 * Represents a dotted node path as a list of unescaped string components. The String constructor
 * splits on dots and unescapes each piece. toString escapes each component and rejoins the pieces
 * with dots, and it is this escaping that keeps a dot inside a name from splitting it. Ordering
 * compares components one by one, with a shorter prefix sorting first, while equality and hashing
 * both follow the component list.
 */
package com.valtarex.alterpath.common.cacp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Path implements Comparable {
    ArrayList components;
    public Path() {
        components = new ArrayList();
    }
    Path(String encodedPath) {
        this();
        // String.split drops trailing empty pieces, so "a.b." yields the same two components as
        // "a.b".
        for (Iterator it = Arrays.asList(encodedPath.split("\\.")).iterator(); it.hasNext(); )
            components.add(CacpSocket.unescape((String)it.next()));
    }
    public Path(List pathComponents) {
        this();
        components.addAll(pathComponents);
    }
    public Path(String[] pathComponents) {
        this(Arrays.asList(pathComponents));
    }
    /**
     * The copy gets its own component list, so appending to it leaves the source path unchanged.
     */
    public Path(Path pathToCopy) {
        this();
        this.append(pathToCopy);
    }

    public void append(Path pathToAppend) {
        components.addAll(pathToAppend.components);
    }
    public void appendComponent(String pathComponent) {
        components.add(pathComponent);
    }
    public void append(String[] pathComponents) {
        components.addAll(Arrays.asList(pathComponents));
    }
    public String[] toArray() {
        return (String[])components.toArray(new String[0]);
    }
    public String get(int index) {
        return (String)components.get(index);
    }
    public int size() {
        return components.size();
    }
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = components.iterator(); it.hasNext(); ) {
            sb.append(CacpSocket.escape((String)it.next()));
            if (it.hasNext())
                sb.append('.');
        }
        return sb.toString();
    }
    public int compareTo(Object other) {
        List thisComponents = components;
        List otherComponents = ((Path)other).components;
        int i;
        for (i=0; i < thisComponents.size() && i < otherComponents.size(); i++) {
            int comparison = ((String)thisComponents.get(i)).compareTo((String)otherComponents.get(i));
            if (0 != comparison)
                return comparison;
        }
        // Example: a.b against a.b.c matches two components and then stops at i=2, past this
        // path's end, so -1 results and the shorter path sorts first.
        if (i < thisComponents.size())
            return 1;
        if (i < otherComponents.size())
            return -1;
        return 0;
    }
    public boolean equals(Object other) {
        if (! (other instanceof Path))
            return false;
        List thisComponents = components;
        List otherComponents = ((Path)other).components;
        if (thisComponents.size() != otherComponents.size())
            return false;
        for (int i=0; i < thisComponents.size(); i++)
            if (! ((String)thisComponents.get(i)).equals(otherComponents.get(i)))
                return false;
        return true;
    }
    public int hashCode() {
        return components.hashCode();
    }
    /**
     * Each entry becomes a fresh Path, so base x with list [y, z.w] gives x.y and x.z.w without
     * altering the base or the list.
     */
    public static Path[] prependPath(Path basePath, Path[] list) {
    	Path[] retval = new Path[list.length];
    	for (int i=0; i<list.length; i++) {
    		retval[i] = new Path(basePath);
    		retval[i].append(list[i]);
    	}
    	return retval;
    }
}
