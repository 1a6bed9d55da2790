package com.torririx.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.torririx.player.service.PlayerService;

/**
 * Turns media button presses into PlayerService commands; PlayerService.command drops them while
 * the player is not running.
 */
public class RemoteControlClientReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;

		final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		// A press sends a down and an up event: only the down one counts.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
			return;

		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: PlayerService.command(context, "togglepause"); break;
			case KeyEvent.KEYCODE_MEDIA_PLAY: PlayerService.command(context, "play"); break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE: PlayerService.command(context, "pause"); break;
			case KeyEvent.KEYCODE_MEDIA_NEXT: PlayerService.command(context, "next"); break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: PlayerService.command(context, "previous"); break;
			case KeyEvent.KEYCODE_MEDIA_STOP: PlayerService.command(context, "stop"); break;
		}
	}
}
