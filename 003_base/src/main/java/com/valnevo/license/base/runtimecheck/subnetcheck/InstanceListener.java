package com.valnevo.license.base.runtimecheck.subnetcheck;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

/**
 * Server that listens to a multicast UDP datagram socket for broadcast
 * announcements of other instances. Notifies its observer if another instance
 * with the same extended license number and same module id is discovered.
 */
public class InstanceListener extends Thread implements Serializable
{
	/** Serial version UID. */
	private static final long serialVersionUID = 1;
	
	/** Dimension. */
	private static final int DIM = 1000;

	/** Socket. */
	private transient DatagramSocket fSocket;

	/** Port. */
	private final int fPort;

	/** Extended license number and module id. */
	private final String fLicenseModuleId;

	/** Listener observer to be notified if another instance is discovered. */
	private final SubnetCheckListenerObserver fListenerObserver;

	/** Internal instance id that uniquely identifies this instance. */
	private final String fInstanceId;

	/** Id of other instance that collapsed with this instance. */
	private String fCollapsingInstanceId;

	/**
	 * Create instance listener.
	 * 
	 * @param port
	 *            the port
	 * @param licenseModuleId
	 *            the extended license number and module id
	 * @param instanceId
	 *            the unique instance id
	 * @param listenerObserver
	 *            the listener observer
	 */
	public InstanceListener(final int port, final String licenseModuleId, final String instanceId, final SubnetCheckListenerObserver listenerObserver)
	{
		fPort = port;
		fLicenseModuleId = licenseModuleId;
		fInstanceId = instanceId;
		fListenerObserver = listenerObserver;
		setDaemon(true);
	}

	/**
	 * Returns the extended license number and module id that is communicated
	 * via broadcasting.
	 * 
	 * @return license number and module id
	 */
	public String getLicenseModuleId()
	{
		return fLicenseModuleId;
	}

	/**
	 * Returns the internal instance id that uniquely identifies this instance.
	 * 
	 * @return internal instance id
	 */
	public String getInstanceId()
	{
		return fInstanceId;
	}

	/**
	 * Returns the port.
	 * 
	 * @return port
	 */
	public int getPort()
	{
		return fPort;
	}

	/**
	 * Returns the listener observer to be notified if another instance is
	 * discovered.
	 * 
	 * @return listener observer
	 */
	public SubnetCheckListenerObserver getListenerObserver()
	{
		return fListenerObserver;
	}

	/**
	 * Returns internal instance id that collapsed with this instance.
	 * 
	 * @return the collapsing instance id
	 */
	public String getCollapsingInstanceId()
	{
		return fCollapsingInstanceId;
	}

	/**
	 * Checks the message that has arrived via multicast UDP datagram socket. If
	 * another instance with the same extended license number and a different
	 * internal instance id is discovered, this instance re-broadcasts its
	 * message and then stops its service.
	 * 
	 * @param message
	 *            the message to be checked
	 */
	private void checkArrivingMessage(final String message)
	{
		final int spaceIndex = message.indexOf("@");

		if (spaceIndex != -1)
		{
			final String arrivedLicenseModuleId = message.substring(0, spaceIndex);
			final String arrivedInstanceId = message.substring(spaceIndex + 1);

			if (getLicenseModuleId().equals(arrivedLicenseModuleId))
			{
				if (!getInstanceId().equals(arrivedInstanceId))
				{
					// another instance with the same extended license number
					// and module id is discovered
					SubnetCheckSender.send(getPort(), getLicenseModuleId(), getInstanceId());
					fCollapsingInstanceId = arrivedInstanceId;
					// instance must be stopped
					getListenerObserver().stopIt();
				}
			}
		}
	}

	/**
	 * Closes the datagram socket.
	 */
	private void closeSocket()
	{
		if (fSocket != null)
		{
			fSocket.close();
			fSocket = null;
		}
	}

	public void run()
	{
		while (!getListenerObserver().isStopped())
		{
			try
			{
				// the multicast UDP datagram socket is created whenever
				// none is open
				if (fSocket == null)
				{
					fSocket = new MulticastSocket(fPort);
				}

				// as long as no packets arrive, this statement is blocking
				final DatagramPacket incoming = new DatagramPacket(new byte[DIM], DIM);
				fSocket.receive(incoming);

				final String arrivingMessage = new String(incoming.getData(), 0, incoming.getLength(), "ISO-8859-1");
				checkArrivingMessage(arrivingMessage);
				Thread.yield();
			}
			catch (final IOException ignoredIfSocketCannotBeBound)
			{
				// maybe another instance is running that already occupies the
				// port
				closeSocket();
			}
		}
	}
}
