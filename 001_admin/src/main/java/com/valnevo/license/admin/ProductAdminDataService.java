/*
 * Static helpers that insert, update and delete evaluation and commercial offers. Inserts assign a
 * fresh id from DataService.createUniqueId and then hand the offer to ShoppingCartDataService for
 * storage. Updates and deletes each wrap one parameterized SQL statement in an anonymous DBQuery
 * that DBMgr.executeAndRelease runs. Each operation logs the offer id, and every method declares
 * throws Exception to its caller.
 */
package com.valnevo.license.admin;

import com.valnevo.license.base.data.CommercialOffer;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.EvaluationOffer;
import com.valnevo.license.base.data.ShoppingCartDataService;
import com.valnevo.license.base.data.dbquery.DBMgr;
import com.valnevo.license.base.data.dbquery.DBQuery;
import com.valnevo.license.base.util.LoggerFactory;

import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Minimal support for adding, updating and deleting offers.
 * 
 */
public class ProductAdminDataService {
    private static final Logger sLogger = LoggerFactory.getLogger(ProductAdminDataService.class);

    public static void addEvaluationOffer(EvaluationOffer offer) throws Exception {
        // Any id the offer already had is overwritten before storing, so the id is assigned before
        // the info log and the store.
        offer.setId(DataService.createUniqueId());
        sLogger.info("Adding new evaluation offer. Id: " + offer.getId());
        ShoppingCartDataService.storeEvaluationOffer(offer);
    }   

    public static void addCommercialOffer(CommercialOffer offer) throws Exception {
        offer.setId(DataService.createUniqueId());
        sLogger.info("Adding new commercial offer. Id: " + offer.getId());
        ShoppingCartDataService.storeCommercialOffer(offer);
    }   

    /**
     * Removes the evaluation_offer row whose id equals the offer id. If no row matches, the table
     * is left unchanged.
     */
    public static void deleteEvaluationOffer(final EvaluationOffer offer) throws Exception {
        sLogger.info("Deleting evaluation offer. Id: " + offer.getId());
        if (offer != null) {
            DBQuery<Void> query = new DBQuery<Void>() {
                // The statement is prepared inside execute, on a connection from DataService, when
                // DBMgr runs the query. setStatement stores it on the query, and
                // getPreparedStatement then returns it.
                public void execute() throws Exception {
                    setStatement(DataService.getDBConnection().prepareStatement("delete from evaluation_offer where id = ?"));
                    getPreparedStatement().setLong(1, offer.getId());
                    getPreparedStatement().execute();
                }
            };
            DBMgr.executeAndRelease(query);
        }
    }

    /**
     * Mirrors deleteEvaluationOffer, but targets the commercial_offer table.
     */
    public static void deleteCommercialOffer(final CommercialOffer offer) throws Exception {
        assert offer != null : "Unspecified offer";
        sLogger.info("Deleting commercial offer. Id: " + offer.getId());        
        if (offer != null) {
            DBQuery<Void> query = new DBQuery<Void>() {
                public void execute() throws Exception {
                    setStatement(DataService.getDBConnection().prepareStatement("delete from commercial_offer where id = ?"));
                    getPreparedStatement().setLong(1, offer.getId());
                    getPreparedStatement().execute();
                }
            };
            DBMgr.executeAndRelease(query);
        }
    }

    /**
     * Every call overwrites all four columns. A missing product or support is written as a BIGINT
     * SQL NULL rather than being left unchanged.
     */
    public static void updateEvaluationOffer(final EvaluationOffer evalOffer) throws Exception {
        sLogger.info("Updating evaluation offer. Id: " + evalOffer.getId());
        DBQuery<Void> query = new DBQuery<Void>() {
            public void execute() throws Exception {
                setStatement(DataService.getDBConnection().prepareStatement("update evaluation_offer set product_id = ?, support_id = ?, priority = ?, ordable = ? where id = ?"));
                if(evalOffer.getProduct() != null){
                    getPreparedStatement().setLong(1, evalOffer.getProduct().getId());
                } else {
                    getPreparedStatement().setNull(1, Types.BIGINT);
                }
                if(evalOffer.getSupport() != null){
                    getPreparedStatement().setLong(2, evalOffer.getSupport().getId());
                } else {
                    getPreparedStatement().setNull(2, Types.BIGINT);
                }
                getPreparedStatement().setInt(3, evalOffer.getPriority());
                // The ordable flag is stored as text. For example, true writes "1" and false
                // writes "0".
                getPreparedStatement().setString(4, evalOffer.isOrdable() ? "1" : "0");
                // The id is bound last because its placeholder belongs to the where clause, which
                // follows the four set columns.
                getPreparedStatement().setLong(5, evalOffer.getId());
                getPreparedStatement().execute();
            }
        };
        DBMgr.executeAndRelease(query);
    }

    /**
     * Same scheme as updateEvaluationOffer, with one extra column, webshop_id, bound as parameter
     * 5. This moves the id to parameter 6.
     */
    public static void updateCommercialOffer(final CommercialOffer commOffer) throws Exception {
        sLogger.info("Updating commercial offer. Id: " + commOffer.getId());
        DBQuery<Void> query = new DBQuery<Void>() {
            public void execute() throws Exception {
                setStatement(DataService.getDBConnection().prepareStatement("update commercial_offer set product_id = ?, support_id = ?, priority = ?, ordable = ?, webshop_id = ? where id = ?"));
                if(commOffer.getProduct() != null){
                    getPreparedStatement().setLong(1, commOffer.getProduct().getId());
                } else {
                    getPreparedStatement().setNull(1, Types.BIGINT);
                }
                if(commOffer.getSupport() != null){
                    getPreparedStatement().setLong(2, commOffer.getSupport().getId());
                } else {
                    getPreparedStatement().setNull(2, Types.BIGINT);
                }
                getPreparedStatement().setInt(3, commOffer.getPriority());
                getPreparedStatement().setString(4, commOffer.isOrdable() ? "1" : "0");
                // The webshop id is bound as text, exactly as the offer returns it.
                getPreparedStatement().setString(5, commOffer.getWebshopId());
                getPreparedStatement().setLong(6, commOffer.getId());
                getPreparedStatement().execute();
            }
        };
        DBMgr.executeAndRelease(query);
    }

}
