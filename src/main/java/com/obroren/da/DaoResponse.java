package com.obroren.da;

import java.util.List;

/**
 * The DTOs one operation of a response returned.
 */
public class DaoResponse {
    /**
     * Used only in toString.
     */
    private String opcode;
    private List dtos;

    public DaoResponse(String opcode, List dtos) {
        this.opcode = opcode;
        this.dtos = dtos;
    }

    public List getDtos() {
        return dtos;
    }

    /**
     * The first DTO, or null when there is none.
     */
    public DTO getDto() {
        // A null or empty list gives null. Otherwise the first item is cast, so it must be a DTO.
        return (dtos == null || dtos.isEmpty()) ? null : (DTO) dtos.get(0);
    }

    public String toString() {
        return "DaoResponse[opcode=" + opcode + ", dtos=" + dtos + "]";
    }
}
