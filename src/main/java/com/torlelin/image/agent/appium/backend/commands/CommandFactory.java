/*
 * Contract for building commands by name, with or without parameters, while holding shared
 * per-session state: session, reporter, report title, context type, web URL and platform check.
 * reset drops the session.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.google.common.collect.ImmutableMap;

public interface CommandFactory {

    Command2 createCommand(CommandName ecmd, ImmutableMap<String, Object> params);

    Command2 createCommand(CommandName ecmd);

    void reset();

    void setSession(SessionState session);

    void setCommandReporter(CommandReporter uiReporter);

    String getReportTitle();

    void setReportTitle(String reportTitle);

    boolean isAndroid();

    ContextType getContextType();

    void setContextType(ContextType contextType);

    String getWebUrl();

    void setWebUrl(String webUrl);
}
