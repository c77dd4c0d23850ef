/*
 * Stand-in for the AppBrain ad SDK, which this project does not rebuild: init() only lets the
 * screens that call it run. It shows no ads and reaches no server.
 */
package com.appbrain;

import android.content.Context;

public class AppBrain
{
	public static void init(Context context)
	{
	}
}
