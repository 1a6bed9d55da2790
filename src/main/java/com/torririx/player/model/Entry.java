package com.torririx.player.model;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * A row of the files page. Sorts folders first, then by name, ignoring case.
 */
public class Entry implements Comparable<Entry>
{
	public final String name;
	public final File file;
	public final boolean is_dir;

	public Entry(String name, File file, boolean is_dir)
	{
		this.name = name;
		this.file = file;
		this.is_dir = is_dir;
	}

	@Override
	public int compareTo(@NonNull Entry other)
	{
		if (is_dir != other.is_dir)
			return is_dir ? -1 : 1;

		return name.compareToIgnoreCase(other.name);
	}
}
