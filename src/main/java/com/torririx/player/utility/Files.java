/*
 * Converts paths to folder-name lists below a base path and rebuilds directory paths from a prefix
 * of such a list, working only on path strings.
 */
package com.torririx.player.utility;

import java.io.File;

public class Files
{
    public static boolean isParent(File parent, File child)
    {
        // The added separator keeps a sibling such as /music2 from counting as inside /music.
        return child.toString().startsWith(parent.toString() + File.separator);
    }

    public static String[] getParents(String parentPath, File file)
    {
        String parents = file.getParent();
        if(parents == null)
        {
            return null;
        }
        if(!parents.startsWith(parentPath))
        {
            return null;
        }
        return parents.substring(parentPath.length()).split(File.separator);
    }

    public static File buildPath(String[] parents, String basePath, int toIndex)
    {
        // toIndex is inclusive and is clamped to the list length: with parents a and b and toIndex
        // 0, the result is basePath followed by a and a separator.
        toIndex++;
        StringBuilder builder = new StringBuilder(basePath);
        if(toIndex > parents.length)
        {
            toIndex = parents.length;
        }
        for(int i = 0; toIndex != i;i++)
        {
            builder.append(parents[i]).append(File.separator);
        }
        return new File(builder.toString());
    }
}
