/*
 * Reads commercial and evaluation offers from the commercial_offer and evaluation_offer tables,
 * turning each row into an offer object whose product and support are loaded through DataService,
 * and inserts single offers back. Each database access is an anonymous DBQuery that registers its
 * statement and result set on itself and is handed to DBMgr.executeQueryAndRelease or
 * executeAndRelease. The family-specific lookups fetch every offer first, keep those whose product
 * or support belongs to the family, then reorder them by the offer's own priority. The two support
 * lookups are built on those filtered, reordered lists.
 */
package com.valnevo.license.base.data;

import com.valnevo.license.base.data.dbquery.DBMgr;
import com.valnevo.license.base.data.dbquery.DBQuery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class providing data service methods related to the shopping cart.
 */
public class ShoppingCartDataService {

    /**
     * Returns all ProductFamilies.
     */
    public static ProductFamily[] getProductFamilies() throws Exception {
        // Delegates straight to DataService, so the order of the returned families is whatever
        // loadAllProductFamilies produces.
        return DataService.loadAllProductFamilies();
    }

    /**
     * Returns all CommercialOffers, sorted by the priority of their product family.
     */
    public static CommercialOffer[] getCommercialOffers() throws Exception {
        // The statement and result set are stored on the query object through setStatement and
        // setResultSet rather than held in locals, so the DBQuery instance owns them.
        final DBQuery<CommercialOffer[]> query = new DBQuery<CommercialOffer[]>() {
            public CommercialOffer[] executeQuery() throws Exception {
                final List<CommercialOffer> result = new ArrayList<CommercialOffer>();
                setStatement(DataService.getDBConnection().prepareStatement(
                    "select id, webshop_id, product_id, support_id, priority, ordable from commercial_offer"));
                setResultSet(getPreparedStatement().executeQuery());
                while (getResultSet().next()) {
                    // Each row triggers separate product and support loads in
                    // createCommercialOffer, so the cost grows with the number of offers.
                    result.add(createCommercialOffer(getResultSet()));
                }
                // Sorting happens inside executeQuery, before the array is built, so callers get
                // family-priority order rather than table order.
                ShoppingCartDataService.sortOffersByFamilyPriority(result);

                return result.toArray(new CommercialOffer[result.size()]);
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Relies on every offer having a product or a support; the product's family takes precedence,
     * and the support's family is used only when the product is null.
     */
    private static <T extends AbstractOffer> void sortOffersByFamilyPriority(final List<T> result) {
        Collections.sort(result, new Comparator<AbstractOffer>() {
            public int compare(AbstractOffer o1, AbstractOffer o2) {
                ProductFamily family1 = o1.getProduct() != null
                        ? o1.getProduct().getProductFamily()
                        : o1.getSupport().getProductFamily();

                ProductFamily family2 = o2.getProduct() != null
                        ? o2.getProduct().getProductFamily()
                        : o2.getSupport().getProductFamily();

                // Subtraction gives ascending family priority, e.g. priorities 1 and 3 give -2, so
                // the priority 1 family comes first; Collections.sort is stable, so offers of
                // equal family priority keep their query order.
                return family1.getPriority() - family2.getPriority();
            }
        });
    }

    /**
     * Returns the CommercialOffers of the given product family, sorted by their priority.
     */
    public static CommercialOffer[] getCommercialOffers(ProductFamily productFamily) throws Exception {
        // A null family is rejected before any database access is made.
        if (productFamily == null) {
            throw new Exception("No product family specified");
        }

        // All offers are loaded and filtered in memory; the family-priority order from
        // getCommercialOffers is replaced by the per-offer priority sort below, though the stable
        // sort keeps that earlier order among equal priorities.
        CommercialOffer[] allOffers = getCommercialOffers();
        List<CommercialOffer> familyOffers = filterOffersOnFamily(allOffers, productFamily);

        Collections.sort(familyOffers, new Comparator<CommercialOffer>() {
            public int compare(CommercialOffer o1, CommercialOffer o2) {
                // Ascending offer priority, e.g. priorities 5 and 2 give 3, a positive result, so
                // the priority 2 offer is placed first.
                return o1.getPriority() - o2.getPriority();
            }
        });

        return familyOffers.toArray(new CommercialOffer[familyOffers.size()]);
    }

    /**
     * Returns all EvaluationOffers, sorted by the priority of their product family.
     */
    public static EvaluationOffer[] getEvaluationOffers() throws Exception {
        final DBQuery<EvaluationOffer[]> query = new DBQuery<EvaluationOffer[]>() {
            public EvaluationOffer[] executeQuery() throws Exception {
                final List<EvaluationOffer> result = new ArrayList<EvaluationOffer>();
                setStatement(DataService.getDBConnection().prepareStatement(
                    "select id, product_id, support_id, priority, ordable from evaluation_offer"));
                setResultSet(getPreparedStatement().executeQuery());
                while (getResultSet().next()) {
                    result.add(createEvaluationOffer(getResultSet()));
                }
                // Same family-priority ordering as for commercial offers, applied before
                // conversion to an array.
                sortOffersByFamilyPriority(result);
                return result.toArray(new EvaluationOffer[result.size()]);
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Returns the EvaluationOffers of the given product family, sorted by their priority.
     */
    public static EvaluationOffer[] getEvaluationOffers(ProductFamily productFamily) throws Exception {
        if (productFamily == null) {
            throw new Exception("No product family specified");
        }

        // Mirrors the commercial variant: load everything, filter by family, then sort by each
        // offer's own priority.
        EvaluationOffer[] allOffers = getEvaluationOffers();
        List<EvaluationOffer> familyOffers = filterOffersOnFamily(allOffers, productFamily);

        Collections.sort(familyOffers, new Comparator<EvaluationOffer>() {
            public int compare(EvaluationOffer o1, EvaluationOffer o2) {
                return o1.getPriority() - o2.getPriority();
            }
        });

        return familyOffers.toArray(new EvaluationOffer[familyOffers.size()]);
    }

    /**
     * Returns whether a commercial offer with the given webshop ID exists
     */
    public static boolean containsWebShopId(final String webshopId) throws Exception {
        final DBQuery<Boolean> query = new DBQuery<Boolean>() {
            public Boolean executeQuery() throws Exception {
                PreparedStatement pstmt = DataService.getDBConnection().prepareStatement(
                    "select count(id) from commercial_offer where webshop_id = ?");
                pstmt.setString(1, webshopId);
                setStatement(pstmt);
                setResultSet(pstmt.executeQuery());
                // A count query yields one row even when nothing matches, so a zero count leads to
                // false here through the comparison.
                if (getResultSet().first()) {
                    return getResultSet().getInt(1) > 0;
                } else {
                    return false;
                }
            }
        };

        // Unboxes the Boolean returned by the query into the primitive result.
        return DBMgr.executeQueryAndRelease(query).booleanValue();
    }

    /**
     * Returns the commercial offer with the given webshop ID, or null if there is none.
     *
     * @param webshopId the webshop ID for which the corresponding commmercial offer shall be returned.
     */
    public static CommercialOffer getCommercialOffer(final String webshopId) throws Exception {
        // If several rows share the webshop ID, only the first row returned is turned into an
        // offer; the query sets no ordering, so which one that is is not fixed.
        final DBQuery<CommercialOffer> query = new DBQuery<CommercialOffer>() {

            public CommercialOffer executeQuery() throws Exception {
                PreparedStatement pstmt = DataService.getDBConnection().prepareStatement(
                    "select id, webshop_id, product_id, support_id, priority, ordable from commercial_offer "
                    + "where webshop_id = ?");
                pstmt.setString(1, webshopId);
                setStatement(pstmt);
                setResultSet(pstmt.executeQuery());
                if (getResultSet().first()) {
                    return createCommercialOffer(getResultSet());
                }

                return null;
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Returns the commercial offer for the given product, or null if there is none.
     *
     * @param product the product for which the corresponding commercial offer shall be returned
     */
    public static CommercialOffer getCommercialOffer(final Product product) throws Exception {
        final DBQuery<CommercialOffer> query = new DBQuery<CommercialOffer>() {

            public CommercialOffer executeQuery() throws Exception {
                PreparedStatement pstmt = DataService.getDBConnection().prepareStatement(
                    "select id, webshop_id, product_id, support_id, priority, ordable from commercial_offer "
                    + "where product_id = ?");
                // The product must be non-null, since its ID is read only when the query runs; as
                // with the webshop lookup, only the first matching row is used.
                pstmt.setLong(1, product.getId());
                setStatement(pstmt);
                setResultSet(pstmt.executeQuery());
                if (getResultSet().first()) {
                    return createCommercialOffer(getResultSet());
                }

                return null;
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }


    /**
     * Returns the support which is combined with the given product in an EvaluationOffer,
     * or null if there is none.
     *
     * @param product the product whose support shall be returned
     */
    public static Support getSupportFromEvaluationOfferCombination(Product product) throws Exception {
        // The product needs a non-null family, because getEvaluationOffers throws when given null;
        // the first matching offer in ascending offer priority wins.
        EvaluationOffer[] offers = getEvaluationOffers(product.getProductFamily());
        for (int i = 0; i < offers.length; i++) {
            // Products are matched by ID, not by equals, and offers without a support are skipped.
            if (offers[i].getProduct() != null && offers[i].getProduct().getId() == product.getId()
                && offers[i].getSupport() != null) {
                return offers[i].getSupport();
            }
        }

        return null;
    }

    /**
     * Returns the support which is combined with the given product in a CommercialOffer.
     * Fails if there is no such support or more than one.
     *
     * @param product the product whose support shall be returned
     */
    public static Support getSupportFromCommercialOfferCombination(Product product) throws Exception {
        // Every matching support is collected so that both an absence and an ambiguity can be
        // detected below.
        List<Support> list = new ArrayList<Support>();
        CommercialOffer[] offers = getCommercialOffers(product.getProductFamily());
        for (int i = 0; i < offers.length; i++) {
            if (offers[i].getProduct() != null && offers[i].getProduct().getId() == product.getId()
                && offers[i].getSupport() != null) {
                list.add(offers[i].getSupport());
            }
        }

        // Exactly one match is required, e.g. two offers pairing product 7 with supports 3 and 4
        // give size 2 and an exception; two offers repeating the same support also count as 2.
        if (list.size() != 1) {
            throw new Exception("No support or no unique support associated with the commecial product: "
                + product.getId());
        }

        return list.get(0);
    }

    /**
     * Can be used to store one single commercial offer in the database
     */
    public static void storeCommercialOffer(final CommercialOffer commOffer) throws Exception {
        // A write uses a DBQuery<Void> that overrides execute instead of executeQuery and is run
        // through executeAndRelease.
        DBQuery<Void> query = new DBQuery<Void>() {

            public void execute() throws Exception {
                setStatement(DataService.getDBConnection().prepareStatement(
                    "insert into commercial_offer (id,webshop_id,product_id,support_id,priority,ordable)" +
                    " values (?,?,?,?,?,?)"));
                // The ID comes from the caller; no key is generated here, so a duplicate ID goes
                // straight to the insert.
                getPreparedStatement().setLong(1, commOffer.getId());
                getPreparedStatement().setString(2, commOffer.getWebshopId());
                if (commOffer.getProduct() != null) {
                    getPreparedStatement().setLong(3, commOffer.getProduct().getId());
                } else {
                    // A missing product is written as a SQL NULL of type BIGINT, which
                    // createCommercialOffer later reads back as a null product.
                    getPreparedStatement().setNull(3, Types.BIGINT);
                }
                if (commOffer.getSupport() != null) {
                    getPreparedStatement().setLong(4, commOffer.getSupport().getId());
                } else {
                    getPreparedStatement().setNull(4, Types.BIGINT);
                }
                getPreparedStatement().setInt(5, commOffer.getPriority());
                // Ordable is stored as the string "1" or "0" and read back in
                // createCommercialOffer through getBoolean.
                getPreparedStatement().setString(6, commOffer.isOrdable() ? "1" : "0");
                getPreparedStatement().execute();
            }
        };
        DBMgr.executeAndRelease(query);
    }

    /**
     * Can be used to store one single evaluation offer in the database
     */
    public static void storeEvaluationOffer(final EvaluationOffer evalOffer) throws Exception {
        DBQuery<Void> query = new DBQuery<Void>() {

            public void execute() throws Exception {
                // Same pattern as the commercial insert, but without webshop_id, so every
                // following parameter index moves down by one.
                setStatement(DataService.getDBConnection().prepareStatement(
                    "insert into evaluation_offer (id,product_id,support_id,priority,ordable)" +
                    " values (?,?,?,?,?)"));
                getPreparedStatement().setLong(1, evalOffer.getId());
                if (evalOffer.getProduct() != null) {
                    getPreparedStatement().setLong(2, evalOffer.getProduct().getId());
                } else {
                    getPreparedStatement().setNull(2, Types.BIGINT);
                }
                if (evalOffer.getSupport() != null) {
                    getPreparedStatement().setLong(3, evalOffer.getSupport().getId());
                } else {
                    getPreparedStatement().setNull(3, Types.BIGINT);
                }
                getPreparedStatement().setInt(4, evalOffer.getPriority());
                getPreparedStatement().setString(5, evalOffer.isOrdable() ? "1" : "0");
                getPreparedStatement().execute();
            }
        };
        DBMgr.executeAndRelease(query);
    }

    /**
     * Compares family IDs rather than family objects; an offer is kept if either its support or
     * its product belongs to the family, so one with a support in the family but a product
     * elsewhere is still included.
     */
    private static <T extends AbstractOffer> List<T> filterOffersOnFamily(T[] allOffers,
        ProductFamily productFamily) {
        List<T> filteredOffers = new ArrayList<T>();
        for (int i = 0; i < allOffers.length; i++) {
            if ((allOffers[i].getSupport() != null
                && (allOffers[i].getSupport().getProductFamily().getId() == productFamily.getId()))
                || ((allOffers[i].getProduct() != null)
                && (allOffers[i].getProduct().getProductFamily().getId() == productFamily.getId()))) {
                filteredOffers.add(allOffers[i]);
            }
        }
        return filteredOffers;
    }

    /**
     * getBigDecimal is used only to detect SQL NULL, because getLong returns 0 for NULL; the value
     * itself is then read with getLong and loaded through DataService.
     */
    private static CommercialOffer createCommercialOffer(ResultSet resultSet) throws Exception {
        return new CommercialOffer(
            resultSet.getLong("id"), resultSet.getString("webshop_id"),
            resultSet.getBigDecimal("product_id") != null ?
                DataService.loadProduct(resultSet.getLong("product_id")) : null,
            resultSet.getBigDecimal("support_id") != null ?
                DataService.loadSupport(resultSet.getLong("support_id")) : null,
            resultSet.getInt("priority"), resultSet.getBoolean("ordable"));
    }

    /**
     * Same NULL handling as createCommercialOffer, but evaluation rows carry no webshop ID.
     */
    private static EvaluationOffer createEvaluationOffer(ResultSet resultSet) throws Exception {
        return new EvaluationOffer(
            resultSet.getLong("id"),
            resultSet.getBigDecimal("product_id") != null ?
                DataService.loadProduct(resultSet.getLong("product_id")) : null,
            resultSet.getBigDecimal("support_id") != null ?
                DataService.loadSupport(resultSet.getLong("support_id")) : null,
            resultSet.getInt("priority"), resultSet.getBoolean("ordable"));
    }
}
