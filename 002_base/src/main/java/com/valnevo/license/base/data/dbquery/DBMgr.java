package com.valnevo.license.base.data.dbquery;

import com.valnevo.license.base.data.transaction.ITransactionExecutable;
import com.valnevo.license.base.data.transaction.TransactionContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database query execution manager.
 *
 */
public class DBMgr {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private DBMgr() {

    }

    /**
     * Executes database query and release all acquired resources
     * after query has been executed.
     * @param <T> Type of the execution action result.
     * @return Returns action execution result.
     */
    public static <T> T executeQueryAndRelease(final DBQuery<T> query) throws Exception {
        // The query joins the current thread's transaction if there is one; otherwise a new one is
        // opened, committed on success and rolled back on failure. The connection parameter is not
        // used here.
        return TransactionContext.execute(new ITransactionExecutable<T>() {
            @Override
            public T execute(Connection connection) throws Exception {
                try {
                    return query.executeQuery();
                } finally {
                    // Runs in finally, so the statement and result set are closed whether the
                    // query returns or throws, and before the outer call commits.
                    releaseResources(query);
                }
            }
        });
    }
    
    /**
     * Executes database query and release all acquired resources
     * after query has been executed.
     * @param <T> Type of the execution action result.
     */
    public static <T> void executeAndRelease(final DBQuery<T> query) throws Exception {
        TransactionContext.execute(new ITransactionExecutable<T>() {
            @Override
            public T execute(Connection connection) throws Exception {
                try {
                	query.execute();
                	// Any result is discarded; null only satisfies the generic return type.
                	return null;
                } finally {
                    releaseResources(query);
                }
            }
        });
    }
    
    /**
     * Release all resources acquired during query execution.
     * @param <T> Type of execution result.
     */
    private static <T>void releaseResources(DBQuery<T> query) {
        // The result set is closed before the statement that produced it. Either may be null.
        closeResultSet(query.getResultSet());
        closeStatement(query.getStatement());  
    }

    /**
     * Closes result set without exception.
     * If cannot be closed - the exception is swallowed.  
     * @param resultSet The result set to be closed.
     */
    private static void closeResultSet(ResultSet resultSet) {
        if(resultSet != null) {
            try {
                resultSet.close();
            }
            catch (SQLException ignored) {
            }
        }
    }

    /**
     * Closes statement without exception.
     * If cannot be closed - the exception is swallowed.  
     * @param statement The statement to be closed.
     */
    private static void closeStatement(Statement statement) {
        if(statement != null) {
            try {
                statement.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
