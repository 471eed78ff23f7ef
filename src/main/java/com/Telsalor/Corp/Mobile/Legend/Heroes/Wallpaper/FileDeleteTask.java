/*
 * Runs File.delete over the given paths on an AsyncTask worker and passes one combined result to
 * the callback on the main thread.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.os.AsyncTask;

import java.io.File;

//Deletes files off the main thread and reports the result on it
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface ResultCallback
	{
		void onResult(boolean success);
	}

	private final ResultCallback callback;

	public FileDeleteTask(ResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// True only when every path was deleted
		boolean success = true;

		for(String path : paths)
		{
			// &= does not short-circuit, so every path is still tried after a failure. With three
			// paths where the second fails, the third is still deleted and the result is false.
			success &= new File(path).delete();
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
}
