package com.telnotra.ads.util;

import android.view.View;

import java.util.Random;

/**
 * Runs one of its tasks at a time, picked at random with the weight of its rate. A null task or a
 * rate of 0 is never picked.
 */
public class RandomizedRunner {
	final int[] rates;
	final Runnable[] tasks;
	private final Random random = new Random();
	private View view;
	private boolean runOnUIThread;

	public RandomizedRunner(int[] rates, Runnable[] tasks) {
		this.rates = rates;
		this.tasks = tasks;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setRunOnUIThread(boolean runOnUIThread) {
		this.runOnUIThread = runOnUIThread;
	}

	boolean runnable(int i) {
		return tasks[i] != null && rates[i] > 0;
	}

	/** Returns the index of the next task, or -1 when none can run. */
	int nextIndex() {
		int total = 0;
		for (int i = 0; i < rates.length; i++)
			if (runnable(i))
				total += rates[i];
		if (total == 0)
			return -1;
		int r = random.nextInt(total);
		for (int i = 0;; i++)
			if (runnable(i) && (r -= rates[i]) < 0)
				return i;
	}

	public void runNextTask() {
		int i = nextIndex();
		if (i < 0)
			return;
		if (runOnUIThread && view != null)
			view.post(tasks[i]);
		else
			tasks[i].run();
	}
}
