/*
 * Implements the DAO interface by turning DTOs, class names and DaoRequest objects into formatted
 * request strings, sending them through an ObrorenTransport or a fake response file, and parsing
 * the reply back into DTOs or exceptions. Public operations pick an OpCode and go through a
 * do*Operation helper to a format*Request method, which chooses a DataFormatter by class name, and
 * then to sendRequest, which parses the reply into DaoResponse lists through getDaoResponses and
 * getDtosFromResponse. Error replies become DaoException trees through throwException and the
 * getException overloads. Transactional variants carry a transaction id (xid) and return a
 * TransactionResponse, and startTransaction, waitForTransaction and endTransaction create a
 * transaction object, poll its status every three seconds and commit, save or abort it. Static
 * flags shared by every instance turn on a fake response file, skip the wait when ending
 * transactions, and print requests and responses to standard error.
 */
package com.obroren.da;

import com.obroren.common.util.ArrayUtil;
import com.obroren.transport.ClassResponse;
import com.obroren.transport.OperationError;
import com.obroren.transport.OperationResponse;
import com.obroren.transport.Property;
import com.obroren.transport.TransportError;
import com.obroren.transport.TransportResponse;
import com.obroren.wtcommon.access.SessionContext;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Each instance holds a transport, a session context and its own abortOnError flag, while the
 * static fields below are shared by all instances in the JVM, so setting them through the static
 * setters changes the behaviour of every DaoImpl at once.
 */
public class DaoImpl implements DAO {

    /**
     * Used by sendNReceive for every real exchange; the constructor rejects null, so it is set for
     * the whole life of the object.
     */
    protected ObrorenTransport transport;
    /**
     * Passed unchanged to every DataFormatter call; the constructor does not check it for null.
     */
    protected SessionContext sessionContext;

    private static boolean test = false;
    /**
     * When true, endTransaction sends the end request but returns without polling the
     * transaction's status.
     */
    private static boolean testTransaction = false;
    private static String fakeTransactionResponseType;
    /**
     * When set, sendRequest prints to standard error any request whose header opcode token equals
     * this opcode's string value.
     */
    private static OpCode debugOpcode = null;
    /**
     * When true, sendRequest prints to standard error any request whose header carries a txnId
     * token.
     */
    private static boolean debugTransaction = false;
    /**
     * Read only while fakeResponse is true; setFakeResponse always sets the two fields together.
     */
    private static File fakeResponseFile = null;
    /**
     * When true, sendNReceive reads the reply from fakeResponseFile instead of the transport, so
     * every request gets the same reply text.
     */
    private static boolean fakeResponse = false;

    /**
     * Default for the waitForTransaction and endTransaction overloads that take no explicit flag;
     * when true, a failed transaction is aborted before the error is thrown.
     */
    private boolean abortOnError = true;

    /**
     * A null transport is rejected with NullArgumentException at construction, so later code never
     * has to check it.
     */
    public DaoImpl(SessionContext sessionContext, ObrorenTransport transport) {
        super();
        if (transport == null) {
            throw new NullArgumentException();
        }

        this.transport = transport;
        this.sessionContext = sessionContext;
    }

    /**
     * Sends GET_INSTANCE for the DTO's class and properties and returns the single DTO in the
     * reply; getSingleInstanceResponse throws DataException if the reply holds zero DTOs or more
     * than one.
     */
    @Override
    public DTO getObject(DTO dto) throws DaoException {

        WTLogger.getLogger(WTModule.DataAccess).debug("getObject: " + dto);

        return doInstanceOperation(dto, OpCode.GET_INSTANCE);
    }

    /**
     * Formats the same GET_INSTANCE request with the xid, then sendTransactionRequest blocks,
     * polling every three seconds, until the transaction named in the reply leaves the Progress
     * and Queued states.
     */
    @Override
    public TransactionResponse getObjectTransaction(String xid, DTO dto) throws DaoException {

        WTLogger.getLogger(WTModule.DataAccess).debug("getObject: " + dto);

        return doInstanceOperationTransaction(xid, dto, OpCode.GET_INSTANCE);
    }

    /**
     * The returned DTO is discarded, but the call still fails with DataException unless the reply
     * holds exactly one DTO.
     */
    @Override
    public void setObject(DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("setObject: " + dto);

        doInstanceOperation(dto, OpCode.SET_INSTANCE);
    }

    /**
     * Returns every DTO of the first operation response without a count check, including any
     * association DTOs that getDtosFromResponse appends after their owner.
     */
    @Override
    public List getEnumerateSelectedInstance(DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("setObject: " + dto);
        String request = formatInstanceRequest(true, null, dto, OpCode.ENUMERATE_SELECTED_INSTANCE_OPCODE);
        return getSingleClassResponse(request);
    }

    @Override
    public TransactionResponse setObjectTransaction(String xid, DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("setObject: " + dto);

        return doInstanceOperationTransaction(xid, dto, OpCode.SET_INSTANCE);
    }

    /**
     * Same path as createObject2, with the created DTO discarded.
     */
    @Override
    public void createObject(DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("createObject: " + dto);

        doInstanceOperation(dto, OpCode.CREATE_INSTANCE);
    }

    @Override
    public TransactionResponse createObjectTransaction(String xid, DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("createObject: " + dto);

        return doInstanceOperationTransaction(xid, dto, OpCode.CREATE_INSTANCE);
    }

    /**
     * Returns the DTO built from the reply, which startTransaction relies on to read the new
     * transaction's Id property.
     */
    @Override
    public DTO createObject2(DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("createObject: " + dto);

        return doInstanceOperation(dto, OpCode.CREATE_INSTANCE);
    }

    @Override
    public void deleteObject(DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("deleteObject: " + dto);

        doInstanceOperation(dto, OpCode.DELETE_INSTANCE);
    }

    @Override
    public TransactionResponse deleteObjectTransaction(String xid, DTO dto) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("deleteObject: " + dto);

        return doInstanceOperationTransaction(xid, dto, OpCode.DELETE_INSTANCE);
    }

    /**
     * The caller's DTO is changed in place: each new key becomes a cal_new-prefixed property
     * before sending, so those properties stay on the DTO after the call.
     */
    public void renameObject(DTO dto, HashMap newName) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("renameObject: " + dto);
        modifyRenameDto(dto, newName);
        doInstanceOperation(dto, OpCode.RENAME_INSTANCE);
    }

    /**
     * Same DTO change as renameObject; the TransactionResponse from the transactional send is
     * dropped.
     */
    public void renameObjectTransaction(String xid, DTO dto, HashMap newName) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("renameObject: " + dto);
        modifyRenameDto(dto, newName);
        doInstanceOperationTransaction(xid, dto, OpCode.RENAME_INSTANCE);
    }

    /**
     * Copies each entry of the map into the DTO under a cal_new. prefix; for example, {Name=b}
     * adds the property cal_new.Name with value b, and an empty map adds nothing.
     */
    private void modifyRenameDto(DTO dto, HashMap newKeyProps) {
        Set keys = newKeyProps.keySet();

        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Object value = newKeyProps.get(key);
            Property p = new Property("cal_new." + key, value);
            dto.addProperty(p);
        }
    }

    /**
     * Returns the DTOs of the reply with the first one removed, since getAssociationResponse
     * treats that first DTO as the source instance itself.
     */
    @Override
    public Collection createAssociatedInstances(DTO dto, String nameOfAssociation, List dtos) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("createAssociatedInstances for instance: " + dto);

        return doAssociationOperation(dto, OpCode.CREATE_ASSOCIATED_INSTANCES, nameOfAssociation, dtos);
    }

    @Override
    public TransactionResponse createAssociatedInstancesTransaction(String xid, DTO dto, String nameOfAssociation,
            List dtos) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("createAssociatedInstances for instance: " + dto);

        return doAssociationOperationTransaction(xid, dto, OpCode.CREATE_ASSOCIATED_INSTANCES, nameOfAssociation, dtos);
    }

    /**
     * A null list is rejected by formatAssociationRequest for this opcode before anything is sent.
     */
    @Override
    public void deleteAssociatedInstances(DTO dto, String nameOfAssociation, List dtos) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("deleteAssociatedInstances for instance: " + dto);

        doAssociationOperation(dto, OpCode.DELETE_ASSOCIATED_INSTANCES, nameOfAssociation, dtos);
    }

    @Override
    public TransactionResponse deleteAssociatedInstancesTransaction(String xid, DTO dto, String nameOfAssociation,
            List dtos) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("deleteAssociatedInstances for instance: " + dto);

        return doAssociationOperationTransaction(xid, dto, OpCode.DELETE_ASSOCIATED_INSTANCES, nameOfAssociation, dtos);
    }

    /**
     * The class name must appear in DtoClasses.classes, or getFormatter throws
     * DataException("Invalid class: ...").
     */
    @Override
    public Collection getAllInstances(String clas) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllInstances for class: " + clas);

        return doClassOperation(clas, OpCode.ENUMERATE_INSTANCES);
    }

    @Override
    public TransactionResponse getAllInstancesTransaction(String xid, String clas) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllInstancesTransaction for class: " + clas);

        return doClassOperationTransaction(xid, clas, OpCode.ENUMERATE_INSTANCES);
    }

    @Override
    public Collection getAllInstanceKeys(String clas) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllInstanceKeys for class: " + clas);

        return doClassOperation(clas, OpCode.ENUMERATE_INSTANCE_KEYS);
    }

    @Override
    public TransactionResponse getAllInstanceKeysTransaction(String xid, String clas) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllInstanceKeys for class: " + clas);

        return doClassOperationTransaction(xid, clas, OpCode.ENUMERATE_INSTANCE_KEYS);
    }

    /**
     * Enumerating passes a null list; the reply's first DTO is dropped, so only the associated
     * instances are returned.
     */
    @Override
    public Collection getAllAssociatedInstances(DTO dto, String association) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllAssociations for instance: " + dto);

        return doAssociationOperation(dto, OpCode.ENUMERATE_ASSOCIATED_INSTANCES, association);
    }

    @Override
    public TransactionResponse getAllAssociatedInstancesTransaction(String xid, DTO dto, String association)
            throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllAssociations for instance: " + dto);

        return doAssociationOperationTransaction(xid, dto, OpCode.ENUMERATE_ASSOCIATED_INSTANCES, association);
    }

    @Override
    public Collection getAllAssociatedInstanceKeys(DTO dto, String association) throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllAssociatedInstanceKeys for instance: " + dto);

        return doAssociationOperation(dto, OpCode.ENUMERATE_ASSOCIATED_INSTANCE_KEYS, association);
    }

    @Override
    public TransactionResponse getAllAssociatedInstanceKeysTransaction(String xid, DTO dto, String association)
            throws DaoException {
        WTLogger.getLogger(WTModule.DataAccess).debug("getAllAssociatedInstanceKeys for instance: " + dto);

        return doAssociationOperationTransaction(xid, dto, OpCode.ENUMERATE_ASSOCIATED_INSTANCE_KEYS, association);
    }

    /**
     * Overload for read-only association opcodes that need no list of related instances.
     */
    private Collection doAssociationOperation(DTO dto, OpCode opcode, String association) throws DaoException {
        return doAssociationOperation(dto, opcode, association, null);
    }

    private TransactionResponse doAssociationOperationTransaction(String xid, DTO dto, OpCode opcode, String association)
            throws DaoException {
        return doAssociationOperationTransaction(xid, dto, opcode, association, null);
    }

    /**
     * Builds the full tagged request without an xid and returns the reply DTOs minus the leading
     * source instance.
     */
    private Collection doAssociationOperation(DTO dto, OpCode opcode, String association, List dtos)
            throws DaoException {
        String request = formatAssociationRequest(true, null, dto, opcode, association, dtos);

        return getAssociationResponse(dto, association, request);
    }

    /**
     * The reply is read as a transaction response and, because wait is true, this does not return
     * until the transaction finishes.
     */
    private TransactionResponse doAssociationOperationTransaction(String xid, DTO dto, OpCode opcode,
            String associationClass, List dtos) throws DaoException {
        String request;

        request = formatAssociationRequest(true, xid, dto, opcode, associationClass, dtos);

        return sendTransactionRequest(request, true);
    }

    /**
     * The request is built with its request tag and no xid, and the reply must contain exactly one
     * DTO.
     */
    private DTO doInstanceOperation(DTO dto, OpCode opcode) throws DaoException {
        String request;

        request = formatInstanceRequest(true, null, dto, opcode);

        return getSingleInstanceResponse(request);
    }

    private TransactionResponse doInstanceOperationTransaction(String xid, DTO dto, OpCode opcode)
            throws DaoException {
        String request;

        request = formatInstanceRequest(true, xid, dto, opcode);

        return sendTransactionRequest(request, true);
    }

    /**
     * Class requests send an empty property map, so only the class name and opcode reach the
     * formatter.
     */
    private Collection doClassOperation(String clas, OpCode opcode) throws DaoException {
        String request;

        request = formatClassRequest(true, null, clas, opcode);

        return getSingleClassResponse(request);
    }

    private TransactionResponse doClassOperationTransaction(String xid, String clas, OpCode opcode)
            throws DaoException {
        String request;

        request = formatClassRequest(true, xid, clas, opcode);

        return sendTransactionRequest(request, true);
    }

    /**
     * Rejects a null DTO, opcode or DTO class name, then formats the DTO's properties with no
     * association name and no instance list.
     */
    private String formatInstanceRequest(boolean includeRequestTag, String xid, DTO dto, OpCode opcode)
            throws DataException {
        if ((dto == null) || (opcode == null)) {
            throw new NullArgumentException();
        }

        String clas = null;
        String request = null;

        clas = dto.getClassName();
        if (clas == null) {
            throw new NullArgumentException("DTO class: " + dto);
        }

        DataFormatter formatter = getFormatter(clas);

        request = formatter.format(sessionContext, includeRequestTag, xid, opcode.getStringValue(),
                clas, dto.getProperties(), null, null);

        return request;
    }

    /**
     * Calls modifyRenameDto itself, so the caller's DTO gains the cal_new properties as a side
     * effect of only formatting the request.
     */
    private String formatRenameRequest(boolean includeRequestTag, String xid, DTO dto, HashMap newKeyProps) throws DataException {
        if ((dto == null) || (newKeyProps == null)) {
            throw new NullArgumentException();
        }

        String clas = dto.getClassName();
        if (clas == null) {
            throw new NullArgumentException("DTO class: " + dto);
        }

        modifyRenameDto(dto, newKeyProps);
        return formatInstanceRequest(includeRequestTag, xid, dto, OpCode.RENAME_INSTANCE);
    }

    /**
     * Rejects a null class name or opcode before the formatter lookup, which would otherwise fail
     * on the class name.
     */
    private String formatClassRequest(boolean includeRequestTag, String xid, String clas, OpCode opcode)
            throws DataException {
        if ((clas == null) || (opcode == null)) {
            throw new NullArgumentException();
        }

        String request = null;

        DataFormatter formatter = getFormatter(clas);

        request = formatter.format(sessionContext, includeRequestTag, xid, opcode.getStringValue(),
                clas, new HashMap(), null, null);

        return request;
    }

    /**
     * An association name made only of whitespace, such as "  ", is rejected the same as null,
     * because it is trimmed before the length check.
     */
    private String formatAssociationRequest(boolean includeRequestTag, String xid, DTO dto, OpCode opcode,
            String association, List dtos) throws DataException {
        if ((dto == null) || (opcode == null) || (association == null) || (association.trim().length() == 0)) {
            throw new NullArgumentException();
        }

        String clas = null;
        String request = null;

        clas = dto.getClassName();
        if (clas == null) {
            throw new NullArgumentException("DTO class: " + dto);
        }

        // Only the delete opcode requires a list; create and enumerate accept null and pass it on
        // to the formatter.
        if ((opcode == OpCode.DELETE_ASSOCIATED_INSTANCES) && dtos == null) {
            throw new NullArgumentException("Associated instances cannot be null for delete associated instances.");
        }

        DataFormatter formatter = getFormatter(clas);

        request = formatter.format(sessionContext, includeRequestTag, xid, opcode.getStringValue(),
                clas, dto.getProperties(), association, dtos);

        return request;
    }

    /**
     * Used by formatRequests to open a multi-request envelope; the class name only chooses the
     * formatter.
     */
    protected String formatRequestHeader(String xid, String clas, OpCode opcode) throws DataException {
        DataFormatter formatter = getFormatter(clas);

        return formatter.formatRequestHeader(sessionContext, xid, opcode.getStringValue());
    }

    /**
     * Closes the envelope opened by formatRequestHeader; the class must be the same one used for
     * the header so the matching formatter is chosen.
     */
    protected String formatRequestEnd(String clas) throws DataException {
        DataFormatter formatter = getFormatter(clas);

        return formatter.formatRequestEnd();
    }

    /**
     * Unpacks a DaoRequest into its opcode and argument array and formats it as one request.
     */
    @Override
    public String formatRequest(boolean includeRequestTag, String xid, DaoRequest request) throws DataException {
        return formatRequest(includeRequestTag, xid, request.getOpcode(), request.getArgs());
    }

    /**
     * The first argument is a class name for class opcodes and a DTO otherwise; later arguments
     * depend on the opcode's int value, as the switch below checks.
     */
    private String formatRequest(boolean includeRequestTag, String xid, OpCode opcode, Object[] args) throws DataException {
        StringBuffer sbuf = new StringBuffer();
        DTO dto = null;
        String clas = null;

        if (opcode == null) {
            throw new NullArgumentException("opcode");
        }

        // Checked before the multi-opcode case, so even a header-only request must carry at least
        // one argument.
        if (args.length < 1) {
            throw new IllegalArgumentException("formatRequest needs at least 1 argument with opcode : " + ArrayUtil.toString(args));
        }

        // Multi-opcode only produces the request header
        if (opcode == OpCode.MULTI_OPCODE) {
            // A multi-opcode request is only the envelope header, which only makes sense as the
            // outermost tagged request.
            if (!includeRequestTag) {
                throw new IllegalArgumentException("For multi-opcode request, request tag needs to be included");
            }
            // The fixed class name only selects the formatter; none of the arguments are
            // formatted.
            return formatRequestHeader(xid, "Obroren_Account", opcode);
        }

        // The casts below throw ClassCastException if the first argument has the wrong type for
        // the opcode's kind.
        if (opcode.isClassOpcode()) {
            clas = (String) args[0];

            if (clas == null) {
                throw new NullArgumentException("class is null for request: " + opcode);
            }
        } else {
            dto = (DTO) args[0];

            if (dto == null) {
                throw new NullArgumentException("dto is null for request: " + opcode);
            }
        }

        // Int values 0 to 3 are plain instance requests, 4 is rename, 5 and 6 are class requests,
        // 7 is association enumeration and 8 to 10 take an association name and an instance list.
        switch (opcode.getIntValue()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                sbuf.append(formatInstanceRequest(includeRequestTag, xid, dto, opcode));
                break;
            }

            // Rename needs args[1] as a HashMap of new key properties, which are added to the DTO
            // as cal_new properties.
            case 4: {
                if (args.length < 2) {
                    throw new IllegalArgumentException("formatRequest for rename needs at least 2 arguments with opcode: "
                            + ArrayUtil.toString(args));
                }

                if (args[1] == null) {
                    throw new NullArgumentException("Null rename properties receieved.");
                }

                sbuf.append(formatRenameRequest(includeRequestTag, xid, dto, (HashMap)args[1]));
                break;
            }

            case 5:
            case 6: {
                sbuf.append(formatClassRequest(includeRequestTag, xid, clas, opcode));
                break;
            }

            // For example, args {dto, "Assoc"} reaches formatAssociationRequest with association
            // "Assoc" and a null list.
            case 7: {
                if (args.length < 2) {
                    throw new IllegalArgumentException("formatRequest for enumerate associations needs at least 2 arguments with opcode: "
                            + ArrayUtil.toString(args));
                }

                if (args[1] == null) {
                    throw new NullArgumentException("Null class  received for enumerate association.");
                }

                sbuf.append(formatAssociationRequest(includeRequestTag, xid, dto, opcode, (String)args[1], null));
                break;
            }

            // These need three arguments even when the list is null; args[2] is cast to List.
            case 8:
            case 9:
            case 10: {
                if (args.length < 3) {
                    throw new IllegalArgumentException("formatRequest for create/delete associations needs at least 3 arguments with opcode: "
                            + ArrayUtil.toString(args));
                }

                // Only int value 10 also requires a non-null list here; for the other two, a null
                // args[2] is passed on.
                if ((args[1] == null) || ((opcode.getIntValue() == 10) && (args[2] == null))) {
                    throw new NullArgumentException("Null class  or instances received for create/delete associations.");
                }

                sbuf.append(formatAssociationRequest(includeRequestTag, xid, dto, opcode, (String)args[1], (List)args[2]));
                break;
            }

            // Any other int value falls through and the method returns an empty string.
            default:
                break;
        }

        return sbuf.toString();
    }

    /**
     * A single request is formatted on its own with its request tag; several are wrapped in a
     * multi-opcode header and end built with the first request's class.
     */
    public String formatRequests(String xid, List requests) throws DataException {
        StringBuffer sbuf = new StringBuffer();
        Iterator it;
        // The list must not be empty: get(0) on an empty list throws IndexOutOfBoundsException.
        DaoRequest request = (DaoRequest) requests.get(0);
        String clas = request.getOpClass();

        if (clas == null) {
            throw new IllegalArgumentException("Null class in " + request);
        }

        // See if there is only one request
        if (requests.size() == 1) {
            sbuf.append(formatRequest(true, xid, request.getOpcode(), request.getArgs()));
            return sbuf.toString();
        }

        // Multiple requests.
        sbuf.append(formatRequestHeader(xid, clas, OpCode.MULTI_OPCODE));

        // Each request in the list, the first included, is formatted again inside the envelope,
        // with includeRequestTag false so that only the outer header carries the tag.
        it = requests.iterator();

        while (it.hasNext()) {
            request = (DaoRequest) it.next();

            sbuf.append(formatRequest(false, request.getOpClass(), request.getOpcode(), request.getArgs()));
        }

        // For example, three requests give header + body1 + body2 + body3 + end, all in one
        // string.
        sbuf.append(formatRequestEnd(clas));
        return sbuf.toString();

    }

    /**
     * Gets response and parses it.
     */
    private List getAssociationResponse(DTO dto, String associationClass, String request) throws DaoException {
        // The DTO and its class name are checked only to fail early; the request string alone
        // decides what is sent.
        if ((dto == null) || (dto.getClassName() == null) || (request == null)) {
            throw new NullArgumentException();
        }

        List dtos = getSingleClassResponse(request);

        WTLogger.getLogger(WTModule.DataAccess).debug("dtos=\n" + dtos);

        //the first dto should be the class
        dtos.remove(0);

        return dtos;
    }

    /**
     * Takes only the first DaoResponse; the DTOs of any further operation responses in the same
     * reply are ignored.
     */
    private List getSingleClassResponse(String request) throws DaoException {
        List responses;
        DaoResponse response;
        List dtos;

        responses = sendRequest(request);

        // A null list gives an empty result instead of an exception.
        if (responses == null) {
            return new ArrayList();
        }

         response = (DaoResponse) responses.get(0);
         dtos = response.getDtos();

         return dtos;
    }

    /**
     * The DTO count is checked before the cast, so an empty or multi-DTO reply gives
     * DataException, and a non-DTO element gives ClassCastException, which is wrapped in
     * DataException.
     */
    private DTO getSingleInstanceResponse(String request) throws DaoException {
        DTO outDto = null;
        Collection dtos = null;

        dtos = getSingleClassResponse(request);

        try {
            if (dtos.size() != 1) {
                throw new DataException("Expecting only one instance: " + dtos);
            }

            Iterator iterator = dtos.iterator();
            outDto = (DTO) iterator.next();
        } catch (ClassCastException e) {
            throw new DataException(e);
        }

        return outDto;
    }

    /**
     * Returns an empty list for a null response or null operation list; otherwise returns one
     * DaoResponse per operation response, in reply order, each holding that response's opcode and
     * DTOs.
     */
    protected List getDaoResponses(TransportResponse response) throws DaoException {
        List dtos;
        DaoResponse daoResponse;
        ArrayList daoResponses = new ArrayList();

        if ((response == null) || (response.getOperationResponses() == null)) {
            return daoResponses;
        }

        Iterator iterator = response.getOperationResponses().iterator();
        while (iterator.hasNext()) {
            OperationResponse or = (OperationResponse) iterator.next();

            dtos = getDtosFromResponse(or);

            daoResponse = new DaoResponse(or.getOpcode(), dtos);

            daoResponses.add(daoResponse);
        }

        return daoResponses;
    }

    /**
     * Builds DTOs from the OK class responses and their associated responses.
     * A warning on a class response is added to its DTO as a "Warning" property.
     * @param response Operation response
     * @return List of DTOs
     * @throws DaoException
     */
    protected List getDtosFromResponse(OperationResponse response) throws DaoException {
        List dtos = new ArrayList();
        List responses = response.getOkClassResponses();
        Iterator iterator;
        DTO dto;
        List associationResponses;
        DaoException de = null;

        if (responses == null) {
            return dtos;
        }

        iterator = responses.iterator();
        while (iterator.hasNext()) {
            ClassResponse classResponse = (ClassResponse) iterator.next();
            Property warningProp = null;

            // A warning is carried in the DTO as a Warning property
            if (classResponse.hasWarning()) {
                // The warning is rebuilt through getException; only a plain OperationException
                // result becomes a Warning property, so a PropertyException or DaoMultiException
                // warning adds none.
                de = this.getException(classResponse);
                if (de == null) {
                    throw new IllegalStateException("Error expected but not found");
                }
                if (de instanceof OperationException) {
                    warningProp  = new Property("Warning", ((OperationException) de).getOperationErrors());
                }
            }

            Map responsePropMap = classResponse.getProperties();

            if (warningProp != null) {
                // The Warning entry is put into the class response's own property map, which then
                // becomes the DTO's properties.
                responsePropMap.put("Warning", warningProp);
            }

            dto = new DtoImpl(classResponse.getClassName(), responsePropMap);
            dtos.add(dto);

            // Association DTOs are added straight after their owner's DTO, so one class response
            // with two associations gives the list [owner, assoc1, assoc2].
            associationResponses = classResponse.getOKAssociationResponses();
            if ((associationResponses == null) || (associationResponses.size() == 0)) {
                continue;
            }

            Iterator associationIterator = associationResponses.iterator();
            while (associationIterator.hasNext()) {
                ClassResponse associationResponse = (ClassResponse) associationIterator.next();

                DTO dto2 = new DtoImpl(associationResponse.getClassName(), associationResponse.getProperties());

               dtos.add(dto2);
           }
        }

        return dtos;
    }

    /**
     * Only the first parsed element is used, and it must be a TransportResponse; IOException
     * becomes TransportException and SAXException becomes DataException.
     */
    protected TransportResponse parseResponse(Parser parser, String responseString) throws DaoException {
        List responses;
        TransportResponse response;

        try {
            responses = parser.parse(responseString);

            response = (TransportResponse) responses.get(0);

            WTLogger.getLogger(WTModule.DataAccess).debug("response from transport:\n" + response);

            // An error reply never returns from here: throwException always throws, either a
            // DaoException or an IllegalStateException.
            if (response.hasError()) {
                throwException(response);
            }

            return response;
        } catch (IOException e) {
            throw new TransportException(e);
        } catch (SAXException e) {
            throw new DataException(e);
        }
    }

    /**
     * Reads a Reader into a String, and closes it.
     *
     * @param reader the reader to content from
     * @return the content from the reader as a String
     */
    private static String getContent(Reader reader) throws TransportException {
        // Every line, the last one included, is followed by "\n", so the content "a\r\nb" comes
        // back as "a\nb\n" and an empty reader gives an empty string.
        BufferedReader br = new BufferedReader(reader);
        StringBuffer b = new StringBuffer();

        String line = "";
        // The try-with-resources block closes the buffered reader, and with it the wrapped reader,
        // whether reading succeeds or fails.
        try (br) {
            while ( (line = br.readLine()) != null) {
                b.append(line).append("\n");
            }
        } catch (IOException e) {
            throw new TransportException(e);
        }

        return b.toString();
    }

    /**
     * A top-level error wins and is thrown at once; otherwise the errors of every failed operation
     * response are gathered into one exception.
     */
    private void throwException(TransportResponse response) throws DaoException {
        DaoException exception = null;
        DaoException e;
        DaoMultiException me;
        TransportError error;
        List operationResponses;

        error = response.getTopLevelError();
        if (error != null) {
            throw new DataException(error);
        }

        operationResponses = response.getOperationResponses();
        if ((operationResponses == null) || (operationResponses.size() == 0)) {
            throw new IllegalStateException("Error indication found but no errors");
        }

        Iterator it = operationResponses.iterator();

        // The first error is kept as it is; a second wraps both in a DaoMultiException, and later
        // ones are added to that same multi-exception, so errors A, B, C give Multi[A, B, C].
        while (it.hasNext()) {
            OperationResponse or = (OperationResponse) it.next();
            if (or.hasError()) {
                e = getException(or);
                if (exception != null) {
                    me = null;
                    if (!(exception instanceof DaoMultiException)) {
                        me = new DaoMultiException();
                        me.addException(exception);
                    } else {
                        me = (DaoMultiException) exception;
                    }

                    me.addException(e);
                    exception = me;
                } else {
                    exception = e;
                }
            }
        }

        // The response claimed an error, but no operation response reported one.
        if (exception == null) {
            throw new IllegalStateException("Error expected but not found");
        }

        throw exception;
    }

    /**
     * An operation response marked as failed must list error class responses; otherwise an
     * IllegalStateException is thrown.
     */
    private DaoException getException(OperationResponse response) {
        List errorClassResponses;

        errorClassResponses = response.getErrorClassResponses();
        if ((errorClassResponses == null) || (errorClassResponses.size() == 0)) {
            throw new IllegalStateException("Error expected but not found");
        }

        return getException(errorClassResponses);
    }

    /**
     * One error class response gives its exception directly, several give a DaoMultiException, and
     * an empty list gives null.
     */
    private DaoException getException(List errorClassResponses) {
        Iterator iterator;
        DaoException exception;
        List exceptions = new ArrayList();

        iterator = errorClassResponses.iterator();
        while (iterator.hasNext()) {
            ClassResponse classResponse = (ClassResponse) iterator.next();

            exception = getException(classResponse);

            exceptions.add(exception);
        }

        if (exceptions.size() == 1) {
            return (DaoException) exceptions.get(0);
        }

        if (exceptions.size() > 0) {
            return new DaoMultiException(exceptions);
        }

        return null;
    }

    /**
     * Builds the exception for the errors or warnings of a class response.
     * @param classResponse the class response
     * @return the exception, or null if the response carries none
     */
    public DaoException getException(ClassResponse classResponse) {
        OperationException oe;
        OperationError error;
        List exceptions = new ArrayList();
        Property p;

        // Return code -9999 is built as TransactionInProgressException from the Id, owned,
        // abortable and type properties, and -9998 as StaleTransactionException from Id; any other
        // code keeps a plain OperationException.
        if (classResponse.hasOperationError()) {
            oe = new OperationException();
            error = classResponse.getOperationError();
            switch (error.getReturnCode()) {
                case -9999:
                    Map<String, Property> map = classResponse.getProperties();
                    p = map.get("Id");
                    String id = p.getStringValue();
                    p = map.get("owned");
                    boolean owned = p.getBooleanValue();
                    p = map.get("abortable");
                    boolean abortable = p.getBooleanValue();
                    p = map.get("type");
                    String s = p.getStringValue();
                    TransactionType type = TransactionType.getTransactionType(s);

                    oe = new TransactionInProgressException(classResponse.getClassName(), error,  type, id, owned, abortable);

                    break;
                case -9998:
                    map = classResponse.getProperties();
                    p = map.get("Id");
                    id = p.getStringValue();
                    oe = new StaleTransactionException(id);
                    break;
                default:
                    break;
            }
            // This runs for every return code, so the subclass exceptions also carry the operation
            // error and the response properties.
            oe.addOperationError(classResponse.getClassName(), error);
            oe.setProperties(classResponse.getProperties());
            exceptions.add(oe);
        }

        // Property errors are reported separately from an operation error, so a response with both
        // yields two exceptions, combined below into a DaoMultiException.
        if (classResponse.hasPropertyErrors()) {
            Map errorProps;
            Map okProps;
            PropertyException pe = new PropertyException();
            exceptions.add(pe);

            errorProps = classResponse.getPropertyErrors();
            okProps = classResponse.getProperties();
            pe.addPropertyErrors(classResponse.getClassName(), okProps, errorProps);
        }

        // Errors on associations are handled recursively through the list overload and added as
        // one more entry.
        List errorAssociationResponses = classResponse.getErrorAssociationResponses();

        if (errorAssociationResponses != null) {
            exceptions.add(getException(errorAssociationResponses));
        }

        // None found gives null, which getDtosFromResponse and throwException treat as an
        // IllegalStateException.
        if (exceptions.size() == 1) {
            return (DaoException) exceptions.get(0);
        }

        if (exceptions.size() > 0) {
            return new DaoMultiException(exceptions);
        }

        return null;
    }

    /**
     * With a fake response on, the request is ignored and the whole file is returned as the reply;
     * a missing file is reported on standard error and thrown as DataException.
     */
    protected String sendNReceive(String request) throws DaoException {
        String responseString;

        if (fakeResponse) {
            try {
                WTLogger.getLogger(WTModule.DataAccess).debug("File: " + fakeResponseFile);
                responseString = null;
                Reader r = new FileReader(fakeResponseFile);
                responseString = getContent(r);

                if (responseString == null) {
                    throw new DataException("Null response received");
                }
            } catch (FileNotFoundException e) {
                System.err.println("File not found: " + fakeResponseFile);
                throw new DataException(e);
            }
        } else {
            // A null reply from the transport becomes NullDataException, so callers always get a
            // non-null string.
            responseString = transport.sendNReceive(request);

            if (responseString == null) {
                throw new NullDataException("Null response received");
            }
        }

        return responseString;
    }

    /**
     * Blocks until the transaction leaves the Progress and Queued states, using the three-argument
     * overload with wait true.
     */
    @Override
    public TransactionResponse sendTransactionRequest(String xid, DaoRequest request) throws DaoException {
        return sendTransactionRequest(xid, request, true);
    }

    /**
     * Passing wait as false only sends the request and returns the transaction id and sequence
     * number from the reply.
     */
    public TransactionResponse sendTransactionRequest(String xid, DaoRequest request, boolean wait) throws DaoException {
        return sendTransactionRequest(formatRequest(true, xid, request), wait);
    }

    @Override
    public TransactionResponse sendTransactionRequests(String xid, List requests) throws DaoException {
        return sendTransactionRequests(xid, requests, true);
    }

    /**
     * Several requests are sent in one multi-opcode envelope under the same xid.
     */
    public TransactionResponse sendTransactionRequests(String xid, List requests, boolean wait) throws DaoException {
        return sendTransactionRequest(formatRequests(xid, requests), wait);
    }

    /**
     * The first DTO of the first operation response is turned into the TransactionResponse; when
     * waiting, the poll uses type AD_TXN and abortOnError false whatever the instance flag says.
     */
    private TransactionResponse sendTransactionRequest(String request, boolean wait) throws DaoException {
        List responses;
        DaoResponse response;
        DTO dto;
        TransactionResponse tr;

        responses = sendRequest(request);

        response = (DaoResponse) responses.get(0);
        dto = response.getDto();
        tr = TransactionResponseDao.createTransactionResponse(dto);

        if (wait) {
            waitForTransaction(TransactionType.AD_TXN, tr.getId(), tr.getSeqNumber(), null, false);
        }

        return tr;
    }

    /**
     * Wraps one request in a list and requires exactly one operation response back, returning that
     * response's DTOs.
     */
    @Override
    public List sendRequest(DaoRequest request) throws DaoException {
        List list = new ArrayList(1);
        list.add(request);
        List responses = sendRequests(list);
        if (responses.size() != 1) {
            throw new DataException("Expecting one response. Got none or many: " + responses);
        }

        DaoResponse response = (DaoResponse) responses.get(0);
        List dtos = response.getDtos();

        return dtos;
    }

    /**
     * Requests are formatted with a null xid, so they are sent outside any transaction.
     */
    @Override
    public List sendRequests(List requests) throws DaoException {
        return sendRequest(formatRequests(null, requests));
    }

    /**
     * Builds no request itself: it prints when debugging is on, sends the string, parses the reply
     * with the parser at factory index 0 and converts it into DaoResponse objects.
     */
    public List sendRequest(String request) throws DaoException {
        boolean debugPrint = shouldDebugPrint(request);

        if (debugPrint) {
            System.err.println("***** request being sent:\n" + request);
        }

        if (request == null) {
            throw new NullArgumentException();
        }

        ParserFactory parserFactory = ParserFactory.getInstance();
        Parser parser = null;
        try {
            parser = parserFactory.getParser(0);
        } catch (Exception e) {
            throw new DataException(e);
        }

        WTLogger.getLogger(WTModule.DataAccess).debug("request=" + request);

        String response = sendNReceive(request);

        if (response == null) {
            throw new DataException("Null response");
        }

        if (debugPrint) {
            System.err.println("**** response received:\n" + response);
        }

        WTLogger.getLogger(WTModule.DataAccess).debug("response=" + response);

        // An error reply throws here, so getDaoResponses only ever sees successful replies.
        TransportResponse tr = parseResponse(parser, response);

        return getDaoResponses(tr);
    }


    /**
     * Runs a whole transaction: start it, send every request under the new xid without waiting,
     * then poll with the given action so that endTransaction is called when the status reaches
     * Done.
     */
    @Override
    public void doTransaction(TransactionType type, List requests, TransactionAction action, TransactionInProgressHandlerI handler) throws DaoException {
        String xid;
        TransactionResponse response;

        xid = startTransaction(type, handler);

        response = sendTransactionRequests(xid, requests, false);

        // Uses the sequence number of the response to the batch, so the poll tracks that batch
        // rather than the transaction's creation.
        waitForTransaction(type, xid, response.getSeqNumber(), action);
    }

    @Override
    public void doTransaction(TransactionType type, List requests, TransactionAction action) throws DaoException {
        doTransaction(type, requests, action, null);
    }

    @Override
    public String startTransaction(TransactionType type) throws DaoException {
        return startTransaction(type, null);
    }

    /**
     * Creates the transaction object through createObject2 and returns the Id property of the
     * created DTO.
     */
    @Override
    public String startTransaction(TransactionType type, TransactionInProgressHandlerI handler) throws DaoException {
        Transaction transaction = new Transaction(type);
        DTO dto = null;

        try {
            dto = createObject2(TransactionDao.getDTO(transaction));
        } catch (TransactionInProgressException e) {
            if (handler != null) {
                // An abort is only tried when a handler is given, it asks to abort, and the server
                // marked the blocking transaction as abortable; the abort waits only if that
                // transaction is owned.
                if (handler.shouldAbort(e) && e.isAbortable()) {
                    abortTransaction(e.getType(), e.getTransactionId(), e.isOwned());

                    try {
                        // Pauses three seconds before retrying; an interrupt only ends the pause
                        // early.
                        Thread.sleep(3*1000);
                    } catch (InterruptedException e1) {
                        // Do nothing
                    }

                    // The retry goes through the same check, so another in-progress transaction
                    // can cause another abort and another retry.
                    return startTransaction(type, handler);
                }
            }

            throw e;
        }

        // A created DTO without an Id property gives MissingAttributeException.
        Property p = dto.getProperty("Id");
        if (p == null) {
            throw new MissingAttributeException("Id");
        }

        return (String) p.getValue();
    }

    /**
     * Enumerates the Obroren_TxnData associations of the transaction response object and returns
     * the raw DaoResponse list, not only DTOs.
     */
    @Override
    public List getTransactionResponseData(String xid, int seqNum) throws DaoException {
        List responses;
        TransactionResponse response = new TransactionResponse(xid, seqNum);

        DTO dto = TransactionResponseDao.getDTO(response);

        String request = formatAssociationRequest(true, xid, dto, OpCode.ENUMERATE_ASSOCIATED_INSTANCES, "Obroren_TxnData", null);

        responses = sendRequest(request);

        return responses;
    }

    /**
     * Gets the current status of one transaction step through a GET_INSTANCE on its transaction
     * response object.
     */
    @Override
    public TransactionResponse queryTransaction(String xid, int seqNum) throws DaoException {
        if (xid == null) {
            throw new NullArgumentException("Transaction ID cannot be null");
        }

        TransactionResponse transactionResponse = new TransactionResponse(xid, seqNum);
        DTO dto = TransactionResponseDao.getDTO(transactionResponse);

        Object[] args = {dto};

        DaoRequest daoRequest = new DaoRequest(OpCode.GET_INSTANCE, args);

        // wait is false because waiting would call waitForTransaction, which calls this method
        // again.
        TransactionResponse response = sendTransactionRequest(xid, daoRequest, false);

        return response;
    }

    @Override
    public void waitForTransaction(TransactionType type, String xid, int seqNum) throws DaoException {
        waitForTransaction(type, xid, seqNum, null, this.abortOnError);
    }

    @Override
    public void waitForTransaction(TransactionType type, String xid, int seqNum, TransactionAction action) throws DaoException {
        waitForTransaction(type, xid, seqNum, action, this.abortOnError);
    }

    /**
     * Polls every three seconds and returns or throws only once the status is neither Progress nor
     * Queued, comparing without regard to case.
     */
    public void waitForTransaction(TransactionType type, String xid, int seqNum, TransactionAction action, boolean abortOnError) throws DaoException {
        if (xid == null || type == null) {
            throw new NullArgumentException("Transaction ID or type cannot be null");
        }

        int i = 0;
        TransactionResponse response;
        List responses = null;
        DaoException exception = null;

        while (true) {
            response = queryTransaction(xid, seqNum);

            if ((!response.getStatus().equalsIgnoreCase("Progress")) && (!response.getStatus().equalsIgnoreCase("Queued"))) {
                if (response.getStatus().equalsIgnoreCase("Done")) {
                    if (action != null) {
                        // On Done, an action such as COMMIT or SAVE is applied through
                        // endTransaction; a null action just returns.
                        endTransaction(type, xid, action);
                    }
                } else if (response.getStatus().equalsIgnoreCase("Error")) {
                    exception = new DataException("Transaction " + xid + " failed: " + response.getStatusString());
                    try {
                        // If the data cannot be fetched, the fetch error replaces the failure
                        // message as the reported exception and responses stays null.
                        responses = getTransactionResponseData(xid, seqNum);
                    } catch (DaoException ex) {
                        exception = ex;
                    }
                } else if (response.getStatus().equalsIgnoreCase(AutoDaoConstants.OBROREN_TXN_RESPONSE_TOP_LEVEL_ERROR)) {
                    exception = new DataException(response.getStatusString());
                } else {
                    exception = new DataException("Unknown status received for transaction: " + response.getStatus());
                }

                if (exception != null) {
                    if (abortOnError) {
                        DaoException abortException = null;

                        try {
                            abortTransaction(type, xid);
                        } catch (DaoException ex) {
                            abortException = ex;
                        }

                        // The abort error, if any, travels inside the TransactionException with
                        // the original failure and any response data, instead of hiding the
                        // failure.
                        throw new TransactionException(responses, exception, abortException);
                    } else {
                        throw exception;
                    }
                }
                return;
            }

            // An interrupt is ignored and polling goes on.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            i++;
        }
    }

    @Override
    public void abortTransaction(TransactionType type, String xid) throws DaoException {
        abortTransaction(type, xid, true);
    }

    /**
     * The wait flag decides whether the abort is followed by polling; ABORT itself never triggers
     * a second abort on failure.
     */
    public void abortTransaction(TransactionType type, String xid, boolean wait) throws DaoException {
        endTransaction(type, xid, TransactionAction.ABORT, wait);
    }

    @Override
    public void commitTransaction(TransactionType type, String xid) throws DaoException {
        endTransaction(type, xid, TransactionAction.COMMIT);
    }

    @Override
    public void saveTransaction(TransactionType type, String xid) throws DaoException {
        endTransaction(type, xid, TransactionAction.SAVE);
    }

    @Override
    public void endTransaction(TransactionType type, String xid, TransactionAction action) throws DaoException {
        endTransaction(type, xid, action, true);
    }

    /**
     * Sends the end action by setting the transaction object, then polls with sequence number -1
     * unless the wait flag is false or test mode is on.
     */
    public void endTransaction(TransactionType type, String xid, TransactionAction action, boolean wait) throws DaoException {
        if (type == null || xid == null || action == null) {
            throw new NullArgumentException("Null type, transaction id, or action supplied");
        }

        Transaction transaction = new Transaction(type, xid, action);

        setObject(TransactionDao.getDTO(transaction));
        if (wait && (!testTransaction)) {
            // abortOnError is forced to false for ABORT, so a failed abort throws directly instead
            // of aborting again and looping through abortTransaction.
            waitForTransaction(type, xid, -1, null, action == TransactionAction.ABORT ? false : this.abortOnError);
        }
    }

    /**
     * Changes only the default used by the overloads without an explicit flag, for this instance.
     */
    public void setAbortOnError(boolean abortOnError) {
        this.abortOnError = abortOnError;
    }

    /**
     * getFormatter and getParser each build both objects, and each returns only one of them.
     */
    @Override
    public DataFormatter getFormatter(String clas) throws DataException {
        Object[] objs = getFormatterAndParser(clas);

        return (DataFormatter) objs[0];
    }

    @Override
    public Parser getParser(String clas) throws DataException {
        Object[] objs = getFormatterAndParser(clas);

        return (Parser) objs[1];
    }

    private Object[] getFormatterAndParser(String clas) throws DataException {
        Object[] objs = new Object[2];
        DataFormatter formatter = null;
        Parser parser = null;

        // Arrays.binarySearch only works if DtoClasses.classes is sorted in natural order; a class
        // name not found there gives DataException.
        if (Arrays.binarySearch(DtoClasses.classes, clas) >= 0) {
            DataFormatterFactory formatterFactory = DataFormatterFactory.getInstance();
            formatter = formatterFactory.getFormatter(0);

            ParserFactory parserFactory = ParserFactory.getInstance();
            try {
                parser = parserFactory.getParser(0);
            } catch (Exception e) {
                throw new DataException(e);
            }
        } else {
            throw new DataException("Invalid class: " + clas);
        }

        objs[0] = formatter;
        objs[1] = parser;
        return objs;
    }

    @Override
    public ObrorenTransport getTransport() {
        return transport;
    }

    /**
     * A null path turns the fake response off.
     */
    public static void setFakeResponse(String file) {
        setFakeResponse(file != null ? new File(file) : null);
    }

    /**
     * Static, so every instance reads the same file while this is on.
     */
    public static void setFakeResponse(File file) {
        if (file != null) {
            fakeResponse = true;
            fakeResponseFile = file;
        } else {
            fakeResponse = false;
            fakeResponseFile = null;
        }
    }

    public static void setTestTransaction(boolean b) {
        testTransaction = b;
    }

    public static void setFakeTransactionResponseType(String type) {
        fakeTransactionResponseType = type;
    }

    public static void setDebugOpcode(OpCode opcode) {
        debugOpcode = opcode;
    }

    public static void setDebugTransaction(boolean enable) {
        debugTransaction = enable;
    }

    /**
     * The header is the text from "<Request " up to the next ">"; a match on the debug opcode or,
     * with transaction debugging on, any txnId token turns printing on.
     */
    private boolean shouldDebugPrint(String request) {
        String header = getHeader(request);

        if (header == null) {
            return false;
        }

        if (debugOpcode != null) {
            String opcode = getToken(header, "opcode");

            if (opcode.equals(debugOpcode.getStringValue())) {
                return true;
            }
        }

        if (debugTransaction) {
            String xid  = getToken(header, "txnId");

            if (xid != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the text between search=" and the next quote; for example, getToken("<Request
     * txnId=\"abc\"", "txnId") gives "abc", and a missing key gives null.
     */
    private String getToken(String s, String inSearch) {
        String search = inSearch + "=\"";

        int i = s.indexOf(search);
        String retval = null;

        if (i >= 0) {
            int start = i + search.length();
            int j = s.indexOf("\"", start);
            retval = s.substring(start, j);
        }

        return retval;
    }

    /**
     * Only a "<Request " found after the first character counts; the result excludes the closing
     * ">".
     */
    private String getHeader(String request) {
        int i = request.indexOf("<Request ");

        if (i > 0) {
            int j = request.indexOf(">", i);

            return request.substring(i, j);
        }

        return null;
    }

}
