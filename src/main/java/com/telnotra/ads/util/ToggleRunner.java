package com.telnotra.ads.util;

/** Runs its tasks with a rate above 0 in turn. */
public class ToggleRunner extends RandomizedRunner {
	private int last = -1;

	public ToggleRunner(int[] rates, Runnable[] tasks) {
		super(rates, tasks);
	}

	@Override
	synchronized int nextIndex() {
		for (int n = 1; n <= rates.length; n++) {
			int i = (last + n) % rates.length;
			if (runnable(i))
				return last = i;
		}
		return -1;
	}
}
