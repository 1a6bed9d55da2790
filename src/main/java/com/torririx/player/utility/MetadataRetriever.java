/*
 * Reads the title, artist, album and track-number tags of an audio file with Android's
 * MediaMetadataRetriever. It returns them in one plain holder, with missing tags as empty strings,
 * or returns null when the file can't be read.
 */
package com.torririx.player.utility;

import android.media.MediaMetadataRetriever;

import java.io.File;

public class MetadataRetriever
{
    public static class SongMeta
    {
        public String id;

        public String title;

        public String album;

        public String artist;
    }

    public static SongMeta getTags(File file)
    {
        SongMeta meta = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(file.toString());

            meta = new SongMeta();

            meta.title = handleNulls(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            meta.artist = handleNulls(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            // id holds the track-number tag as the retriever returns it, not a parsed number.
            meta.id = handleNulls(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            meta.album = handleNulls(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));

        } catch(Exception ex)
        {
            // Any failure, such as an unreadable or unsupported file, yields null instead of a
            // partly filled result; the finally block still runs before the method returns.
            return null;
        } finally
        {
            // Frees the native retriever and the file it holds open.
            try
            {
                retriever.release();
            } catch(Exception ex)
            {
                // Nothing is left to free.
            }
        }

        return meta;
    }

    private static String handleNulls(String s)
    {
        return (s == null) ? "" : s;
    }
}
