// Stand-in for PlayerEngine's Task (PlayerEngine is not served here): a unit of behaviour ticked by
// the controller. It starts on its first tick, runs the subtask each onTick returns, and stops once
// finished or interrupted.
package com.player2.playerengine.tasks.base;

import com.player2.playerengine.PlayerEngineController;

public abstract class Task {
    protected PlayerEngineController controller;
    private boolean started;
    private boolean stopped;
    private String debugState = "";
    private Task sub;

    /** One tick of this task and its current subtask. */
    public final void tick(PlayerEngineController controller) {
        if (stopped) return;
        this.controller = controller;
        if (!started) {
            started = true;
            onStart();
        }
        Task next = onTick();
        if (sub != null && (next == null || !sub.isEqual(next))) sub.stop(next);
        sub = next;
        if (sub != null) sub.tick(controller);
    }

    public final void stop(Task interruptTask) {
        if (stopped) return;
        stopped = true;
        if (sub != null) sub.stop(interruptTask);
        if (started) onStop(interruptTask);
    }

    public boolean stopped() { return stopped; }

    protected void setDebugState(String state) { debugState = state; }

    protected abstract void onStart();
    protected abstract Task onTick();
    protected abstract void onStop(Task interruptTask);
    public abstract boolean isFinished();
    protected abstract boolean isEqual(Task other);
    protected abstract String toDebugString();

    @Override
    public String toString() {
        return toDebugString() + (debugState.isEmpty() ? "" : " [" + debugState + "]");
    }
}
