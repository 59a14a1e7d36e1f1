// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.UUID;

/** PlayerEntity. */
public abstract class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661(this);
    private final String name;

    protected class_1657(String name, UUID uuid) {
        super(uuid);
        this.name = name;
    }

    public class_1661 method_31548() { return inventory; }

    public String name() { return name; }
}
