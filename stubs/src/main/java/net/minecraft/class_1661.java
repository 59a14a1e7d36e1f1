// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.Arrays;

/** PlayerInventory: slots 36 to 39 are the feet, legs, chest and head equipment. */
public class class_1661 {
    private static final class_1304[] ARMOR = {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169};
    private final class_1657 player;
    private final class_1799[] main = new class_1799[36];

    public class_1661(class_1657 player) {
        this.player = player;
        Arrays.fill(main, class_1799.field_8037);
    }

    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 36 && slot < 40) player.method_5673(ARMOR[slot - 36], stack);
        else main[slot] = stack;
    }

    public class_1799 method_5438(int slot) {
        return slot >= 36 && slot < 40 ? player.method_6118(ARMOR[slot - 36]) : main[slot];
    }
}
