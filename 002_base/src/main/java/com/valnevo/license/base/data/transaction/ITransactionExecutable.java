package com.valnevo.license.base.data.transaction;

import java.sql.Connection;

/**
 * An action to be executed within an transaction context.
 *
 */
public interface ITransactionExecutable<T> {
    /**
     * Executes transactionExecutable.
     * @param connection Connection to be used during transactionExecutable execution. 
     * @return Returns result of the transactionExecutable execution.
     */
    T execute(Connection connection) throws Exception;
}
