// Stand-in for Fabric Loader: only what the mod and the stand-in host call.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The game runs in the working directory, as Fabric's launch does by default. */
    public Path getGameDir() { return Path.of("").toAbsolutePath(); }

    public Path getConfigDir() { return getGameDir().resolve("config"); }
}
