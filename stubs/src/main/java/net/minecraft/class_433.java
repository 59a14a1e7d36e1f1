// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** GameMenuScreen: Back to Game, Options... and Save and Quit to Title. */
public class class_433 extends class_437 {
    public class_433(boolean showMenu) { super(class_2561.method_43470("Game Menu")); }

    @Override
    protected void method_25426() {
        int y = field_22790 / 4 + 8;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), b -> field_22787.method_1507(null))
                .method_46434(field_22789 / 2 - 102, y, 204, 20).method_46431());
        class_4185 options = class_4185.method_46430(class_2561.method_43470("Options..."), b -> {})
                .method_46434(field_22789 / 2 - 102, y + 72, 98, 20).method_46431();
        // The stand-in host has no options screen.
        options.field_22763 = false;
        method_37063(options);
        method_37063(class_4185.method_46430(class_2561.method_43470("Save and Quit to Title"), b -> field_22787.leaveWorld())
                .method_46434(field_22789 / 2 - 102, y + 96, 204, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0x80000000);
        context.method_25300(field_22793, "Game Menu", field_22789 / 2, 40, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
