package com.meltarix.portal.commands;

/**
 * Super class for all commands.
 * <p/>
 * Commands should be used for tasks running in the background like upload of an attachment or
 * fetching a message from the mail server.
 *
 * @param <T> The return type of the {@link #doCommand()} method.
 */
public abstract class Command<T> extends CommandBase {
    /**
     * The actual method performing the command task.
     *
     * @return The response information from the executed command
     * @throws Exception
     */
    protected abstract T doCommand() throws Exception;

}
