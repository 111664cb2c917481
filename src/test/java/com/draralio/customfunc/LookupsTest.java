/*
 * Checks the id lookups of five enums: every constant's id gives back that constant, and the
 * second test pins down what ids with no match give.
 */
package com.draralio.customfunc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.draralio.customfunc.common.CustomNLPApplicationType;
import com.draralio.customfunc.constants.CustomFunctionClassTypes;
import com.draralio.customfunc.constants.CustomFunctionLibTypes;
import com.draralio.customfunc.constants.CustomFunctionTypes;
import com.draralio.customfunc.result.ResultConstant;

import org.junit.jupiter.api.Test;

class LookupsTest {

    @Test
    void eachIdGivesBackItsOwnConstant() {
        // Looping over values() also covers constants added later, with no change to the test.
        for (CustomFunctionTypes t : CustomFunctionTypes.values())
            assertEquals(t, CustomFunctionTypes.getFieldType(t.getId()));
        for (CustomFunctionClassTypes t : CustomFunctionClassTypes.values())
            assertEquals(t, CustomFunctionClassTypes.getFieldType(t.getId()));
        for (CustomFunctionLibTypes t : CustomFunctionLibTypes.values())
            assertEquals(t, CustomFunctionLibTypes.getType(t.getId()));
        for (ResultConstant r : ResultConstant.values())
            assertEquals(r, ResultConstant.getStatus(r.getId()));
        for (CustomNLPApplicationType a : CustomNLPApplicationType.values())
            assertEquals(a, CustomNLPApplicationType.getApplicationType(a.getId()));
    }

    @Test
    void unknownIds() {
        assertNull(CustomFunctionTypes.getFieldType(5));
        assertNull(CustomFunctionClassTypes.getFieldType(4));
        // This lookup gives Default for 7 instead of null.
        assertEquals(CustomFunctionLibTypes.Default, CustomFunctionLibTypes.getType(7));
        // Ids 2 and 4 both give FAILURE, so getStatus is not a one-to-one inverse of getId, while
        // 7 still gives null.
        assertEquals(ResultConstant.FAILURE, ResultConstant.getStatus(2));
        assertEquals(ResultConstant.FAILURE, ResultConstant.getStatus(4));
        assertNull(ResultConstant.getStatus(7));
        assertNull(CustomNLPApplicationType.getApplicationType(4));
    }
}
