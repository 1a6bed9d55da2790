package com.torririx.player.events;

/**
 * Posted on EventBus when playback moves the queue's position.
 */
public class FileQueueUpdated
{
}
