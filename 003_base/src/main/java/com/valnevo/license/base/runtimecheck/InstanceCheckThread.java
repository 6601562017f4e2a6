/*
 * Background thread that runs RuntimeCheck.checkInstances for one property again and again,
 * sleeping between runs, until the first violation. On that violation it notifies every registered
 * listener once and then ends.
 */
package com.valnevo.license.base.runtimecheck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstanceCheckThread extends Thread implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RuntimeCheck fRuntimeCheck;
    /**
     * Set only by run on the first violation; it ends the loop, so a stopped thread never resumes
     * checking.
     */
    private boolean fConflictDetected;
    private String fInstanceCheckPropertyName;
    private long fCheckInterval;
    private List fListeners;

    public InstanceCheckThread(RuntimeCheck runtimeCheck, String instanceCheckPropertyName) {
        fInstanceCheckPropertyName = instanceCheckPropertyName;
        fRuntimeCheck = runtimeCheck;
        fConflictDetected = false;
        fCheckInterval = 5000;
        fListeners = new ArrayList();
        // Non-daemon, so while checking continues the JVM does not exit on its own.
        setDaemon(false);
    }

    public synchronized void setCheckInterval(long millis) {
        fCheckInterval = millis;
    }

    public void addInstanceCheckListener(IInstanceCheckListener listener) {
        synchronized (fListeners) {
            fListeners.add(listener);
        }
    }

    public void removeInstanceCheckListener(IInstanceCheckListener listener) {
        synchronized (fListeners) {
            fListeners.remove(listener);
        }
    }

    public void run() {
        while (!fConflictDetected) {
            try {
                fRuntimeCheck.checkInstances(fInstanceCheckPropertyName);
                Thread.sleep(fCheckInterval);
            } catch (RuntimeCheckException e) {
                fConflictDetected = true;
                // Listeners are called while the list lock is held, so add or remove calls from
                // other threads wait until notification finishes.
                synchronized (fListeners) {
                    for (Iterator i = fListeners.iterator(); i.hasNext();) {
                        IInstanceCheckListener listener = (IInstanceCheckListener) i.next();
                        listener.violationDetected(e);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
