package com.ralvotia.parkbot.lite;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Host glue: Robolectric's own WallpaperManager shadow names a class that its SDK 35 jar lacks, so
 * loading WallpaperManager fails, and DroidParts loads it to inject any system service. This plain
 * shadow stands in for it (robolectric.properties).
 */
@Implements(WallpaperManager.class)
public class ShadowPlainWallpaperManager {
}
