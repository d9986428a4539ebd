package com.meltarix.portal.service;

/**
 * Posted after a command of UserActionServicePriority ran, when the caller asked for feedback.
 * The result is 1 when the command finished and 0 when it failed.
 */
public class CommandPerformedEvent {

    private final int commandType;
    private final int result;

    public CommandPerformedEvent(int commandType, int result) {
        this.commandType = commandType;
        this.result = result;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getResult() {
        return result;
    }
}
