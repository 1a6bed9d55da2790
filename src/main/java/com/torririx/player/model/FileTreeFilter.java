package com.torririx.player.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.torririx.player.utility.Files;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The include and exclude marks of files and folders, kept in the "filter" preferences as path to
 * included. A mark covers everything below it that has no mark of its own; a path with no mark at
 * or above it is out.
 */
public class FileTreeFilter
{
	public enum eFilter { eNone, eMixed, eAll }

	private final SharedPreferences mPrefs;
	private final Map<String, Boolean> mMarks = new HashMap<>();

	public FileTreeFilter(Context context)
	{
		mPrefs = context.getSharedPreferences("filter", Context.MODE_PRIVATE);

		for (Map.Entry<String, ?> mark : mPrefs.getAll().entrySet())
			mMarks.put(mark.getKey(), (Boolean)mark.getValue());
	}

	/**
	 * eMixed when a mark below the path differs from the one that covers it.
	 */
	public eFilter getState(String path)
	{
		final File file = new File(path);
		boolean included = false;

		for (File f = file; f != null; f = f.getParentFile())
		{
			final Boolean mark = mMarks.get(f.toString());

			if (mark != null)
			{
				included = mark;
				break;
			}
		}

		for (Map.Entry<String, Boolean> mark : mMarks.entrySet())
			if (mark.getValue() != included && Files.isParent(file, new File(mark.getKey())))
				return eFilter.eMixed;

		return included ? eFilter.eAll : eFilter.eNone;
	}

	/**
	 * The new mark replaces the marks below it.
	 */
	public void set(String path, boolean include)
	{
		final File file = new File(path);
		final SharedPreferences.Editor editor = mPrefs.edit();

		for (Iterator<String> it = mMarks.keySet().iterator(); it.hasNext();)
		{
			final String below = it.next();

			if (Files.isParent(file, new File(below)))
			{
				it.remove();
				editor.remove(below);
			}
		}

		mMarks.put(path, include);
		editor.putBoolean(path, include).apply();
	}

	/**
	 * The deepest folder that holds every included path, or File.separator with nothing included.
	 */
	public String getTopInclude()
	{
		File top = null;

		for (Map.Entry<String, Boolean> mark : mMarks.entrySet())
		{
			if (!mark.getValue())
				continue;

			File dir = new File(mark.getKey());

			if (dir.isFile())
				dir = dir.getParentFile();

			if (top == null)
				top = dir;
			else
				while (top != null && !top.equals(dir) && !Files.isParent(top, dir))
					top = top.getParentFile();

			if (top == null)
				break;
		}

		return top == null ? File.separator : top.toString();
	}
}
