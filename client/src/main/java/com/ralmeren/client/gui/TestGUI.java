/*
 * Client-only test code that chains class_4185 calls, passing an empty-string class_2561 value and
 * a callback that prints Hello.
 */
package com.ralmeren.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;

@Environment(EnvType.CLIENT)
public class TestGUI {
    public void test() {
        class_4185.method_46430(class_2561.method_43470(""), (test) -> {
            // The callback ignores its argument and only writes to standard output.
            System.out.println("Hello");
        }).method_46434(0, 0, 80, 100).method_46431();
    }
}
