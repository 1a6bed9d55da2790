/*
 * Reads a byte stream as a list of text lines or as one newline-joined string, and writes a list
 * of strings one per line, closing the passed stream when done. Reading uses the platform default
 * charset, and read failures come back as null instead of as exceptions.
 */
package com.torririx.player.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class IOUtility
{

    /**
     * Returns null, after printing the stack trace, if reading or closing fails; an empty stream
     * gives an empty list.
     */
    public static ArrayList<String> readLines(InputStream is)
    {
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            try
            {
                ArrayList<String> arr = new ArrayList<String>();

                String str;

                while((str = br.readLine()) != null)
                {
                    arr.add(str);
                }

                return arr;
            } finally
            {
                br.close();
            }
        } catch(IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static String readAll(InputStream is)
    {
        try
        {

            StringBuilder text = new StringBuilder();

            InputStreamReader inputStream = new InputStreamReader(is);
            try
            {
                {
                    BufferedReader br = new BufferedReader(inputStream);

                    try
                    {
                        String str;

                        while((str = br.readLine()) != null)
                        {
                            // Every line, the last one included, gains a trailing newline, so
                            // "a\r\nb" becomes "a\nb\n" and an empty stream gives an empty string.
                            text.append(str).append('\n');
                        }

                        return text.toString();
                    } finally
                    {
                        br.close();
                    }
                }
            } finally
            {
                inputStream.close();
            }
        } catch(IOException e)
        {
            // read errors are reported as a null result
        }

        return null;
    }

    public static void writeLines(OutputStream os, List<String> strings)
    {
        PrintWriter pw = new PrintWriter(os);

        try
        {
            for(String string: strings)
            {
                // println ends each line with the platform line separator, and PrintWriter does
                // not throw on write errors, so a failed write goes unreported.
                pw.println(string);
            }
        } finally
        {
            pw.close();
        }
    }
}
