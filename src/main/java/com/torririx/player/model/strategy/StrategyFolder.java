package com.torririx.player.model.strategy;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class StrategyFolder
{
	/**
	 * Depth-first: subdirectories in name order are tried before this directory's own files.
	 * Returns null if nothing is playable.
	 */
	public static File playDirectory(File file)
	{
		File[] dirContents = file.listFiles(new DirFilter(null));

		if (dirContents != null && dirContents.length != 0)
		{
			Arrays.sort(dirContents, Comparators.s_nextFileCmp);

			for (File child : dirContents)
			{
				File toPlay = playDirectory(child);

				if (toPlay != null)
					return toPlay;
			}
		}

		dirContents = getFiles(file, null, Comparators.s_nextFileCmp);

		return dirContents != null && dirContents.length != 0 ? dirContents[0] : null;
	}

	public static File nextFile(File file, final File currentRoot)
	{
		return next(file, Comparators.s_nextFileCmp, currentRoot);
	}

	public static File prevFile(File file, final File currentRoot)
	{
		return next(file, Comparators.s_prevFileCmp, currentRoot);
	}

	private static File next(File file, Comparator<File> cmp, final File currentRoot)
	{
		final File parent = file.getParentFile();
		if (parent == null)
			return null;

		File[] files = getFiles(parent, file, cmp);
		if (files == null)
			return null;

		// FilesFilter keeps the file in the listing, so a negative index means it is no longer on
		// disk.
		int i = Arrays.binarySearch(files, file, cmp);

		if (i < 0)
			return null;

		if (files.length > ++i)
			return files[i];

		// Backward, a folder's subdirectories come after its own files: the reverse of playDirectory.
		File[] dirs = cmp == Comparators.s_prevFileCmp ? parent.listFiles(new DirFilter(null)) : null;

		if (dirs != null && dirs.length != 0)
		{
			Arrays.sort(dirs, cmp);
			return nextInDir(dirs[0], cmp, currentRoot);
		}

		return nextDir(parent, cmp, currentRoot);
	}

	/**
	 * Descends through the first subdirectory at each level to a leaf, then takes that leaf's
	 * first file. Backward, it stops at the first directory that has files of its own.
	 */
	private static File nextInDir(File nextDir, Comparator<File> cmp, File currentRoot)
	{
		for (;;)
		{
			File[] files = nextDir.listFiles(new DirFilter(null));

			if (files == null)
				return null;

			Arrays.sort(files, cmp);

			if (files.length == 0 || cmp == Comparators.s_prevFileCmp && getFiles(nextDir, null, cmp).length != 0)
				break;

			nextDir = files[0];
		}

		File[] files = getFiles(nextDir, null, cmp);

		if (files.length != 0)
			return files[0];

		// A root with no files ends the walk instead of climbing above it.
		if (currentRoot.equals(nextDir))
			return null;

		return nextDir(nextDir, cmp, currentRoot);
	}

	private static File nextDir(final File cur, final Comparator<File> sorter, final File currentRoot)
	{
		// At the root, wrap around to its first leaf instead of leaving the tree.
		if (currentRoot.equals(cur))
			return nextInDir(cur, sorter, currentRoot);

		final File parent = cur.getParentFile();
		if (parent == null)
			return null;

		File[] dirs = parent.listFiles(new DirFilter(cur));
		if (dirs == null)
			return null;

		Arrays.sort(dirs, sorter);
		int i = Arrays.binarySearch(dirs, cur, sorter);

		if (0 > i)
			return null;

		// After the last sibling come the parent's own files; backward they came before, so only the
		// root's are taken, on wrapping. At the root, it wraps to the first subdirectory.
		if (dirs.length <= ++i)
		{
			File[] files = sorter != Comparators.s_prevFileCmp || currentRoot.equals(parent) ? getFiles(parent, null, sorter) : null;

			if (files != null && files.length != 0)
				return files[0];

			if (!currentRoot.equals(parent))
				return nextDir(parent, sorter, currentRoot);

			// With nothing playable under the root, the walk ends instead of wrapping for ever.
			if (null == playDirectory(parent))
				return null;

			i = 0;
		}

		return nextInDir(dirs[i], sorter, currentRoot);
	}

	private static File[] getFiles(File file, File afterFile, Comparator<File> cmp)
	{
		File[] files = file.listFiles(new FilesFilter(afterFile));

		if (files != null)
			Arrays.sort(files, cmp);

		return files;
	}
}
