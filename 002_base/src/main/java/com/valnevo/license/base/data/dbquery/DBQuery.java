package com.valnevo.license.base.data.dbquery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The database query information.
 *
 */
public abstract class DBQuery<T> {

    /**
     * Results returned by database.
     */
    private ResultSet fResultSet;
    /**
     * Statement to be used to execute query.
     */
    private Statement fStatement;

    /**
     * Returns statement used to execute query.
     */
    public Statement getStatement() {
        return fStatement;
    }

    /**
     * Returns prepared statement used to execute query. 
     */
    public PreparedStatement getPreparedStatement() {
        // A statement that is not a PreparedStatement causes a ClassCastException here; a null
        // statement returns null.
        return (PreparedStatement)fStatement;
    }

    /**
     * Sets statement used to execute query. 
     */
    public void setStatement(Statement statement) {
        fStatement = statement;
    }

    /**
     * Returns result set (results of query execution).
     */
    public ResultSet getResultSet() {
        return fResultSet;
    }

    /**
     * Sets result set.
     */
    public void setResultSet(ResultSet resultSet) {
        fResultSet = resultSet;
    }
    
    /**
     * Execute query
     */
    protected T executeQuery() throws Exception {
        // Subclasses override whichever of executeQuery or execute the caller invokes; the base
        // versions always throw.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Execute query
     */
    protected void execute() throws Exception {
        throw new UnsupportedOperationException();
    }

}
