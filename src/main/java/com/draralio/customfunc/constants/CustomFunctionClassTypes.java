/*
 * Maps the three custom-function class kinds to fixed numeric ids and display labels, with a
 * lookup from id to constant and a builder for an id-to-label map.
 */
package com.draralio.customfunc.constants;

import java.util.HashMap;
import java.util.Map;

public enum CustomFunctionClassTypes {

    CustomTestData(1, "Custom Testdata"),
    DefaultTestdata(2, "Default Testdata"),
    DefaultTeststep(3,"Default Teststep");


    private Integer id;
    private String dispName;

    CustomFunctionClassTypes(Integer id, String dispName){
        this.id = id;
        this.dispName = dispName;
    }

    /**
     * Unknown ids yield null, so callers must check the result; a null argument throws
     * NullPointerException because the switch unboxes it.
     */
    public static CustomFunctionClassTypes getFieldType(Integer id) {
        switch(id){
            case 1:
                return CustomTestData;
            case 2:
                return DefaultTestdata;
            case 3:
                return DefaultTeststep;
            default:
                return null;
        }
    }

    /**
     * Builds a new HashMap on every call with one entry per constant, e.g. 2 maps to "Default
     * Testdata".
     */
    public static Map<Integer, String> getDispNameMap(){
        Map<Integer, String> toReturn = new HashMap<>();

        for(CustomFunctionClassTypes type:CustomFunctionClassTypes.values()){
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
