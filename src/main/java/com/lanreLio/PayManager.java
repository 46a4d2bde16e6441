/*
 * Keeps one process-wide instance that holds the registered agents in registration order. Each
 * host activity result goes to all of them in that order. Registering an agent twice has no
 * effect, and the shown code offers no way to remove one.
 */
package com.lanreLio;

import android.app.Activity;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands the host Activity's results to the pay agents that asked for them (an agent whose pay
 * flow runs in another screen registers itself when it initialises).
 */
public class PayManager {
	private static final PayManager instance = new PayManager();

	private final Set<BasePayAgent> activityResultAgents = new LinkedHashSet<BasePayAgent>();

	private PayManager() {
	}

	public static PayManager getInstance() {
		return instance;
	}

	public void registerActivityResultAgent(BasePayAgent agent) {
		activityResultAgents.add(agent);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (BasePayAgent agent : activityResultAgents) {
			agent.onActivityResult2(activity, requestCode, resultCode, data);
		}
	}
}
