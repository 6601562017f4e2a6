package com.valnevo.license.base.runtimecheck.subnetcheck;

import java.io.Serializable;

/**
 * Observer object that interacts with a {@link InstanceListener} object. This
 * object can be used to check if the {@link InstanceListener} has stopped its
 * service. This means that another instance has been detected and instructed
 * this instance to also stop the service.
 */
public class SubnetCheckListenerObserver implements Serializable
{
	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** If true, this listener is stopped, i.e. it no longer receives data. */
	private boolean fStopped = false;

	/** Default no-argument constructor. */
	public SubnetCheckListenerObserver()
	{
	}

	/**
	 * Returns the state of this listener.
	 * 
	 * @return true if the listener is stopped
	 */
	public synchronized boolean isStopped()
	{
		return fStopped;
	}

	/**
	 * Instructs this listener to stop.
	 */
	public synchronized void stopIt()
	{
		fStopped = true;
	}
}
