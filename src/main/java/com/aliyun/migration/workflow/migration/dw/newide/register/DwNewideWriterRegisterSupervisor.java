/*
 * Registers the writer class with the plugin registry under the keyword "dw-newide-writer", using
 * the keyword method as the single source of the key.
 */
package com.aliyun.migration.workflow.migration.dw.newide.register;

import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.aliyun.migration.workflow.migration.dw.newide.module.DwNewideWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DwNewideWriterRegisterSupervisor implements BwmPluginRegisterSupervisor {
  private final static Logger log = LoggerFactory.getLogger(DwNewideWriterRegisterSupervisor.class);
  public DwNewideWriterRegisterSupervisor() {
  }

  @Override
  public String keyword() {
    return "dw-newide-writer";
  }

  @Override
  public void register() {
    try {
      // Registration is by class name; any exception is caught and logged with the keyword, so
      // register() does not pass it on to its caller.
      BwmPluginRegisterSupervisor.register(keyword(), DwNewideWriter.class.getName());
    } catch (Exception e) {
      log.error("failed to register:{} transform error:{}", keyword(), e);
    }
  }
}
