package com.meltarix.portal.commands;

public abstract class SyncCommand<T> extends Command<T> {

    /**
     * Public method that calls the actual command in the same thread
     *
     * @return The response information from the executed command
     * @throws Exception
     */
    public T run() throws Exception {
        // Exceptions from doCommand reach the caller unchanged.
        return doCommand();
    }

}
