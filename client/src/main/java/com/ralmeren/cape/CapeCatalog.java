package com.ralmeren.cape;

import com.ralmeren.client.cape.CapeInfo;
import com.ralmeren.client.cape.CapeManager;

/**
 * Moderation rules over the catalog as the manager last loaded it.
 */
public final class CapeCatalog {
    private CapeCatalog() {}

    /** True for a cape the API lists with status "rejected". */
    public static boolean isRejected(String id) {
        CapeInfo cape = CapeManager.getCape(id);
        return cape != null && "rejected".equals(cape.status());
    }
}
