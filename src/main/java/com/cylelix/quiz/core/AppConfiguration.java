package com.cylelix.quiz.core;

/**
 * Build-time switches of the application.
 */
public final class AppConfiguration {
    /**
     * Turns crash reporting on. It stays off while no crash-reporting account is set up for this
     * build; the Crashlytics calls are then skipped.
     */
    public static final boolean ENABLE_CRASHLYTICS = false;

    private AppConfiguration() {
    }
}
