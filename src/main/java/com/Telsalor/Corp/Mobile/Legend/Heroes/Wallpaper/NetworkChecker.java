/*
 * Walks the device's network interfaces instead of asking a connectivity service, so it needs no
 * Context. It reports whether any non-loopback interface is up, not whether the internet can be
 * reached.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkChecker
{
	private NetworkChecker()
	{
	}

	// Online means some network interface other than loopback is up
	public static boolean isOnline()
	{
		try
		{
			// The loop condition also handles the enumeration coming back null.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while(interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();

				// Loopback is always up, so it is excluded; otherwise every device would count as
				// online.
				if(networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}

		catch(SocketException exception)
		{
			//Treat as offline
		}

		return false;
	}
}
