package com.rentevex.acc;

import android.os.Binder;

/**
 * Hands a bound client the service object itself (same process only).
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
