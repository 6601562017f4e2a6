/*
 * Callback that InstanceCheckThread calls when an instance check fails.
 */
package com.valnevo.license.base.runtimecheck;

public interface IInstanceCheckListener {
    void violationDetected(RuntimeCheckException exception);
}
