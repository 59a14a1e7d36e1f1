// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** TitleScreen: Singleplayer, Minecraft Realms, Options... and Quit Game at the game's places. */
public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Title Screen")); }

    @Override
    protected void method_25426() {
        int y = field_22790 / 4 + 48;
        method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"), b -> field_22787.joinWorld())
                .method_46434(field_22789 / 2 - 100, y, 200, 20).method_46431());
        class_4185 realms = class_4185.method_46430(class_2561.method_43470("Minecraft Realms"), b -> {})
                .method_46434(field_22789 / 2 - 100, y + 48, 200, 20).method_46431();
        // Realms can't be reached from the stand-in host.
        realms.field_22763 = false;
        method_37063(realms);
        class_4185 options = class_4185.method_46430(class_2561.method_43470("Options..."), b -> {})
                .method_46434(field_22789 / 2 - 100, y + 72 + 12, 98, 20).method_46431();
        // The stand-in host has no options screen.
        options.field_22763 = false;
        method_37063(options);
        method_37063(class_4185.method_46430(class_2561.method_43470("Quit Game"), b -> field_22787.method_1592())
                .method_46434(field_22789 / 2 + 2, y + 72 + 12, 98, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF2B4A6F);
        context.method_25300(field_22793, "MINECRAFT (stand-in host)", field_22789 / 2, 30, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {}
}
