package com.fensator.opt;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
