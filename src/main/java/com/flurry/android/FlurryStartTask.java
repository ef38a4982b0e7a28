/*
 * Runnable that calls FlurryAgent.access$1900 with the agent and context only while the agent's w
 * flag is false, then always calls FlurryAgent.access$2100 with force.
 */
package com.flurry.android;

import android.content.Context;

final class FlurryStartTask
  implements Runnable
{
  private FlurryAgent agent;
  private Context context;
  private boolean force;

  FlurryStartTask(FlurryAgent agent, Context context, boolean force)
  {
    this.agent = agent;
    this.context = context;
    this.force = force;
  }

  public final void run()
  {
    if (!this.agent.w)
      FlurryAgent.access$1900(this.agent, this.context);
    FlurryAgent.access$2100(this.agent, this.context, this.force);
  }
}
