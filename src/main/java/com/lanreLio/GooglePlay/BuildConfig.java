package com.lanreLio.GooglePlay;

public final class BuildConfig {
}
