package com.dalvero.autodialfree;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
