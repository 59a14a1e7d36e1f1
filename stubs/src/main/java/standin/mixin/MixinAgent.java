// Stand-in for Fabric Loader's mixin start-up, as a Java agent (the stubs jar's Premain-Class):
// boots the real Mixin library, adds every mixin config named by a fabric.mod.json on the class
// path, and applies the mixin transformer to each application class as it loads.
package standin.mixin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {

    private static final String[] SKIPPED_PACKAGES = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/", "com/google/", "org/slf4j/", "org/lwjgl/", "org/joml/",
        "org/junit/", "org/apache/maven/", "standin/mixin/"
    };

    private static volatile Instrumentation instrumentation;

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        MixinBootstrap.init();
        Map<String, String> configs = modMixinConfigs();
        configs.keySet().forEach(Mixins::addConfiguration);
        for (Config config : Mixins.getConfigs()) {
            String modId = configs.get(config.getName());
            if (modId != null) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
            }
        }
        MixinService service = (MixinService) org.spongepowered.asm.service.MixinService.getService();
        service.enterDefaultPhase();
        inst.addTransformer(new MixinClassTransformer(service.transformer()));
    }

    /** Whether the stubs jar runs as this JVM's Java agent. */
    public static boolean isInstalled() {
        return instrumentation != null;
    }

    /**
     * The "mixins" of every fabric.mod.json on the class path, less those meant for the server only,
     * each with the id of the mod that names it.
     */
    static Map<String, String> modMixinConfigs() {
        Map<String, String> configs = new LinkedHashMap<>();
        try {
            Enumeration<URL> mods = ClassLoader.getSystemResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                URL mod = mods.nextElement();
                try (Reader reader = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (!json.has("mixins")) {
                        continue;
                    }
                    // Fabric Loader rejects a fabric.mod.json that has no id; this stub accepts
                    // one and keys that mod's configs by the URL of its fabric.mod.json instead.
                    String modId = json.has("id") ? json.get("id").getAsString() : mod.toString();
                    for (JsonElement entry : json.getAsJsonArray("mixins")) {
                        if (entry.isJsonPrimitive()) {
                            configs.put(entry.getAsString(), modId);
                        } else {
                            JsonObject object = entry.getAsJsonObject();
                            String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                            if (!environment.equals("server")) {
                                configs.put(object.get("config").getAsString(), modId);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read fabric.mod.json from the class path", e);
        }
        return configs;
    }

    private static final class MixinClassTransformer implements ClassFileTransformer {

        private final IMixinTransformer transformer;

        MixinClassTransformer(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (loader == null || loader == ClassLoader.getPlatformClassLoader() || className == null
                    || classBeingRedefined != null || isSkipped(className)) {
                return null;
            }
            String name = className.replace('/', '.');
            try {
                byte[] transformed = transformer.transformClassBytes(name, name, classfileBuffer);
                if (transformed == classfileBuffer) return null;
                defineSynthetics(loader, transformed);
                return transformed;
            } catch (Throwable t) {
                System.err.println("Mixin could not transform " + name + ":");
                t.printStackTrace();
                return null;
            }
        }

        /**
         * Classes that Mixin made for the transformed class (a mixin's anonymous classes, renamed
         * into the target's package) are nowhere on the class path: as Fabric Loader's class loader
         * does, the agent has Mixin generate them, and puts them in a jar the class loader searches.
         */
        private void defineSynthetics(ClassLoader loader, byte[] bytes) throws IOException {
            ClassReader reader = new ClassReader(bytes);
            char[] buffer = new char[reader.getMaxStringLength()];
            Map<String, byte[]> generated = new LinkedHashMap<>();
            for (int i = 1; i < reader.getItemCount(); i++) {
                int offset = reader.getItem(i);
                if (offset <= 0 || reader.readByte(offset - 1) != 7) continue;
                String ref = reader.readUTF8(offset, buffer);
                if (ref.startsWith("[") || loader.getResource(ref + ".class") != null) continue;
                byte[] synthetic = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), ref.replace('/', '.'));
                if (synthetic != null) generated.put(ref + ".class", synthetic);
            }
            if (generated.isEmpty()) return;
            File jar = File.createTempFile("mixin-synthetic", ".jar");
            jar.deleteOnExit();
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                for (Map.Entry<String, byte[]> entry : generated.entrySet()) {
                    out.putNextEntry(new JarEntry(entry.getKey()));
                    out.write(entry.getValue());
                }
            }
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar));
        }

        private static boolean isSkipped(String className) {
            for (String prefix : SKIPPED_PACKAGES) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
