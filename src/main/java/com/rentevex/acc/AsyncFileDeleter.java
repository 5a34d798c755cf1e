package com.rentevex.acc;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class AsyncFileDeleter
{
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	public void execute(final String path)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			final boolean success = new File(path).delete();
			if (callback != null) {
				main.post(() -> callback.onDeleted(success));
			}
		}, "AsyncFileDeleter").start();
	}
}
