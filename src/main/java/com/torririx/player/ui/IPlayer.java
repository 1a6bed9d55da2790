/*
 * Contract given to the page controllers for reaching their host: start playing a file under a
 * mode and filter, read the current file and filter, or clear it.
 */
package com.torririx.player.ui;

import com.torririx.player.model.State;
import com.torririx.player.ui.files.FilesPageController;
import com.torririx.player.ui.queue.QueueController;

import java.io.File;

public interface IPlayer {
    void play(File file, State.eMode mode, String filter);
    File getPlayedFile();

    QueueController getQueuePageController();
    FilesPageController getFilesPageController();
    String getFilesFilter();

    void resetFilter();
}
