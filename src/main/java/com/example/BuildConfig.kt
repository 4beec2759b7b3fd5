package com.example

// Written by hand (no Gradle here); VERSION_NAME equals the manifest's versionName.
object BuildConfig {
    const val VERSION_NAME = "1.0.5"
}
