package com.valnevo.license.base.runtimecheck.subnetcheck;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends UDP packets to all instances currently running.
 */
public class SubnetCheckSender implements Serializable
{
	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Sends the message to all listener instances, at the broadcast address that the system
	 * property below names, by default 255.255.255.255.
	 */
	static void send(final int port, final String licenseModuleId, final String instanceId)
	{
		try
		{
			final InetAddress broadCastAddress = InetAddress.getByName(System.getProperty("com.valnevo.license.broadcast-address", "255.255.255.255"));
			final byte[] buf = (licenseModuleId + "@" + instanceId).getBytes("ISO-8859-1");
			final DatagramPacket outgoing = new DatagramPacket(new byte[0], 0, broadCastAddress, port);
			outgoing.setData(buf);
			outgoing.setLength(buf.length);
			// this may throw an exception on certain network configurations
			final DatagramSocket socket = new DatagramSocket();
			try
			{
				socket.send(outgoing);
			}
			finally
			{
				socket.close();
			}
		}
		catch (final Exception ignoredIfSocketCannotBeBound)
		{
			// sending is best effort, failures are ignored
		}
	}
}
