/*
 * Provides one lazily created, process-wide manager holding a concurrent map from string keys to
 * SessionState objects; getInstance creates it on the first call.
 */
package com.torlelin.image.agent.appium.backend.session;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class STSessionManager {
    private static  STSessionManager instance = null;


    private Map<String, SessionState> sessions = new ConcurrentHashMap<>();

    private STSessionManager() {
    }

    public static STSessionManager getInstance() {
        // The class lock makes the null check and creation atomic, so callers racing on the first
        // call share one instance.
        synchronized (STSessionManager.class) {
            if (instance == null) {
                instance = new STSessionManager();
            }
        }

        return instance;
    }

    public static void main(String[] args) {
        File file = new File("http://localhost:4723");
        System.out.println(file.isFile());
    }
}
