/*
 * Accepts playable files whose filter state is not eNone, plus the file given at construction even
 * if filtered out, so a search for the current file still finds it.
 */
package com.torririx.player.model.strategy;

import com.torririx.player.App;
import com.torririx.player.model.FileTreeFilter;
import com.torririx.player.service.PlayerService;

import java.io.File;
import java.io.FileFilter;

public class FilesFilter implements FileFilter
{
	private final File _file;

	public FilesFilter(File file)
	{
		_file = file;
	}

	@Override
	public boolean accept(File pathname)
	{
		return PlayerService.isPlayable(pathname) && FileTreeFilter.eFilter.eNone != App.getFilter().getState(pathname.toString()) || pathname.equals(_file);
	}
}
