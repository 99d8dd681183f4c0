package com.Zalreno.songs.PrincessShahrzad;

import android.os.Binder;

/**
 * Binder of a local service: it hands the service itself to the bound client.
 */
public class ServiceBinder<T> extends Binder
{
	private final T	service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
