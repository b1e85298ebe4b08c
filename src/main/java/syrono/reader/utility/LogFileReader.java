/*
 * Reads the whole of "log.txt" from the app's private files directory into one string.
 */
package syrono.reader.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LogFileReader
{
	public static String readLogFile(Context context)
	{
		String ret = "";
		// try-with-resources closes the stream. A missing file or read error is printed and yields
		// an empty string.
		try (FileInputStream inputStream = context.openFileInput("log.txt"))
		{
			StringBuilder sb = new StringBuilder();

			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String receiveString = "";

			while ((receiveString = bufferedReader.readLine()) != null)
			{
				// readLine strips line endings, so every line, including the last, ends with a
				// single "\n".
				sb.append(receiveString + "\n");
			}

			ret = sb.toString();
		} catch (Exception error)
		{
			error.printStackTrace();
		}

		return ret;
	}
}
