package com.valnevo.license.base.data.transaction;

import com.valnevo.license.base.shared.util.ClassUtilities;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.shared.CheckedExceptionTunnel;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Provide access to database according to the current transaction settings.
 * If exception is thrown from the executed action then the transaction is
 * rolled back and the exception is passed to the caller, wrapped into
 * {@see CheckedExceptionTunnel} if necessary. So the handling the exception
 * is responsibility of the caller.
 * It uses connection pool to cache and reuse new connections.
 * 
 * If a transaction has not been started for the current thread, 
 * a transaction is started with autocommit set to false; nested calls
 * reuse the transaction of the outermost call, which commits and releases
 * the connection.
 * 
 */
public class TransactionContext {

    /**
     * Transaction of the current thread
     */
    private static ThreadLocal<Transaction> sTransaction = new ThreadLocal<Transaction>();
    
    /**
     * If <code>true</code> - then foreign keys are disabled for created
     * connections, otherwise - they are enabled.  
     * <code>false</code> by default
     */
    private static boolean sDisableForeignKeyConstraints = false;
    
    /** Used datasource */
    private static DataSource sDataSource;
    
    /**
     * Constructor.
     * Private to prevent instances creation.
     */
    private TransactionContext() {
        
    }
    
    /**
     * Defines whether foreign keys check should be disabled.
     * @param disableForeignKeyConstraints <code>true</code> if foreign keys check
     * should be disabled or <code>false</code> in other case.
     */
    public static void setDisableForeignKeyConstraints(boolean disableForeignKeyConstraints) {
        // Read on every later connection creation, so it only affects connections obtained after
        // this call.
        sDisableForeignKeyConstraints = disableForeignKeyConstraints;
    }
    
    /**
     * Executes the given transactionExecutable in the current transaction.
     * If no transaction attached to the current context then it creates
     * the transaction to be used within the whole chain of nested calls.
     * @param transactionExecutable The transaction to be executed.
     * Only the call that created the transaction performs commit or rollback
     * and closes the connection.
     * @param <T> Type of execution result.
     * @return Returns result of an transaction execution.
     * @throws RuntimeException is thrown for all exceptions that occur
     * within the callable transaction.
     */
    public static <T>T execute(ITransactionExecutable<T> transactionExecutable) {
        // Only the call that opens the transaction commits, rolls back and closes it; nested calls
        // leave that to the outermost call.
        boolean transactionInitiator = false;
        try {
            Transaction transaction = getTransaction();
            if(transaction == null) {
                transactionInitiator = true;
                transaction = createTransaction();
                // Stored before running the action, so nested execute calls on this thread find
                // and reuse it.
                setTransaction(transaction);
            }

            T result = transactionExecutable.execute(transaction.getConnection());
            if(transactionInitiator) {
                // Commit is inside the try, so a failing commit is also rolled back.
                transaction.commit();
            }
            return result;
        }
        catch (Exception e) {
            Transaction transaction = getTransaction();
            // The transaction is null when createTransaction itself threw, so there is nothing to
            // roll back.
            if(transactionInitiator && (transaction != null)) {
                rollbackQuietly(transaction);
            }
            // The method declares no checked exceptions, so whatever is thrown from here must be
            // unchecked.
            throw CheckedExceptionTunnel.wrapIfNecessary(e);
        }
        finally {
            Transaction transaction = getTransaction();
            if(transactionInitiator && (transaction != null)) { 
                // Clearing the thread-local lets the next call on this thread start a new
                // transaction.
                closeQuietly(transaction.getConnection());
                setTransaction(null);
            }
        }
    }

    /**
     * Roll back transaction. If any SQLException occurs - it is swallowed.
     * @param transaction Transaction to be roll back. Must be non <code>null</code>.  
     */
    private static void rollbackQuietly(Transaction transaction) {
        // Asserts only run when the JVM is started with -ea.
        assert (transaction != null) : "Unspecified transaction";
        try {
            transaction.rollback();
        } catch (SQLException ignored) {
            ;
        }
    }

    /**
     * Close connection. If any SQLException occurs - it is swallowed.
     * @param connection Connection to be closed. Must be non <code>null</code>. 
     */
    private static void closeQuietly(Connection connection) {
        assert (connection != null) : "Unspecified connection";
        try {
            connection.close();
        } catch (SQLException ignored) {
            ;
        }
    }

    /**
     * Returns active connection of the current transaction,
     * or <code>null</code> if invoked outside of a transaction.
     */
    public static Connection getConnection() {
        Transaction transaction = getTransaction();
        if(transaction != null){
            return transaction.getConnection();
        }
        else {
            return null;
        }
    }

    /**
     * Returns current transaction.
     */
    private static Transaction getTransaction() {
        return sTransaction.get();
    }

    /**
     * Sets current transaction.
     */
    private static void setTransaction(Transaction transaction) {
        sTransaction.set(transaction);
    }

    /**
     * Creates new transaction. New Connection is created for each new transaction.
     */
    private static Transaction createTransaction() throws SQLException {
        return new Transaction(createConnection());
    }

    /**
     * Create (if required) datasource and returns a connection from it.
     */
    static synchronized Connection createConnection() throws SQLException {  
    	
    	// The synchronized method makes this lazy creation happen once even when threads race.
    	if (sDataSource == null) {
    		sDataSource = createDataSource();
    	}
    	
    	Connection connection = sDataSource.getConnection();
        
    	if (sDisableForeignKeyConstraints) {
	        Statement statement = connection.createStatement();
	        // This setting applies to this connection's session only.
	        statement.execute("SET FOREIGN_KEY_CHECKS=0");
	        statement.close();
        }
    	
        return connection; 
    }
    
    private static DataSource createDataSource() throws SQLException {
    	// The driver is loaded before the unpooled source is built, so the JDBC URL can be
    	// resolved.
    	loadDriver("com.mysql.jdbc.Driver");
    	DataSource unpooledDataSource = DataSources.unpooledDataSource(BaseConfig.DB_URL, BaseConfig.DB_USER, BaseConfig.DB_PASSWORD);
    	// c3p0 wraps the unpooled source in a pool bounded by the configured sizes.
    	return DataSources.pooledDataSource(unpooledDataSource, createConnectionPoolProperties());
    }
    
    private static Properties createConnectionPoolProperties() {
    	Properties properties = new Properties();
    	// These keys are c3p0 pool settings.
    	properties.setProperty("minPoolSize", String.valueOf(BaseConfig.MIN_POOL_SIZE));
        properties.setProperty("maxPoolSize", String.valueOf(BaseConfig.MAX_POOL_SIZE));
        return properties;
    }
    
    private static void loadDriver(String driverClassName) {
    	ClassUtilities.forName(driverClassName);
    }
    
    /**
     * The container for all information about current transaction.
     * May be considered as simplified wrapper for Connection.
     */
    private static class Transaction {
        /**
         * Connection created for this transaction.
         */
        private final Connection fConnection;

        /**
         * Constructor.
         * @param connection Connection to be used within this transaction;
         * its autocommit is set to false.
         */
        public Transaction(Connection connection) throws SQLException {
            fConnection = connection;
            // Applied to each connection taken for a new transaction, because pooled connections
            // are reused.
            fConnection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            // With autocommit off, nothing is persisted until execute commits.
            fConnection.setAutoCommit(false);
        }

        public void rollback() throws SQLException {
            fConnection.rollback();
        }

        public void commit() throws Exception {
            fConnection.commit();
        }

        public Connection getConnection() {
            return fConnection;
        }
        
    }
}
