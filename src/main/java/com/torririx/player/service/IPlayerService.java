/*
 * Declares the playback controls a client calls on the player, and the listener through which it
 * hears of play, pause, stop and completed seeks.
 */
package com.torririx.player.service;

import java.io.File;

public interface IPlayerService
{
	void setListener(IPlayerListener handler);
	void play(File file);
	void prevFile();
	void nextFile();
	void togglePlay();
	File getCurrent();
	int getPosition();
	int getDuration();
	void seekTo(int progress);
	void playerStop();
	boolean isPaused();

	interface IPlayerListener
	{
		void onPausedChanged(boolean paused);
		void onPlayerPlay(File file);
		void onPlayerStop();
		void onSeekComplete();
	}
}
