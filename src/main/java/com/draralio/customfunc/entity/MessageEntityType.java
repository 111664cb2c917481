/*
 * Two kinds of message entity: test case results and dry test case results.
 */
package com.draralio.customfunc.entity;

public enum MessageEntityType {
    TEST_CASE_RESULT,
    DRY_TEST_CASE_RESULT
}
