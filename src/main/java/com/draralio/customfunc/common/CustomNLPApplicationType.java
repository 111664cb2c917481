/*
 * Fixed set of application kinds, each with a numeric id and a display name. Lookup by id, a
 * web-app check and an id-to-name map are all built from those ids.
 */
package com.draralio.customfunc.common;

import java.util.HashMap;
import java.util.Map;

public enum CustomNLPApplicationType {
    WebApplication(1, "Web Application"),
    MobileWeb(2, "Mobile Web Application"),
    AndroidNative(3, "Android Native Application"),
    IOSNative(6, "iOS Native Application"),
    Rest(8, "RESTful Web Service");

    private Integer id;
    private String displayName;

    /**
     * Maps a numeric id back to its constant, returning null for unknown ids such as 4. A null id
     * throws NullPointerException, because switching on an Integer unboxes it.
     */
    public static CustomNLPApplicationType getApplicationType(Integer id) {
        switch (id) {
            case 1:
                return WebApplication;
            case 2:
                return MobileWeb;
            case 3:
                return AndroidNative;
            case 6:
                return IOSNative;
            case 8:
                return Rest;
            default:
                return null;
        }
    }

    /**
     * True only for ids 1 and 2. A null appType throws NullPointerException.
     */
    public static boolean isWebApp(Integer appType) {
        return appType.equals(WebApplication.id) || appType.equals(MobileWeb.id);
    }

    /**
     * Builds a new HashMap of id to display name, leaving out ids 0, 4, 5, 7 and 9. Iteration
     * order is not guaranteed.
     */
    public static Map<Integer, String> getMap() {
        Map<Integer, String> toReturn = new HashMap<>();
        for (CustomNLPApplicationType type : CustomNLPApplicationType.values()) {
            boolean addType = !(type.getId().equals(0) || type.getId().equals(4) || type.getId().equals(5)
                    || type.getId().equals(7) || type.getId().equals(9));
            if (addType)
                toReturn.put(type.getId(), type.getDisplayName());
        }
        return toReturn;
    }

    CustomNLPApplicationType(final Integer id, final String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public Integer getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
