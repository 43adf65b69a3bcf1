// Stand-in for PlayerEngine's PathExecutor (PlayerEngine is not served here): a planned path and the
// index of the step being walked.
package com.player2.playerengine.automaton.pathing.path;

import com.player2.playerengine.automaton.api.pathing.movement.IMovement;

import java.util.List;

public final class PathExecutor {
    private final Path path;
    private int position;

    public PathExecutor(List<IMovement> movements) { this.path = new Path(movements); }

    public Path getPath() { return path; }
    public int getPosition() { return position; }
    public void next() { position++; }
    public boolean finished() { return position >= path.movements().size(); }

    public record Path(List<IMovement> movements) {}
}
