package com.obroren.da;

import com.obroren.common.util.ArrayUtil;

/**
 * One CAL operation to send: the opcode and its arguments (a class name for the class opcodes,
 * otherwise a DTO followed by what the opcode needs).
 */
public class DaoRequest {
    private OpCode opcode;
    private Object[] args;

    public DaoRequest(OpCode opcode, Object[] args) {
        // Both are required. A null throws NullArgumentException, which is unchecked.
        if (opcode == null || args == null) {
            throw new NullArgumentException();
        }
        this.opcode = opcode;
        this.args = args;
    }

    public OpCode getOpcode() {
        return opcode;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The class the operation works on: args[0] for a class opcode, else the class of the DTO in
     * args[0]; null when there is none.
     */
    public String getOpClass() {
        // Empty args or a null first argument give null before any cast is tried.
        if (args.length == 0 || args[0] == null) {
            return null;
        }
        if (opcode.isClassOpcode()) {
            // Class opcodes carry a String class name in args[0]; every other opcode carries a DTO
            // there, and any other type makes the cast throw.
            return (String) args[0];
        }
        return ((DTO) args[0]).getClassName();
    }

    public String toString() {
        return "DaoRequest[opcode=" + opcode + ", args=" + ArrayUtil.toString(args) + "]";
    }
}
