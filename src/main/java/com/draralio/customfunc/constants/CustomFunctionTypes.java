/*
 * Enumerates four function kinds, default or custom for test data and test steps, each keyed by a
 * numeric id with a display label.
 */
package com.draralio.customfunc.constants;

import java.util.HashMap;
import java.util.Map;

public enum CustomFunctionTypes {

    DefaultTestData(1, "Default TestData Function"),
    DefaultTestStep(2, "Default TestStep Function"),
    CustomTestStep(3, "Custom Function"),
    CustomTestData(4, "Custom TestData Function");

    private Integer id;
    private String dispName;

    CustomFunctionTypes(Integer id, String dispName){
        this.id = id;
        this.dispName = dispName;
    }

    /**
     * Ids 1 to 4 map to the constants in declaration order; anything else returns null, and a null
     * id throws NullPointerException on unboxing.
     */
    public static CustomFunctionTypes getFieldType(Integer id) {
        switch(id){
            case 1:
                return DefaultTestData;
            case 2:
                return DefaultTestStep;
            case 3:
                return CustomTestStep;
            case 4:
                return CustomTestData;
            default:
                return null;
        }
    }

    /**
     * Each call returns a fresh mutable map, e.g. 3 maps to "Custom Function", so callers may
     * change it without affecting the enum.
     */
    public static Map<Integer, String> getDispNameMap(){
        Map<Integer, String> toReturn = new HashMap<>();

        for(CustomFunctionTypes type:values()){
            toReturn.put(type.getId(), type.getDispName());
        }

        return toReturn;
    }

    public Integer getId(){
        return this.id;
    }

    public String getDispName(){
        return this.dispName;
    }
}
