/*
 * Holds one catalog cape as an immutable record: its id, name, texture id, community flag, ARGB
 * color, creator, visibility, attribution and moderation status.
 */
package com.ralmeren.client.cape;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public record CapeInfo(
        String id,
        String name,
        class_2960 texture,
        boolean community,
        int color,
        String creator,
        String visibility,
        String attribution,
        String status) {

    /**
     * The shorter forms fill defaults: color 0xFFFFFFFF, visibility "public", attribution and
     * status "published"; this one leaves creator null.
     */
    public CapeInfo(String id, String name, class_2960 texture, boolean community) {
        this(id, name, texture, community, 0xFFFFFFFF, null, "public", "published", "published");
    }

    /**
     * Here creator defaults to "System".
     */
    public CapeInfo(String id, String name, class_2960 texture, boolean community, int color) {
        this(id, name, texture, community, color, "System", "public", "published", "published");
    }

    public CapeInfo(String id, String name, class_2960 texture, boolean community, int color, String creator) {
        this(id, name, texture, community, color, creator, "public", "published", "published");
    }
}
