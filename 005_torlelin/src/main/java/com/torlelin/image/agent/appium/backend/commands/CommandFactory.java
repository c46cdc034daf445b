package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.session.Session;
import com.google.common.collect.ImmutableMap;

/**
 * Creates {@link Command} objects from their definitions.
 */
public interface CommandFactory {

    /**
     * Create a command which is taken from the definition table. <br>
     *
     * @param ecmd   {@link CommandDefinition} to be converted to an {@link Command} executable object.
     * @param argMap map of command parameters
     * @return {@link Command} -  then invoke: {@link Command#execute()} to run all logic in it.
     */
    Command createCommand(CommandDefinition ecmd, ImmutableMap<String, Object> argMap);

    /**
     * Create a command which is taken from the definition table. <br>
     *
     * @param ecmd {@link CommandDefinition} to be converted to an {@link Command} executable object.
     * @return {@link Command} -  then invoke: {@link Command#execute()} to run all logic in it.
     */
    Command createCommand(CommandDefinition ecmd);

    /**
     * After clearing, CommandFactoryImpl rejects every command except session-start ones.
     */
    void clearSession();

    void setSession(Session sessionInstance);

    /**
     * Kept separately from the session object. In CommandFactoryImpl, clearSession does not reset
     * it.
     */
    String getSessionId();

    void setSessionId(String sessionId);

    CommandListener getListener();

    void setListener(CommandListener listener);

    String getClientId();

    void setClientId(String clientId);
}
