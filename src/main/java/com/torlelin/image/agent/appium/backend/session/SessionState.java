/*
 * Holds the mutable state of one session: the capabilities map given at construction, the
 * AppiumVersion read from it once, the current Context2, and flags for initialization, termination
 * and location mocking. Capabilities are read either as a copy or through a function handed the
 * live map, while setCapability writes into that live map.
 */
package com.torlelin.image.agent.appium.backend.session;

import com.torlelin.image.agent.appium.backend.capabilities.AppiumVersion;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.context.Context2;
import com.torlelin.image.agent.appium.Capability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class SessionState {
    private final AppiumVersion settings;
    private boolean initialized;
    private Context2 context;
    private boolean terminated;
    private boolean locationChanged;

    private Map<String, Object> capabilities;

    public SessionState(Map<String, Object> capabilities) {
        this.initialized = false;
        // Stored without copying, so the caller's later edits and setCapability calls act on the
        // same map.
        this.capabilities = capabilities;
        terminated = false;
        // Read once here; later setCapability calls do not refresh it.
        settings = CapabilityReader.getAppiumVersion(capabilities);
    }

    public AppiumVersion getSettings() {
        return settings;
    }

    public Map<String, Object> getCapabilities() {
        // Returns a copy, so edits to the result leave the session's map unchanged.
        return new HashMap<>(capabilities);
    }

    public Context2 getContext() {
        return context;
    }

    public void setContext(Context2 context) {
        this.context = context;
    }

    public Context2 getCurrentContext() {
        return context;
    }

    /**
     * Told by setLocation that the device's location was mocked during this session.
     */
    public void onLocationChanged() {
        this.locationChanged = true;
    }

    public void markTerminated() {
        this.terminated = true;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void markInitialized() {
        this.initialized = true;
    }

    public <R> R query(Function<Map<String, Object>, R> function) {
        // The function receives the live map, so any change it makes persists in the session.
        return function.apply(capabilities);
    }

    public <R> R getCapabilities(Function<Map<String, Object>, R> function) {
        return query(function);
    }

    public <T> void setCapability(Capability capability, T value) {
        // Keyed by capName, so a value already stored under the same name is replaced.
        capabilities.put(capability.capName, value);
    }
}
