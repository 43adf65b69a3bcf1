// Stand-in for PlayerEngine's CommandException (PlayerEngine is not served here).
package com.player2.playerengine.commands.base;

public class CommandException extends Exception {
    public CommandException(String message) { super(message); }
}
