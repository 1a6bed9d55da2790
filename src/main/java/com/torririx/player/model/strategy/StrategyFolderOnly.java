/*
 * Steps to the next or previous playable file within the current file's folder only, wrapping at
 * either end; each call lists and sorts the folder afresh.
 */
package com.torririx.player.model.strategy;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class StrategyFolderOnly
{
	public static File nextFile(File file)
	{
		if (file.getParentFile() == null)
			return null;

		return next(file, Comparators.s_nextFileCmp);
	}

	public static File prevFile(File file)
	{
		if (file.getParentFile() == null)
			return null;

		return next(file, Comparators.s_prevFileCmp);
	}

	private static File next(File file, Comparator<File> cmp)
	{
		final File parent = file.getParentFile();
		if (parent == null)
			return null;

		File[] files = parent.listFiles(new FilesFilter(file));

		if (files == null)
			return null;

		Arrays.sort(files, cmp);
		int index = Arrays.binarySearch(files, file, cmp);

		if (0 > index)
			return null;

		// Wraps past the end: with three files, index 2 becomes 3, so files[0] is returned.
		index = files.length <= ++index ? 0 : index;

		return files[index];
	}
}
