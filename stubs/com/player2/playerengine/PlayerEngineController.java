// Stand-in for PlayerEngine's PlayerEngineController (PlayerEngine is not served here): drives one
// entity. Each server tick it runs the user task (ending it with its callback once finished) and
// then walks the current path.
package com.player2.playerengine;

import com.player2.playerengine.automaton.AdditionalBaritoneSettings;
import com.player2.playerengine.automaton.Baritone;
import com.player2.playerengine.automaton.api.IBaritone;
import com.player2.playerengine.automaton.api.Settings;
import com.player2.playerengine.commands.BlockScanner;
import com.player2.playerengine.commands.CommandExecutor;
import com.player2.playerengine.player2api.Character;
import com.player2.playerengine.tasks.base.Task;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PlayerEngineController {
    /** Controllers offered to the chat service, by entity. */
    public static final Map<UUID, PlayerEngineController> staticAPIServices = new ConcurrentHashMap<>();
    private static final Map<UUID, PlayerEngineController> GLOBAL = new ConcurrentHashMap<>();

    private final Baritone baritone;
    private final Character character;
    private final BotBehaviour behaviour;
    private final BlockScanner scanner = new BlockScanner();
    private final CommandExecutor commands = new CommandExecutor(this);
    private final TaskChain chain = new TaskChain();
    private boolean defendFromHostiles;

    public PlayerEngineController(IBaritone baritone, Character character, String clientId, Object chatService) {
        this.baritone = (Baritone) baritone;
        this.character = character;
        this.behaviour = new BotBehaviour(this.baritone.extraSettings());
        UUID id = getEntity().getUUID();
        GLOBAL.put(id, this);
        staticAPIServices.put(id, this);
    }

    public static void unregisterFromGlobalRegistry(UUID id) { GLOBAL.remove(id); }

    public IBaritone getBaritone() { return baritone; }
    public Settings getBaritoneSettings() { return baritone.settings(); }
    public AdditionalBaritoneSettings getExtraBaritoneSettings() { return baritone.extraSettings(); }
    public BotBehaviour getBehaviour() { return behaviour; }
    public BlockScanner getBlockScanner() { return scanner; }
    public CommandExecutor getCommandExecutor() { return commands; }
    public TaskChain getTaskRunner() { return chain; }
    public TaskChain getUserTaskChain() { return chain; }
    public LivingEntity getEntity() { return baritone.getEntityContext(); }
    public Level getWorld() { return getEntity().level(); }
    public void setShouldDefendFromHostiles(boolean defend) { defendFromHostiles = defend; }

    /** Runs the task as the user task, replacing any other; onFinish runs once it finishes. */
    public void runUserTask(Task task, Runnable onFinish) {
        chain.interrupt(task);
        chain.task = task;
        chain.onFinish = onFinish;
    }

    /** Stops the user task (its callback does not run) and the walking. */
    public void stop() {
        chain.interrupt(null);
        stopWalking();
    }

    public void walkTo(Vec3 goal, boolean anyY) { baritone.getPathingBehavior().setGoal(goal, anyY); }
    public void stopWalking() { baritone.getPathingBehavior().clearGoal(); }

    public void serverTick() {
        Task t = chain.task;
        if (t != null) {
            t.tick(this);
            if (t.isFinished() && chain.task == t) {
                Runnable done = chain.onFinish;
                chain.interrupt(null);
                stopWalking();
                if (done != null) done.run();
            }
        }
        baritone.getPathingBehavior().tick();
    }

    public final class TaskChain {
        private Task task;
        private Runnable onFinish;

        public boolean isActive() { return task != null; }
        public Task getCurrentTask() { return task; }

        private void interrupt(Task by) {
            if (task != null) task.stop(by);
            task = null;
            onFinish = null;
        }
    }
}
