// Stand-in for Fabric: only what the mod and the stand-in host call.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
