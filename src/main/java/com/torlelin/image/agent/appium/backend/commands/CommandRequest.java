/*
 * Pairs an HTTP method from the package enum with a URL string; the get, post and delete factories
 * fill in the method, so callers supply only the URL.
 */
package com.torlelin.image.agent.appium.backend.commands;

public class CommandRequest {
    final HttpMethod httpMethod;
    final String url;

    public CommandRequest(HttpMethod httpMethod, String url) {
        this.httpMethod = httpMethod;
        this.url = url;
    }

    public static CommandRequest get(String url) {
        return new CommandRequest(HttpMethod.GET, url);
    }

    public static CommandRequest post(String url) {
        return new CommandRequest(HttpMethod.POST, url);
    }

    public static CommandRequest delete(String url) {
        return new CommandRequest(HttpMethod.DELETE, url);
    }

    /**
     * Returns the enum constant's name, such as "POST".
     */
    public String getMethodName() {
        return httpMethod.name();
    }

    public String getUrl() {
        return url;
    }
}
