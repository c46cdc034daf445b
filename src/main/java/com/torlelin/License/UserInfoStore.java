package com.torlelin.License;

import com.torlelin.imagestudio.ErrorReporter;

public final class UserInfoStore {
	private static UserInfoStore instance = new UserInfoStore();
	
	/**
	 * Returns the singleton instance of the UserInfoStore.
	 *
	 * @return User info store.
	 */
    public static UserInfoStore getInstance() {
        return instance;
    }

    // --- Non-public interface, cannot be instantiated by the user ------------
    
    /**
	 * Private constructor, can only be instantiated from the class
	 * This is a singleton class.
	 * The client gets the user reference info by calling getInstance().
	 */
    private UserInfoStore() { }
    
    /** Saves the user's name, phone and e-mail; failures are reported, not thrown. */
    public final void saveUserInfo(String name, String phone, String eMail) {
        try {
            LicenseStore.getInstance().saveProperty("name", name);
            LicenseStore.getInstance().saveProperty("phone", phone);
            LicenseStore.getInstance().saveProperty("email", eMail);
        } catch (Exception exc) {
        	ErrorReporter.getInstance().report(exc);
        }
    }
}
