package com.valnevo.license.base.runtimecheck.subnetcheck;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Checks for other running instances of the same licensed module within the
 * same subnet.
 */
public class SubnetCheck implements Serializable
{
	/** Serial version UID. */
	private static final long serialVersionUID = 1;
	
	/** Setup the random number generator. */
	private static final Random RANDOM = new Random();

	/** UDP port for single instance per machine check. */
	private static final int SINGLE_INSTANCE_PORT = Integer.parseInt("6542");

	/** UDP port for multiple instances per machine check. */
	private static final int MULTIPLE_INSTANCES_PORT = Integer.parseInt("6543");

	/** Extended license number and module id. */
	private final String fLicenseModuleId;

	/** Internal instance id that uniquely identifies this instance. */
	private final String fInstanceId;

	/** If true, only a single instance per machine is allowed. */
	private final boolean fSingletonCheck;

	/** Listener observer to be notified if another instance is discovered. */
	private final SubnetCheckListenerObserver fSubnetCheckListenerObserver;

	/** Multicast UDP datagram socket that listens for announcements. */
	private final InstanceListener fSubnetCheckListener;

	/**
	 * Creates a subnet check instance.
	 * 
	 * @param extendedLicenseNumber
	 *            the extended license number
	 * @param moduleType
	 *            the module type
	 * @param singletonCheck
	 *            if true, only a single instance per machine is allowed
	 */
	private SubnetCheck(final String extendedLicenseNumber, final String moduleType, final boolean singletonCheck)
	{
		fLicenseModuleId = createLicenseModuleId(extendedLicenseNumber, moduleType);
		fInstanceId = createInstanceId(singletonCheck);
		fSingletonCheck = singletonCheck;
		fSubnetCheckListenerObserver = new SubnetCheckListenerObserver();
		fSubnetCheckListener = new InstanceListener(getBroadcastPort(), fLicenseModuleId, fInstanceId, fSubnetCheckListenerObserver);
		fSubnetCheckListener.start();
		// whenever a new instance is created, it will broadcast its message
		broadcastMessage();
	}

	/**
	 * Creates a new subnet check instance.
	 * 
	 * @param extendedLicenseNumber
	 *            the extended license number
	 * @param moduleType
	 *            the module type
	 * @param singletonCheck
	 *            if true, only a single instance per machine is allowed
	 */
	public static SubnetCheck createInstance(final String extendedLicenseNumber, final String moduleType, final boolean singletonCheck)
	{
		final SubnetCheck subnetCheck = new SubnetCheck(extendedLicenseNumber, moduleType, singletonCheck);
		// whenever a new instance is created, it will broadcast its message
		subnetCheck.broadcastMessage();
		return subnetCheck;
	}

	/**
	 * Broadcasts the message to all instances currently running. Every instance
	 * consisting of the extended license number and the instance ID separated
	 * by a delimiter will be broadcasted on this instance's dedicated port.
	 */
	public void broadcastMessage()
	{
		SubnetCheckSender.send(getBroadcastPort(), fLicenseModuleId, fInstanceId);
	}

	/**
	 * Returns whether this instance must be stopped or not.
	 * 
	 * @return true if it must be stopped
	 */
	public boolean instanceMustBeStopped()
	{
		return fSubnetCheckListenerObserver.isStopped();
	}

	/**
	 * Returns the current license defined by the subnet check and the internal
	 * instance id of an already running instance. In case that no such instance
	 * is found, the reported internal instance id is null.
	 * 
	 * @return current license description
	 */
	public String getCurrentLicenseDescription()
	{
		return fLicenseModuleId + " (" + fSubnetCheckListener.getCollapsingInstanceId() + ")";
	}

	/**
	 * Returns the broadcast port.
	 * 
	 * @return broadcast port
	 */
	private int getBroadcastPort()
	{
		return isSingletonCheck() ? SINGLE_INSTANCE_PORT : MULTIPLE_INSTANCES_PORT;
	}

	/**
	 * Answers whether this check only allows a single instance per machine.
	 * 
	 * @return true if single instance per machine is allowed
	 */
	private boolean isSingletonCheck()
	{
		return fSingletonCheck;
	}

	/**
	 * Creates the extended license number and module id by concatenating the
	 * license number and the module type.
	 * 
	 * @param extendedLicenseNumber
	 *            the license number
	 * @param moduleType
	 *            the module type
	 * @return license number and module id
	 */
	private String createLicenseModuleId(final String extendedLicenseNumber, final String moduleType)
	{
		return extendedLicenseNumber + moduleType;
	}

	/**
	 * Creates the internal instance id of this instance that uniquely
	 * identifies it. The internal instance id consists of either a
	 * pseudo-random number or the combination of user name plus machine name.
	 * The latter one is only used for multiple instances per machine check.
	 * 
	 * @param singletonCheck
	 *            if true, only single instance per machine is allowed
	 * @return the internal instance id
	 */
	private static String createInstanceId(final boolean singletonCheck)
	{
		if (singletonCheck)
		{
			return String.valueOf(RANDOM.nextLong());
		}

		final String userName = System.getProperty("user.name");
		String hostId = "<unknown>";

		try
		{
			final InetAddress address = InetAddress.getLocalHost();
			hostId = address.getHostName();
		}
		catch (final UnknownHostException ignored)
		{
			// ignore, then hostId remains the default value
		}

		return userName + "_" + hostId;
	}
}
