package com.draralio.customfunc.result;

import java.util.Map;

import lombok.Data;

/**
 * What a test step returns to the agent: its status, a message and any metadata.
 */
@Data
public class TestStepResult {

    private ResultConstant status;
    private String message;
    private Map<Object, Object> metadata;
}
