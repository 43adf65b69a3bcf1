// Stand-in for PlayerEngine's LivingEntityInventory (PlayerEngine is not served here): a player-like
// inventory of 36 main slots (0-8 the hotbar), 4 armour slots and the off hand.
package com.player2.playerengine.automaton.api.entity;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingEntityInventory {
    public final NonNullList<ItemStack> main = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offHand = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selectedSlot;
    private final LivingEntity entity;

    public LivingEntityInventory(LivingEntity entity) { this.entity = entity; }

    public static boolean isValidHotbarIndex(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getMainHandStack() {
        return isValidHotbarIndex(selectedSlot) ? main.get(selectedSlot) : ItemStack.EMPTY;
    }

    /** Moves as much of the stack as fits into the main slots; true when some of it went in. */
    public boolean insertStack(ItemStack stack) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < main.size() && !stack.isEmpty(); i++) {
                ItemStack s = main.get(i);
                if (pass == 0 && !s.isEmpty() && ItemStack.isSameItem(s, stack)) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                    s.grow(n);
                    stack.shrink(n);
                } else if (pass == 1 && s.isEmpty()) {
                    main.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                }
            }
        }
        return stack.getCount() < before;
    }

    /** Clears slots whose stacks ran out. */
    public void updateItems() {
        for (List<ItemStack> list : List.of(main, armor, offHand)) {
            for (int i = 0; i < list.size(); i++) if (list.get(i).isEmpty()) list.set(i, ItemStack.EMPTY);
        }
    }

    /** Drops every stack at the entity and empties the inventory. */
    public void dropAll() {
        for (List<ItemStack> list : List.of(main, armor, offHand)) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) {
                    list.set(i, ItemStack.EMPTY);
                    entity.spawnAtLocation(s, 0f);
                }
            }
        }
    }

    /** Slots as the player inventory numbers them: main 0-35, armour 100-103, off hand 150. */
    public ListTag writeNbt(HolderLookup.Provider registries, ListTag out) {
        write(out, main, 0);
        write(out, armor, 100);
        write(out, offHand, 150);
        return out;
    }

    private static void write(ListTag out, List<ItemStack> list, int base) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isEmpty()) continue;
            CompoundTag t = list.get(i).save(new CompoundTag());
            t.putInt("Slot", base + i);
            out.add(t);
        }
    }

    public void readNbt(HolderLookup.Provider registries, ListTag in) {
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.getCompound(i);
            int slot = t.getInt("Slot");
            ItemStack s = ItemStack.parseOptional(t);
            if (slot < 36) main.set(slot, s);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, s);
            else if (slot == 150) offHand.set(0, s);
        }
    }
}
