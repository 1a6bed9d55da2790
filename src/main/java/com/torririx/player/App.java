package com.torririx.player;

import android.app.Application;

import com.torririx.player.model.FileTreeFilter;
import com.torririx.player.model.State;

/**
 * Holds the one State and the one FileTreeFilter of the app; both keep what they persist in this
 * application's context.
 */
public class App extends Application
{
	private static State sState;
	private static FileTreeFilter sFilter;

	@Override
	public void onCreate()
	{
		super.onCreate();
		sFilter = new FileTreeFilter(this);
		sState = new State(this);
	}

	public static State getState()
	{
		return sState;
	}

	public static FileTreeFilter getFilter()
	{
		return sFilter;
	}
}
