// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** PlayerEntityModel: the root and the body, which the cape follows. */
public class class_591 {
    private final class_630 root;
    /** body (BipedEntityModel). */
    public final class_630 field_3391;

    public class_591() {
        root = new class_630();
        field_3391 = new class_630();
    }

    /** getRootPart (Model). */
    public class_630 method_63512() {
        return root;
    }
}
