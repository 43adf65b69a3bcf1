// Stand-in for PlayerEngine's command executor (PlayerEngine is not served here). It runs the
// commands "goto x [y] z", "follow <player>", "get <item> <count>" and "give <player> <item> <count>"
// as user tasks: goto and follow walk toward the target (goto ends on arrival, follow never),
// get walks to matching dropped items until the inventory holds the count or none are left, give
// walks to the player and throws the stacks it holds. Bad commands are reported through onError
// before execute returns.
package com.player2.playerengine.commands;

import com.player2.playerengine.PlayerEngineController;
import com.player2.playerengine.automaton.api.entity.IInventoryProvider;
import com.player2.playerengine.automaton.api.entity.LivingEntityInventory;
import com.player2.playerengine.commands.base.CommandException;
import com.player2.playerengine.commands.base.ItemList;
import com.player2.playerengine.tasks.base.Task;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class CommandExecutor {
    private final PlayerEngineController controller;

    public CommandExecutor(PlayerEngineController controller) { this.controller = controller; }

    public String getCommandPrefix() { return "@"; }

    public void execute(String line, Runnable onStart, Runnable onFinish, Consumer<String> onFinishWithNote,
            Consumer<CommandException> onError) {
        CommandTask task;
        try {
            task = parse(line.startsWith(getCommandPrefix()) ? line.substring(getCommandPrefix().length()) : line);
        } catch (CommandException e) {
            onError.accept(e);
            return;
        }
        onStart.run();
        controller.runUserTask(task, () -> {
            if (task.note == null) onFinish.run();
            else onFinishWithNote.accept(task.note);
        });
    }

    private CommandTask parse(String command) throws CommandException {
        String[] a = command.trim().split("\\s+");
        switch (a[0]) {
            case "goto" -> {
                if (a.length != 3 && a.length != 4) throw new CommandException("Usage: goto x [y] z");
                int x = number(a[1]), z = number(a[a.length - 1]);
                Integer y = a.length == 4 ? number(a[2]) : null;
                return new Goto(new Vec3(x + 0.5, y == null ? 0 : y, z + 0.5), y == null);
            }
            case "follow" -> {
                if (a.length != 2) throw new CommandException("Usage: follow <player>");
                return new Follow(player(a[1]));
            }
            case "get" -> {
                if (a.length != 3) throw new CommandException("Usage: get <item> <count>");
                return new Get(ItemList.parseRemainder(a[1] + " " + a[2]));
            }
            case "give" -> {
                if (a.length != 4) throw new CommandException("Usage: give <player> <item> <count>");
                return new Give(player(a[1]), ItemList.parseRemainder(a[2] + " " + a[3]));
            }
            default -> throw new CommandException("Unknown command: " + a[0]);
        }
    }

    private static int number(String s) throws CommandException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new CommandException("Not a number: " + s);
        }
    }

    private ServerPlayer player(String name) throws CommandException {
        ServerPlayer p = ((ServerLevel) controller.getWorld()).getServer().getPlayerList().getPlayerByName(name);
        if (p == null) throw new CommandException("Player not found: " + name);
        return p;
    }

    private LivingEntityInventory inventory() {
        return ((IInventoryProvider) controller.getEntity()).getLivingInventory();
    }

    private int count(ItemList items) {
        int n = 0;
        for (List<ItemStack> list : List.of(inventory().main, inventory().offHand)) {
            for (ItemStack s : list) if (items.matches(s)) n += s.getCount();
        }
        return n;
    }

    private abstract static class CommandTask extends Task {
        String note;
        boolean done;

        @Override protected void onStart() {}
        @Override protected void onStop(Task interruptTask) {}
        @Override public boolean isFinished() { return done; }
        @Override protected boolean isEqual(Task other) { return other == this; }
    }

    private final class Goto extends CommandTask {
        final Vec3 goal;
        final boolean anyY;

        Goto(Vec3 goal, boolean anyY) { this.goal = goal; this.anyY = anyY; }

        @Override protected Task onTick() {
            controller.walkTo(goal, anyY);
            done = controller.getBaritone().getPathingBehavior().atGoal();
            return null;
        }

        @Override protected String toDebugString() { return "Goto " + goal; }
    }

    private final class Follow extends CommandTask {
        final ServerPlayer player;

        Follow(ServerPlayer player) { this.player = player; }

        @Override protected Task onTick() {
            LivingEntity self = controller.getEntity();
            if (player.level() == self.level() && self.distanceToSqr(player) > 3 * 3) {
                controller.walkTo(player.position(), true);
            } else {
                controller.stopWalking();
            }
            return null;
        }

        @Override protected String toDebugString() { return "Follow " + player.getGameProfile().getName(); }
    }

    private final class Get extends CommandTask {
        final ItemList items;

        Get(ItemList items) { this.items = items; }

        @Override protected Task onTick() {
            LivingEntity self = controller.getEntity();
            ItemEntity nearest = count(items) >= items.count ? null : controller.getWorld()
                    .getEntitiesOfClass(ItemEntity.class, self.getBoundingBox().inflate(32), i -> items.matches(i.getItem()))
                    .stream().min(Comparator.comparingDouble(self::distanceToSqr)).orElse(null);
            if (nearest == null) done = true;
            else controller.walkTo(nearest.position(), true);
            return null;
        }

        @Override protected String toDebugString() { return "Get " + items.count + " " + items.name; }
    }

    private final class Give extends CommandTask {
        final ServerPlayer player;
        final ItemList items;

        Give(ServerPlayer player, ItemList items) { this.player = player; this.items = items; }

        @Override protected Task onTick() {
            LivingEntity self = controller.getEntity();
            if (player.level() != self.level() || player.isRemoved()) {
                note = "Player left: " + player.getGameProfile().getName();
                done = true;
            } else if (self.distanceToSqr(player) > 3 * 3) {
                controller.walkTo(player.position(), true);
            } else {
                int left = items.count;
                for (List<ItemStack> list : List.of(inventory().main, inventory().offHand)) {
                    for (int i = 0; i < list.size() && left > 0; i++) {
                        ItemStack s = list.get(i);
                        if (!items.matches(s)) continue;
                        ItemStack out = s.split(Math.min(left, s.getCount()));
                        left -= out.getCount();
                        if (s.isEmpty()) list.set(i, ItemStack.EMPTY);
                        self.spawnAtLocation(out, 1f);
                    }
                }
                if (left > 0) note = "Only had " + (items.count - left) + " of " + items.count + " " + items.name;
                done = true;
            }
            return null;
        }

        @Override protected String toDebugString() { return "Give " + items.count + " " + items.name; }
    }
}
