/*
 * Pairs a test data name with its value; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.draralio.customfunc.entity;

import lombok.Data;

@Data
public class TestDataEntity {

  private String testDataName;
  private String testData;
}
