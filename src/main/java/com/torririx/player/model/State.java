package com.torririx.player.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.torririx.player.model.strategy.StrategyFolder;
import com.torririx.player.model.strategy.StrategyFolderOnly;

import java.io.File;

/**
 * How playback moves on: the mode, its root folder and the queue. set keeps the mode and the root
 * in the "state" preferences, load brings them back.
 */
public class State
{
	public enum eMode { current, subdirs, queue }

	private final SharedPreferences mPrefs;
	private final FileQueue mQueue = new FileQueue();
	private eMode mMode = eMode.current;
	private String mRoot;

	public State(Context context)
	{
		mPrefs = context.getSharedPreferences("state", Context.MODE_PRIVATE);
	}

	public void set(eMode mode, String root)
	{
		mMode = mode;
		mRoot = root;
		mPrefs.edit().putString("mode", mode.name()).putString("root", root).apply();
	}

	/**
	 * A root that set never saved leaves the one that setRoot gave.
	 */
	public void load()
	{
		mMode = eMode.valueOf(mPrefs.getString("mode", mMode.name()));
		mRoot = mPrefs.getString("root", mRoot);
	}

	public eMode getMode()
	{
		return mMode;
	}

	public String getRoot()
	{
		return mRoot;
	}

	public void setRoot(String root)
	{
		mRoot = root;
	}

	public FileQueue getQueue()
	{
		return mQueue;
	}

	/**
	 * The file to play after file, or null when there is none.
	 */
	public File resolveNext(File file)
	{
		switch (mMode)
		{
			case subdirs: return StrategyFolder.nextFile(file, new File(mRoot));
			case queue: return mQueue.step(1);
			default: return StrategyFolderOnly.nextFile(file);
		}
	}

	/**
	 * The file to play before file, or null when there is none.
	 */
	public File resolvePrev(File file)
	{
		switch (mMode)
		{
			case subdirs: return StrategyFolder.prevFile(file, new File(mRoot));
			case queue: return mQueue.step(-1);
			default: return StrategyFolderOnly.prevFile(file);
		}
	}
}
