package com.obroren.da;

import com.obroren.transport.Property;

import java.util.HashMap;

/**
 * Maps a Transaction to its CAL instance: class Obroren_Transaction with "type", and once started
 * "Id" and "action".
 */
public class TransactionDao {
    public static final String CAL_Class_ObrorenTransaction = "Obroren_Transaction";

    public static DTO getDTO(Transaction transaction) {
        // Each DTO gets its own empty property map.
        DTO dto = new DtoImpl(CAL_Class_ObrorenTransaction, new HashMap());
        // Always sent, because a Transaction cannot be built without a type.
        dto.addProperty(new Property("type", transaction.getType().getStringValue()));
        // A transaction not yet started has no id, so only "type" is sent.
        if (transaction.getId() != null) {
            // Keep the spelling: "Id" is capitalized, while "type" and "action" are lowercase.
            dto.addProperty(new Property("Id", transaction.getId()));
        }
        if (transaction.getAction() != null) {
            dto.addProperty(new Property("action", transaction.getAction().getStringValue()));
        }
        return dto;
    }
}
