/*
 * Declares the data access operations on CAL instances, classes and associations. Most come in
 * pairs: a direct call and a Transaction variant that takes an xid string and returns a
 * TransactionResponse instead of data. Lower-level methods format and send DaoRequest objects
 * alone or in lists. The rest drive a transaction's life (start, query, wait, then abort, commit,
 * save or end) and hand out the formatter, parser and transport.
 */
package com.obroren.da;

import java.util.Collection;
import java.util.List;

/**
 * Data access object: the CAL operations on instances, classes and associations, alone or in a
 * transaction.
 */
public interface DAO {

    DTO getObject(DTO dto) throws DaoException;

    /**
     * Unlike getObject, the result is a TransactionResponse for transaction xid, not the DTO.
     */
    TransactionResponse getObjectTransaction(String xid, DTO dto) throws DaoException;

    void setObject(DTO dto) throws DaoException;

    List getEnumerateSelectedInstance(DTO dto) throws DaoException;

    TransactionResponse setObjectTransaction(String xid, DTO dto) throws DaoException;

    void createObject(DTO dto) throws DaoException;

    TransactionResponse createObjectTransaction(String xid, DTO dto) throws DaoException;

    /**
     * Differs from createObject only in returning a DTO instead of void.
     */
    DTO createObject2(DTO dto) throws DaoException;

    void deleteObject(DTO dto) throws DaoException;

    TransactionResponse deleteObjectTransaction(String xid, DTO dto) throws DaoException;

    /**
     * Sends dto and the dtos list for the association named nameOfAssociation; the result is a
     * Collection.
     */
    Collection createAssociatedInstances(DTO dto, String nameOfAssociation, List dtos) throws DaoException;

    TransactionResponse createAssociatedInstancesTransaction(String xid, DTO dto, String nameOfAssociation,
            List dtos) throws DaoException;

    void deleteAssociatedInstances(DTO dto, String nameOfAssociation, List dtos) throws DaoException;

    TransactionResponse deleteAssociatedInstancesTransaction(String xid, DTO dto, String nameOfAssociation,
            List dtos) throws DaoException;

    /**
     * Takes a class name rather than a DTO, matching OpCode.isClassOpcode, where
     * DaoRequest.getOpClass reads args[0] as the class name.
     */
    Collection getAllInstances(String clas) throws DaoException;

    TransactionResponse getAllInstancesTransaction(String xid, String clas) throws DaoException;

    Collection getAllInstanceKeys(String clas) throws DaoException;

    TransactionResponse getAllInstanceKeysTransaction(String xid, String clas) throws DaoException;

    Collection getAllAssociatedInstances(DTO dto, String association) throws DaoException;

    TransactionResponse getAllAssociatedInstancesTransaction(String xid, DTO dto, String association)
            throws DaoException;

    Collection getAllAssociatedInstanceKeys(DTO dto, String association) throws DaoException;

    TransactionResponse getAllAssociatedInstanceKeysTransaction(String xid, DTO dto, String association)
            throws DaoException;

    /**
     * With includeRequestTag false, DataFormatter writes only the Operation element and does not
     * use the xid. DataException is a DaoException subtype, so callers catching DaoException also
     * catch it.
     */
    String formatRequest(boolean includeRequestTag, String xid, DaoRequest request) throws DataException;

    TransactionResponse sendTransactionRequest(String xid, DaoRequest request) throws DaoException;

    /**
     * requests is a raw List, expected to hold DaoRequest objects, as sendTransactionRequest takes
     * one.
     */
    TransactionResponse sendTransactionRequests(String xid, List requests) throws DaoException;

    List sendRequest(DaoRequest request) throws DaoException;

    List sendRequests(List requests) throws DaoException;

    /**
     * This overload also takes a TransactionInProgressHandlerI; the four-argument startTransaction
     * takes one too.
     */
    void doTransaction(TransactionType type, List requests, TransactionAction action,
            TransactionInProgressHandlerI handler) throws DaoException;

    void doTransaction(TransactionType type, List requests, TransactionAction action) throws DaoException;

    /**
     * Returns a String, the same type as the xid parameter of every Transaction method.
     */
    String startTransaction(TransactionType type) throws DaoException;

    String startTransaction(TransactionType type, TransactionInProgressHandlerI handler) throws DaoException;

    /**
     * Both this method and queryTransaction name a result by xid together with seqNum.
     */
    List getTransactionResponseData(String xid, int seqNum) throws DaoException;

    TransactionResponse queryTransaction(String xid, int seqNum) throws DaoException;

    void waitForTransaction(TransactionType type, String xid, int seqNum) throws DaoException;

    /**
     * Same as the three-argument form, plus a TransactionAction, which endTransaction also takes.
     */
    void waitForTransaction(TransactionType type, String xid, int seqNum, TransactionAction action)
            throws DaoException;

    void abortTransaction(TransactionType type, String xid) throws DaoException;

    void commitTransaction(TransactionType type, String xid) throws DaoException;

    void saveTransaction(TransactionType type, String xid) throws DaoException;

    void endTransaction(TransactionType type, String xid, TransactionAction action) throws DaoException;

    DataFormatter getFormatter(String clas) throws DataException;

    Parser getParser(String clas) throws DataException;

    /**
     * The only member here that declares no checked exception.
     */
    ObrorenTransport getTransport();
}
