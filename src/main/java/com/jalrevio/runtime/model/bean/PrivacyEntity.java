/*
 * Holds Agreement, an immutable pair of a display name and a URL, built by the policy screen.
 */
package com.jalrevio.runtime.model.bean;

/**
 * The agreements a user is asked to accept before an app starts.
 */
public class PrivacyEntity {

    public static class Agreement {
        public final String name;
        public final String url;

        public Agreement(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
