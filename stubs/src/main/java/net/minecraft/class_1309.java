// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/** LivingEntity. */
public abstract class class_1309 extends class_1297 {
    public float field_6283;
    public float field_6241;
    public float field_6259;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    protected class_1309(UUID uuid) { super(uuid); }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
}
