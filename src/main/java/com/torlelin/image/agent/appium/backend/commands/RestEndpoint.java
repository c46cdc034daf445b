/*
 * Pairs an HTTP method with a URL; the static get, post and delete helpers build the common cases.
 */
package com.torlelin.image.agent.appium.backend.commands;

public class RestEndpoint {

    public RestEndpoint(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public static RestEndpoint get(String url) {
        return new RestEndpoint(HttpMethod.get, url);
    }

    public static RestEndpoint post(String url) {
        return new RestEndpoint(HttpMethod.post, url);
    }

    public static RestEndpoint delete(String url) {
        return new RestEndpoint(HttpMethod.delete, url);
    }

    final HttpMethod method;

    public String getMethodName() {
        // Returns the enum constant's name, so an endpoint built with post(...) gives "post".
        return method.name();
    }

    public String getUrl() {
        return url;
    }

    final String url;
}
