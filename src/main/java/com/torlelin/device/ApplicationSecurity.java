/*
 * Lets device implementations accept an application security mode as a string.
 */
package com.torlelin.device;

public interface ApplicationSecurity {

    public void setApplicationSecurityMode(String mode);
}
