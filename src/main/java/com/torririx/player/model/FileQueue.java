package com.torririx.player.model;

import android.content.Context;

import com.torririx.player.App;
import com.torririx.player.events.FileQueueUpdated;
import com.torririx.player.model.strategy.StrategyFolder;
import com.torririx.player.ui.IPlayer;
import com.torririx.player.utility.Files;
import com.torririx.player.utility.IOUtility;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The play queue and the position of the playing file in it, -1 for none. Edits keep the position
 * on the playing file; removing that file moves it to the one before, so next plays the one after.
 * store writes the position, then one path a line, to the file "queue".
 */
public class FileQueue
{
	private static final String FILE_NAME = "queue";

	private final List<File> mFiles = new ArrayList<>();
	private int mPosition = -1;

	public int size()
	{
		return mFiles.size();
	}

	public boolean isEmpty()
	{
		return mFiles.isEmpty();
	}

	public File get(int i)
	{
		return mFiles.get(i);
	}

	public int getPosition()
	{
		return mPosition;
	}

	public void setPosition(int position)
	{
		mPosition = position;
		EventBus.getDefault().post(new FileQueueUpdated());
	}

	public File getCurrent()
	{
		return 0 <= mPosition && mPosition < mFiles.size() ? mFiles.get(mPosition) : null;
	}

	/**
	 * Moves the position by delta and returns the file there, or null, leaving the position, when
	 * that is past either end.
	 */
	File step(int delta)
	{
		final int position = mPosition + delta;

		if (position < 0 || mFiles.size() <= position)
			return null;

		setPosition(position);
		return getCurrent();
	}

	/**
	 * A file adds itself, a folder its playable, included files in the order StrategyFolder walks
	 * them. With andPlay the context, the player's screen, plays the first added one from the queue.
	 */
	public void addEntry(Entry entry, Context context, boolean andPlay)
	{
		final int first = mFiles.size();

		if (!entry.is_dir)
			mFiles.add(entry.file);
		else
		{
			final File start = StrategyFolder.playDirectory(entry.file);

			// The walk wraps at the folder, back to where it started.
			for (File file = start; file != null && (first == mFiles.size() || !start.equals(file)); file = StrategyFolder.nextFile(file, entry.file))
				mFiles.add(file);
		}

		if (andPlay && first < mFiles.size())
		{
			setPosition(first);
			((IPlayer)context).play(getCurrent(), State.eMode.queue, App.getFilter().getTopInclude());
		}
	}

	public void remove(int i)
	{
		mFiles.remove(i);

		if (i <= mPosition)
			mPosition--;
	}

	/**
	 * Removes every queued file below folder.
	 */
	public void removeIn(File folder)
	{
		for (int i = mFiles.size() - 1; 0 <= i; --i)
			if (Files.isParent(folder, mFiles.get(i)))
				remove(i);
	}

	public void move(int from, int to)
	{
		mFiles.add(to, mFiles.remove(from));

		if (mPosition == from)
			mPosition = to;
		else if (from < mPosition && mPosition <= to)
			mPosition--;
		else if (to <= mPosition && mPosition < from)
			mPosition++;
	}

	public void clear()
	{
		mFiles.clear();
		mPosition = -1;
	}

	public void store(Context context)
	{
		final List<String> lines = new ArrayList<>();
		lines.add(Integer.toString(mPosition));

		for (File file : mFiles)
			lines.add(file.toString());

		try
		{
			IOUtility.writeLines(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), lines);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Nothing stored leaves the queue empty.
	 */
	public void load(Context context)
	{
		final List<String> lines;

		try
		{
			lines = IOUtility.readLines(context.openFileInput(FILE_NAME));
		}
		catch (FileNotFoundException e)
		{
			return;
		}

		if (lines == null || lines.isEmpty())
			return;

		mFiles.clear();

		for (String line : lines.subList(1, lines.size()))
			mFiles.add(new File(line));

		mPosition = Integer.parseInt(lines.get(0));
	}
}
