/*
 * Returned from a service's onBind, so clients in the same process can cast the IBinder and call
 * the service's methods directly, without IPC.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.os.Binder;

//Binder for callers in this process: it hands back the bound service itself
public class LocalBinder<S> extends Binder
{
	private final S service;

	public LocalBinder(S service)
	{
		this.service = service;
	}

	public S getService()
	{
		return service;
	}
}
