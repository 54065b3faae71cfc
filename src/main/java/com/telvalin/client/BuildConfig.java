package com.telvalin.client;

public final class BuildConfig {}
