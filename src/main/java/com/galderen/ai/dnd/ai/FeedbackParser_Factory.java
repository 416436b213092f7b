/*
 * Creates FeedbackParser objects, which take no dependencies. A single factory, held in a lazily
 * loaded holder class, is shared by all callers of create(), yet each get() still builds a new
 * parser.
 */
package com.galderen.ai.dnd.ai;

import dagger.internal.Factory;

public final class FeedbackParser_Factory implements Factory<FeedbackParser> {
  @Override
  public FeedbackParser get() {
    return newInstance();
  }

  public static FeedbackParser_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FeedbackParser newInstance() {
    return new FeedbackParser();
  }

  private static final class InstanceHolder {
    private static final FeedbackParser_Factory INSTANCE = new FeedbackParser_Factory();
  }
}
