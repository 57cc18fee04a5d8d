package com.obroren.da;

import com.obroren.transport.Property;

import java.util.HashMap;

/**
 * Maps a TransactionResponse to its CAL instance, class Obroren_TxnResponse with "Id", "seqNum",
 * "status" and "statusString", and back.
 */
public class TransactionResponseDao {
    public static final String CAL_Class_ObrorenTxnResponse = "Obroren_TxnResponse";

    public static DTO getDTO(TransactionResponse response) {
        DTO dto = new DtoImpl(CAL_Class_ObrorenTxnResponse, new HashMap());
        // Only Id and seqNum are sent. The status and its text are read back in
        // createTransactionResponse.
        dto.addProperty(new Property("Id", response.getId()));
        // Sent as decimal text, e.g. 3 becomes "3".
        dto.addProperty(new Property("seqNum", String.valueOf(response.getSeqNumber())));
        return dto;
    }

    /**
     * Id, seqNum and status are required; statusString is optional.
     */
    public static TransactionResponse createTransactionResponse(DTO dto) throws DaoException {
        if (dto == null) {
            throw new NullDataException("No transaction response");
        }
        // statusString, the optional one, is read with getPropertyValue. Id, seqNum and status go
        // through the typed getters.
        return new TransactionResponse(dto.getPropertyStringValue("Id"), dto.getPropertyIntValue("seqNum"),
                dto.getPropertyStringValue("status"), (String) dto.getPropertyValue("statusString"));
    }
}
