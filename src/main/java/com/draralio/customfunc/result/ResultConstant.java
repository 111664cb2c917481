/*
 * Maps numeric result codes to status constants that each carry a code and a display label.
 * getStatus turns a stored code back into a constant.
 */
package com.draralio.customfunc.result;

public enum ResultConstant {

    SUCCESS(0, "Passed"), FAILURE(1, "Failed"),
    NOT_EXECUTED(3, "Not Executed"), QUEUED(5, "Queued"), STOPPED(6, "Stopped"), RUNNING(9, "Running");

    /**
     * Codes 2 and 4 have no constant of their own and fold into FAILURE, so getStatus(4).getId()
     * yields 1, not 4. Codes 7, 8 and anything above 9 return null.
     */
    public static ResultConstant getStatus(Integer id) {
        switch (id) {
            case 0:
                return ResultConstant.SUCCESS;
            case 1:
                return ResultConstant.FAILURE;
            case  2:
                return ResultConstant.FAILURE;
            case 3:
                return ResultConstant.NOT_EXECUTED;
            case 4:
                return ResultConstant.FAILURE;
            case 5:
                return ResultConstant.QUEUED;
            case 6:
                return ResultConstant.STOPPED;
            case 9:
                return ResultConstant.RUNNING;
            default:
                return null;
        }
    }


    private Integer id;

    private String name;

    ResultConstant(final Integer id, final String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }
}
