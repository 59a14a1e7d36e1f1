package com.ralmeren.client.cape;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public record CapeDefinition(
        String id,
        String name,
        Identifier texture,
        boolean community,
        int color,
        String creator,
        String visibility,
        String attribution,
        String status) {

    public CapeDefinition(String id, String name, Identifier texture, boolean community) {
        this(id, name, texture, community, 0xFFFFFFFF, null, "public", "published", "published");
    }

    public CapeDefinition(String id, String name, Identifier texture, boolean community, int color) {
        this(id, name, texture, community, color, "System", "public", "published", "published");
    }

    public CapeDefinition(String id, String name, Identifier texture, boolean community, int color, String creator) {
        this(id, name, texture, community, color, creator, "public", "published", "published");
    }
}
