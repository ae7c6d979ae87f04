package com.fentato.listentogether;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
