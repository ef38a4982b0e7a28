// Stand-in for FlurryAgent of the Flurry Analytics SDK jar (not served): only the members that
// FlurryStartTask calls, and they report nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent
{
  boolean w;

  static void access$1900(FlurryAgent agent, Context context)
  {
  }

  static void access$2100(FlurryAgent agent, Context context, boolean force)
  {
  }
}
