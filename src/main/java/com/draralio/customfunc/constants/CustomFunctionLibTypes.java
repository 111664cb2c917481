/*
 * Lists the function library kinds, each with a numeric id, an internal name and a display label,
 * and offers a lookup by id plus an id-to-label map.
 */
package com.draralio.customfunc.constants;

import java.util.HashMap;
import java.util.Map;

public enum  CustomFunctionLibTypes {

    Custom(1, "custom_function", "Custom function"),
    Default(2, "default", "Default"),
    Faker(3, "faker", "Faker"),
    ;

    private Integer id;
    private String dispName;
    private String name;

    /**
     * Arguments come in the order id, name, label, so the second string of each constant is the
     * name and the third is the label.
     */
    CustomFunctionLibTypes(Integer id, String name, String dispName){
        this.id = id;
        this.name = name;
        this.dispName = dispName;
    }

    /**
     * Any id other than 1 to 3 falls back to Default instead of null, e.g. getType(9) returns
     * Default; a null id still throws NullPointerException on unboxing.
     */
    public static CustomFunctionLibTypes getType(Integer id) {
        switch(id){
            case 1:
                return Custom;
            case 2:
                return Default;
            case 3:
                return Faker;
            default:
                return Default;
        }
    }

    public static Map<Integer, String> getDispNameMap(){
        Map<Integer, String> toReturn = new HashMap<>();

        for(CustomFunctionLibTypes type: values()){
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
