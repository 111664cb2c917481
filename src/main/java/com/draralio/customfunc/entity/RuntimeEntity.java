package com.draralio.customfunc.entity;

import lombok.Data;

/**
 * A run-time variable as RuntimeDataProvider stores it on the server.
 */
@Data
public class RuntimeEntity {

  private String name;
  private String value;
  private String sessionId;
}
