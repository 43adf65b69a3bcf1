// Stand-in for PlayerEngine's BlockScanner (PlayerEngine is not served here): the stand-in world is
// small enough to need no scanning thread, so a scan holds nothing to reset.
package com.player2.playerengine.commands;

public final class BlockScanner {
    public void reset() {}
}
