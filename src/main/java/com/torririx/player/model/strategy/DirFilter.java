/*
 * Accepts subdirectories whose filter state is not eNone, plus the directory given at construction
 * even if filtered out, so callers can binary-search for it.
 */
package com.torririx.player.model.strategy;

import com.torririx.player.App;
import com.torririx.player.model.FileTreeFilter;

import java.io.File;
import java.io.FileFilter;

public class DirFilter implements FileFilter
{
	private final File _dir;

	public DirFilter(final File dir)
	{
		_dir = dir;
	}

	@Override
	public boolean accept(final File pathname)
	{
		return pathname.isDirectory() && FileTreeFilter.eFilter.eNone != App.getFilter().getState(pathname.toString()) || pathname.equals(_dir);
	}
}
