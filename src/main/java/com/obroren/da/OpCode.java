/*
 * Defines a closed set of thirteen operations as constants, each with an int value from 0 to 12
 * and the name written in a request's opcode attribute. The private constructor means the
 * constants are the only instances, so == comparison is sound. ObrorenEnum orders them by int
 * value, which follows their declaration order.
 */
package com.obroren.da;

/**
 * The CAL operations. The int values are the cases of DaoImpl.formatRequest; the string value
 * is the name written in the opcode attribute of the request.
 */
public class OpCode extends ObrorenEnum {

    /**
     * The int value doubles as the index, so GET_INSTANCE has value 0 and index 0.
     */
    public static final OpCode GET_INSTANCE = new OpCode(0, "GetInstance");
    public static final OpCode SET_INSTANCE = new OpCode(1, "SetInstance");
    public static final OpCode CREATE_INSTANCE = new OpCode(2, "CreateInstance");
    public static final OpCode DELETE_INSTANCE = new OpCode(3, "DeleteInstance");
    public static final OpCode RENAME_INSTANCE = new OpCode(4, "RenameInstance");
    public static final OpCode ENUMERATE_INSTANCES = new OpCode(5, "EnumerateInstances");
    public static final OpCode ENUMERATE_INSTANCE_KEYS = new OpCode(6, "EnumerateInstanceKeys");
    public static final OpCode ENUMERATE_ASSOCIATED_INSTANCES = new OpCode(7, "EnumerateAssociatedInstances");
    public static final OpCode ENUMERATE_ASSOCIATED_INSTANCE_KEYS = new OpCode(8, "EnumerateAssociatedInstanceKeys");
    public static final OpCode CREATE_ASSOCIATED_INSTANCES = new OpCode(9, "CreateAssociatedInstances");
    public static final OpCode DELETE_ASSOCIATED_INSTANCES = new OpCode(10, "DeleteAssociatedInstances");
    public static final OpCode ENUMERATE_SELECTED_INSTANCE_OPCODE = new OpCode(11, "EnumerateSelectedInstance");
    /**
     * DataFormatter writes "Multi" in the Request header when several operations share one
     * request.
     */
    public static final OpCode MULTI_OPCODE = new OpCode(12, "Multi");

    /**
     * Kept in int-value order, so all[i] has value i; a new constant must be added here too, or
     * getSupportedEnums leaves it out.
     */
    private static final OpCode[] all = {GET_INSTANCE, SET_INSTANCE, CREATE_INSTANCE, DELETE_INSTANCE,
        RENAME_INSTANCE, ENUMERATE_INSTANCES, ENUMERATE_INSTANCE_KEYS, ENUMERATE_ASSOCIATED_INSTANCES,
        ENUMERATE_ASSOCIATED_INSTANCE_KEYS, CREATE_ASSOCIATED_INSTANCES, DELETE_ASSOCIATED_INSTANCES,
        ENUMERATE_SELECTED_INSTANCE_OPCODE, MULTI_OPCODE};

    /**
     * Private, so no instances exist beyond the constants above.
     */
    private OpCode(int value, String notation) {
        // The value is passed as both int value and index.
        super(value, value, notation);
    }

    /**
     * True for the operations on a whole class: enumerate instances and enumerate instance keys.
     */
    public boolean isClassOpcode() {
        // Identity comparison suffices because the constants are the only instances. For these
        // two, DaoRequest.getOpClass casts args[0] to a String; for every other opcode it treats
        // args[0] as a DTO.
        return this == ENUMERATE_INSTANCES || this == ENUMERATE_INSTANCE_KEYS;
    }

    public ObrorenEnum[] getSupportedEnums() {
        // Returns the shared array itself, so writing into it changes what every later call sees.
        return all;
    }
}
