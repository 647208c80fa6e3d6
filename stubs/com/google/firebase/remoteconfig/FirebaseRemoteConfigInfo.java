package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's state (see FirebaseRemoteConfig).
 */
public interface FirebaseRemoteConfigInfo {
    /**
     * Only getConfigSettings is declared here; the library's interface also has getFetchTimeMillis
     * and getLastFetchStatus.
     */
    FirebaseRemoteConfigSettings getConfigSettings();
}
