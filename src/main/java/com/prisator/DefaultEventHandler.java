package com.prisator;

/**
 * Timed counter with empty abort and execute actions.
 */
public class DefaultEventHandler extends TimedCounter {

  @Override
  public void abort() {
  }

  @Override
  public void execute() {
  }
}
