package com.prisator;

/**
 * Timed counter with empty commit and reset actions.
 */
public class DefaultEventHandler extends TimedCounter {

  @Override
  public void commit() {
  }

  @Override
  public void reset() {
  }
}
