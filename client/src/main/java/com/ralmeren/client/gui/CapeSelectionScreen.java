/*
 * Shows a screen split into a cape grid on the left two thirds and a preview panel on the right
 * third. CapeManager supplies the capes, the selected id and drawing helpers. applyFilter copies a
 * filtered subset of CapeManager.getCapes() into capes, and rebuildEntries turns that list into
 * one card button per cape. Each frame the render method lays those buttons out in six columns
 * shifted by scrollOffset and draws the cards itself. It then draws the local player model, or a
 * flat texture of the selected cape when there is no player. The reload listener registered in the
 * constructor is removed in method_25419, which also clears the selection.
 */
package com.ralmeren.client.gui;

import com.ralmeren.cape.CapeCatalog;
import com.ralmeren.client.cape.AnimatedCape;
import com.ralmeren.client.cape.CapeInfo;
import com.ralmeren.client.cape.CapeManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11909;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_6382;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class CapeSelectionScreen extends class_437 {
    /**
     * Screen that method_25419 reopens when this one closes.
     */
    private final class_437 previousScreen;
    /**
     * Filtered view shown in the grid. reload replaces it and applyFilter refills it in place, so
     * its size is the shown count in the header.
     */
    private List<CapeInfo> capes;
    private class_342 searchBox;
    private double scrollOffset = 0;
    /**
     * One entry per cape in capes, in the same order. Their buttons are screen children, so they
     * must be removed before the list is cleared, as rebuildEntries does.
     */
    private final List<CapeEntry> entries = new ArrayList<>();
    /**
     * Chooses which tab test applyFilter uses. False keeps official capes plus the local player's
     * own community capes.
     */
    boolean communityTab = false;
    /**
     * reload calls CapeManager.loadCatalog only while this is false, and sets it first.
     */
    boolean loaded = true;
    /**
     * Preview rotation in degrees, changed by dragging and not bounded.
     */
    private float yaw = 0;
    /**
     * Preview scale, changed by the scroll wheel over the preview and clamped to 20..200.
     */
    private int entitySize = 80;
    /**
     * True if the left button was held in the preview on the previous frame. The first frame of a
     * drag only records the position and adds no rotation.
     */
    private boolean dragging = false;
    private double lastMouseX, lastMouseY;
    /**
     * Preview pitch in degrees, kept within -90..90 by the drag code.
     */
    private float pitch = 0;
    private boolean elytraOn = false;
    private class_339 renameButton, deleteButton;
    /**
     * Cached result of the reflective lookup in drawCustomEntity, shared by all instances. It
     * stays null until a match is found.
     */
    private static Method drawEntityMethod;
    /**
     * Held in a field so the same Runnable instance reaches both addReloadListener and
     * removeReloadListener. A second evaluation of this::reload is not guaranteed to yield the
     * same object.
     */
    private final Runnable reloadListener = this::reload;

    public CapeSelectionScreen(class_437 previous) {
        super(class_2561.method_43470("Capes"));
        this.previousScreen = previous;
        this.capes = new ArrayList<>(CapeManager.getCapes());
        // Each new screen registers its own reload callback, removed when the screen closes.
        CapeManager.addReloadListener(reloadListener);
    }

    /**
     * Re-reads the capes from CapeManager. The filter is reapplied only once the search box
     * exists, because applyFilter reads the box text.
     */
    public void reload() {
        if (!loaded) { loaded = true; CapeManager.loadCatalog(); }
        this.capes = new ArrayList<>(CapeManager.getCapes());
        if (searchBox != null) applyFilter();
    }

    /**
     * Kept across layouts, so a resize re-creates the search box with the same visibility.
     */
    private boolean searchOpen = false;

    /**
     * Builds the widgets for the current width and height: the grid takes the left two thirds and
     * the preview panel the rest.
     */
    @Override
    protected void method_25426() {
        entries.clear();
        // Example: a width of 480 gives 320 pixels of grid and leaves 160 for the preview.
        int availableWidth = this.field_22789 * 2 / 3;

		searchBox = new class_342(this.field_22793, 45, 23, 105, 16, class_2561.method_43470("Search..."));
        // Every text change re-runs applyFilter, which also resets the scroll to the top.
        searchBox.method_1863(s -> applyFilter());
        searchBox.method_1858(false);
        searchBox.method_1862(searchOpen);
        this.method_25429(searchBox);

        class_2960 searchIcon = class_2960.method_60655("ralmeren", "textures/gui/search_icon.png");
        class_2960 searchExpanded = class_2960.method_60655("ralmeren", "textures/gui/search_expanded.png");
        class_2960 searchClose = class_2960.method_60655("ralmeren", "textures/gui/search_close.png");

        // One widget covers both the collapsed icon and the expanded bar, spanning x 20..170.
        // Clicks are tested against fixed 20x20 boxes inside it: the icon at 20..40 and the close
        // square at 150..170.
        this.method_37063(new class_339(20, 20, 150, 20, class_2561.method_43470("")) {
            @Override
            protected void method_48579(class_332 g, int mx, int my, float dt) {
                if (searchOpen) {
                    CapeManager.drawTexture(g, searchExpanded, 20, 20, 0, 0, 130, 20, 130, 20);
                    CapeManager.drawTexture(g, searchClose, 150, 20, 0, 0, 20, 20, 20, 20);
                    searchBox.method_25394(g, mx, my, dt);
                } else {
                    CapeManager.drawTexture(g, searchIcon, 20, 20, 0, 0, 20, 20, 20, 20);
                }
            }
            @Override
            public boolean method_25402(class_11909 click, boolean doubled) {
                double mx = click.comp_4798(), my = click.comp_4799();
                if (click.method_74245() == 0) {
                    // Closed state: only the icon box opens the search and focuses the text box.
                    if (!searchOpen && mx >= 20 && mx <= 40 && my >= 20 && my <= 40) {
                        searchOpen = true;
                        searchBox.method_1862(true);
                        searchBox.method_25365(true);
                        this.method_25354(class_310.method_1551().method_1483());
                        return true;
                    }
                    // Open state: clearing the text fires applyFilter through the responder, after
                    // which the box is hidden and unfocused.
                    if (searchOpen && mx >= 150 && mx <= 170 && my >= 20 && my <= 40) {
                        searchOpen = false;
                        searchBox.method_1852("");
                        searchBox.method_1862(false);
                        searchBox.method_25365(false);
                        this.method_25354(class_310.method_1551().method_1483());
                        return true;
                    }
                }
                return super.method_25402(click, doubled);
            }
            @Override
            protected void method_47399(class_6382 output) {
                this.method_37021(output);
            }
        });

        this.method_37063(new CapeButton(180, 20, 70, 20, class_2561.method_43470("My Capes"), () -> {
            communityTab = false;
            applyFilter();
        }));

        this.method_37063(new CapeButton(260, 20, 70, 20, class_2561.method_43470("Community"), () -> {
            communityTab = true;
            applyFilter();
        }));

        // The right edge sits 20 pixels inside the grid. With 320 pixels of grid the button spans
        // 195..300.
        this.method_37063(new CapeButton(availableWidth - 125, 20, 105, 20, class_2561.method_43470("+ Add Cape"), () -> {
            this.field_22787.method_1507(new UploadScreen(this));
        }, true));
	// Preview panel geometry. The toggle is centred on the panel, 58 pixels above the bottom edge.
	int previewW = field_22789 - availableWidth;
	int previewCenterX = availableWidth + previewW / 2;
	int toggleW = 20;
	int toggleH = 10;
	int toggleY = this.field_22790 - 10 - 48;

	this.method_37063(new class_339(previewCenterX - toggleW / 2, toggleY, toggleW, toggleH, class_2561.method_43470("")) {
		@Override
		protected void method_48579(class_332 g, int mx, int my, float dt) {
			class_2960 toggleTexture = elytraOn
				? class_2960.method_60655("ralmeren", "textures/gui/elytra_on.png")
				: class_2960.method_60655("ralmeren", "textures/gui/elytra_off.png");
			CapeManager.pushMatrix(g);
			CapeManager.translate(g, this.method_46426(), this.method_46427(), 0);
			// The toggle texture is 41x21, scaled to the widget size
			float scaleX = this.field_22758 / 41.0F;
			float scaleY = this.field_22759 / 21.0F;
			CapeManager.scale(g, scaleX, scaleY, 1.0f);
			CapeManager.drawTexture(g, toggleTexture, 0, 0, 0, 0, 41, 21, 41, 21);
			CapeManager.popMatrix(g);
			// The label is drawn 35 pixels left of the toggle, outside the widget's own bounds.
			g.method_25303(class_310.method_1551().field_1772, "Elytra", this.method_46426() - 35, this.method_46427() + 1, 0xFFFFFFFF);
		}

		@Override
		public boolean method_25402(class_11909 click, boolean doubled) {
			// Only flips elytraOn; render passes it to drawCustomEntity every frame.
			if (click.method_74245() == 0 && this.method_49606()) { 
				elytraOn = !elytraOn;
				this.method_25354(class_310.method_1551().method_1483());
				return true;
			}
			return super.method_25402(click, doubled);
		}

		@Override
		protected void method_47399(class_6382 output) {
			this.method_37021(output);
		}
	});
        
        // Lower buttons
        int configY = this.field_22790 - 10; 

        // Acts only when the selected id resolves to a cape. render sets the button's visibility
        // each frame to whether the local player created that community cape.
        renameButton = new CapeButton(previewCenterX - 95, configY - 24, 90, 18, class_2561.method_43470("Rename"), () -> {
            if (CapeManager.getSelectedId() != null) {
                CapeInfo cape = CapeManager.getCape(CapeManager.getSelectedId());
                if (cape != null) {
                    this.field_22787.method_1507(new RenameScreen(this, cape));
                }
            }
        });
        this.method_37063(renameButton);

        // deleteCape gets a callback that reloads this screen's list once CapeManager runs it.
        deleteButton = new CapeButton(previewCenterX + 5, configY - 24, 90, 18, class_2561.method_43470("Delete"), () -> {
            if (CapeManager.getSelectedId() != null) {
                CapeInfo cape = CapeManager.getCape(CapeManager.getSelectedId());
                if (cape != null) {
                    CapeManager.deleteCape(cape.id(), () -> reload());
                }
            }
        });
        this.method_37063(deleteButton);

        // With no prior selection, the equipped cape becomes selected so the preview has something
        // to show.
        if (CapeManager.getSelectedId() == null) {
            CapeManager.setSelectedId(CapeManager.getEquippedCapeId());
        }

        applyFilter();
    }

    private void applyFilter() {
        String filterRaw = searchBox.method_1882().toLowerCase();
        // Cleared in place, so capes must be mutable; the constructor and reload ensure this by
        // copying into an ArrayList.
        capes.clear();
        // The local player's name decides which community capes count as their own on the My Capes
        // tab.
        String localName = this.field_22787.method_1548().method_1676();

        for (CapeInfo c : CapeManager.getCapes()) {
            boolean nameMatch = c.name().toLowerCase().contains(filterRaw);
            boolean tabMatch;
            if (communityTab) {
                // Community tab: only community capes that are both public and published.
                tabMatch = c.community() && "public".equals(c.visibility()) && "published".equals(c.status());
            } else {
                // My Capes tab: every official cape, plus community capes whose creator equals the
                // local name exactly, case included.
                tabMatch = !c.community() || localName.equals(c.creator());
            }
            boolean authMatch;
            if (filterRaw.startsWith("@")) {
                String target = filterRaw.substring(1);
                if (target.equalsIgnoreCase("anonymous")) {
                    authMatch = "anonymous".equalsIgnoreCase(c.attribution());
                } else {
                    authMatch = !"anonymous".equalsIgnoreCase(c.attribution()) && c.creator() != null && c.creator().equalsIgnoreCase(target);
                }
            } else {
                authMatch = nameMatch;
            }
            if (authMatch && tabMatch && !CapeCatalog.isRejected(c.id())) capes.add(c);
        }
        // Reset so a shorter result list never leaves the grid scrolled past its end.
        scrollOffset = 0;
        rebuildEntries();
    }

    /**
     * Removes each old card button from the screen before adding new ones, so buttons do not pile
     * up across filter changes. Entries start at 0,0 because render positions them every frame.
     */
    private void rebuildEntries() {
        for (CapeEntry e : entries) method_37066(e.button);
        entries.clear();
        for (CapeInfo c : capes) {
            CapeEntry e = new CapeEntry(this, 0, 0, c);
            entries.add(e);
            method_37063(e.button);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = click.comp_4798(), my = click.comp_4799();
        if (click.method_74245() == 0 && isInPreviewArea(mx)) {
            CapeInfo cape = CapeManager.getCape(CapeManager.getSelectedId());
            if (cape != null && cape.community() && "public".equals(cape.visibility()) && "published".equals(cape.status())) {
                String name = (cape.creator() != null && !cape.creator().isEmpty()) ? cape.creator() : null;
                if (name != null) {
                    // Creator name line in the preview panel
                    int nameY = this.field_22790 - 10 - 88;
                    // The accepted band runs from 6 above to 22 below the row's y, covering the
                    // 16-pixel head drawn at bottomY - 88 in render.
                    if (my >= nameY - 6 && my <= nameY + 22) {
                        communityTab = true;
                        // Setting the text already runs applyFilter through the responder. The
                        // explicit call below runs it again after the box is shown.
                        searchBox.method_1852("@" + name);
                        searchOpen = true;
                        searchBox.method_1862(true);
                        applyFilter();
                        return true;
                    }
                }
            }
        }
        return super.method_25402(click, doubled);
    }

    /**
     * Clears the shared selection and unregisters the reload listener before returning, so this
     * screen gets no further reload calls.
     */
    @Override
    public void method_25419() {
		CapeManager.setSelectedId(null);
        CapeManager.removeReloadListener(reloadListener);
        this.field_22787.method_1507(previousScreen);
    }

    /**
     * Only x is tested: the preview area is every point right of the two-thirds line, at any
     * height.
     */
    private boolean isInPreviewArea(double mx) {
        int left = this.field_22789 * 2 / 3;
        return mx >= left;
    }

    /**
     * Draws in layers: backgrounds, the non-card widgets, the clipped card grid, the scrollbar,
     * the tooltip, the header count, then the preview panel. Card buttons are laid out and
     * hit-tested here but never drawn by their own renderer.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float dt) {
        int left = this.field_22789 * 2 / 3;

        // Backgrounds
        g.method_25294(0, 0, left, this.field_22790, 0xFF1E1E1E);
        g.method_25294(left, 0, this.field_22789, this.field_22790, 0xFF151515);

        // Drag for rotation (only left-click inside preview)
        boolean leftDown = GLFW.glfwGetMouseButton(
                class_310.method_1551().method_22683().method_4490(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        // Button state is polled from GLFW each frame rather than taken from click events. The
        // bottom 60 pixels, where the toggle and lower buttons sit, are excluded.
        if (leftDown && isInPreviewArea(mx) && my < this.field_22790 - 60) {
            if (dragging) {
                // Example: moving 12 pixels right and 5 up changes yaw by -12 and pitch by +5
                // degrees, with pitch then clamped to ±90.
                float dx = (float) (mx - lastMouseX);
                float dy = (float) (my - lastMouseY);
                yaw -= dx;
                pitch -= dy;
                pitch = Math.max(-90.0F, Math.min(90.0F, pitch));
            }
            dragging = true;
            lastMouseX = mx;
            lastMouseY = my;
        } else {
            dragging = false;
            lastMouseX = mx;
            lastMouseY = my;
        }

        int cols = 6;
        int gap = 10;
        int startX = 20;
        int startY = 60;
        // Example: a grid width of 320 gives (320 - 40 - 50) / 6 = 38 wide and 38 * 100 / 80 = 47
        // tall. A card is never narrower than 20.
        int cardW = Math.max(20, (left - startX * 2 - gap * (cols - 1)) / cols);
        int cardH = cardW * 100 / 80;
        int maxScroll = maxScroll(cardH, gap);
        // Clamped every frame, because a filter change or resize can lower the limit.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
        int index = 0;
        for (CapeEntry e : entries) {
            int col = index % cols;
            int row = index / cols;
            int x = startX + col * (cardW + gap);
            int y = startY + row * (cardH + gap) - (int) scrollOffset;
            e.button.method_46421(x);
            e.button.method_46419(y);
            e.button.method_55445(cardW, cardH);
            // A card is visible while any part of it overlaps the area below startY. It is active
            // only once its top is at most 10 pixels above startY, so cards mostly hidden under
            // the header take no clicks.
            e.button.field_22764 = (y + cardH >= startY && y <= this.field_22790);
            e.button.field_22763 = (y >= startY - 10 && y <= this.field_22790);
            index++;
        }

        // Draws every renderable child except card buttons, which the clipped loop below draws.
        for (var child : this.method_25396()) {
            if (child instanceof class_4068 w) {
                boolean isEntryButton = false;
                for (CapeEntry e : entries) {
                    if (e.button == child) { isEntryButton = true; break; }
                }
                if (!isEntryButton) {
                    w.method_25394(g, mx, my, dt);
                }
            }
        }

        searchBox.method_25394(g, mx, my, dt);

        CapeEntry hovered = null;
        // Clips card drawing to the grid, from 2 pixels above startY to the bottom, until
        // method_44380 below.
        g.method_44379(0, startY - 2, left, this.field_22790);
        for (CapeEntry e : entries) {
            if (!e.button.field_22764) continue;
            int x = e.button.method_46426();
            int y = e.button.method_46427();
            int w = e.button.method_25368();
            int h = e.button.method_25364();
            boolean selected = e.cape.id().equals(CapeManager.getSelectedId());
            // Hover also requires the pointer inside the clipped area, so the hidden part of a
            // card under the header is never hovered.
            boolean hov = e.button.method_25405(mx, my) && my >= startY - 2 && my <= this.field_22790;
            int color = e.cape.color();
            // A colour of zero or opaque black falls back to grey.
            if (color == 0 || color == 0xFF000000) color = 0xFF444444;
            if (hov) {
                // Each channel is raised by 30 and capped at 255. Example: 0xFF444444 becomes
                // 0xFF626262.
                int r = Math.min(255, ((color >> 16) & 0xFF) + 30);
                int gr = Math.min(255, ((color >> 8) & 0xFF) + 30);
                int b = Math.min(255, (color & 0xFF) + 30);
                color = (0xFF << 24) | (r << 16) | (gr << 8) | b;
                hovered = e;
            }
            // The selected card gets a white border 2 pixels wide on each side.
            if (selected) fillRounded(g, x - 2, y - 2, w + 4, h + 4, 0xFFFFFFFF);
            fillRounded(g, x, y, w, h, color);
            if (hov) fillRounded(g, x, y, w, h, 0x44FFFFFF);

            // Render cape preview area
            class_2960 tex = e.cape.texture();
            // Insets follow an 80x100 reference card: 15 and 10 pixels of padding and a 50x80
            // view. Example: a 38x47 card gives pads of 7 and 4 and a 23x37 view.
            int padX = w * 15 / 80;
            int padY = h * 10 / 100;
            int viewW = w * 50 / 80;
            int viewH = h * 80 / 100;
            class_310.method_1551().method_1531().method_4619(tex); // ensure texture ready
            AnimatedCape anim = CapeManager.getAnimatedCape(tex);

            CapeManager.pushMatrix(g);
            CapeManager.translate(g, x + padX, y + padY, 0);

            // Larger textures scale the source region by their size over 64x32. Example: a 128x64
            // texture gives scale 2, so the 10x16 region at 1,1 becomes 20x32 at 2,2, stretched
            // separately in each axis to fill the view.
            if (anim != null) {
                int fullW = anim.getWidth();
                int fullH = anim.getHeight();
                float scaleX = fullW / 64f;
                float scaleY = fullH / 32f;
                int srcW = (int)(10 * scaleX);
                int srcH = (int)(16 * scaleY);
                float scaleW = (float)viewW / srcW;
                float scaleH = (float)viewH / srcH;
                CapeManager.scale(g, scaleW, scaleH, 1.0f);
                CapeManager.drawTexture(g, tex, 0, 0, scaleX, scaleY, srcW, srcH, fullW, fullH);
            } else {
                // Uniform scale by view width, so the height follows the 10:16 ratio rather than
                // viewH. Example: a 23-wide view scales by 2.3, giving 36.8 tall.
                float scale = viewW / 10f;
                CapeManager.scale(g, scale, scale, 1.0f);
                CapeManager.drawTexture(g, tex, 0, 0, 1f, 1f, 10, 16, 64, 32);
            }

            CapeManager.popMatrix(g);

            // Color-matched squares on the corners of the preview
            int pvX = x + padX;
            int pvY = y + padY;
            // top-left
            g.method_25294(pvX, pvY, pvX + 2, pvY + 2, color);
            // top-right
            g.method_25294(pvX + viewW - 2, pvY, pvX + viewW, pvY + 2, color);
            // bottom-left
            g.method_25294(pvX, pvY + viewH - 2, pvX + 2, pvY + viewH, color);
            // bottom-right
            g.method_25294(pvX + viewW - 2, pvY + viewH - 2, pvX + viewW, pvY + viewH, color);

            // The name is centred 16 pixels above the card's bottom edge.
            g.method_25300(this.field_22793, e.cape.name(), x + w / 2, y + h - 16, 0xFFFFFFFF);
        }
        g.method_44380();

        // Scrollbar visual indicator
        if (maxScroll > 0) {
            int sbX = left - 6;
            int sbY = startY;
            int sbH = this.field_22790 - startY - 10;
            // Knob height is the visible share of the track, at least 20. Example: a track of 200
            // with maxScroll 100 gives 200 * 200 / 300 = 133. The knob then travels the remaining
            // 67 pixels as scrollOffset goes from 0 to 100.
            int knobH = Math.max(20, (int)((float) sbH * sbH / (sbH + maxScroll)));
            int knobY = sbY + (int)((float) (sbH - knobH) * (float) scrollOffset / maxScroll);
            g.method_25294(sbX, sbY, sbX + 3, sbY + sbH, 0x22FFFFFF);
            g.method_25294(sbX, knobY, sbX + 3, knobY + knobH, 0x66FFFFFF);
        }

        if (hovered != null) {
            List<class_2561> tip = new ArrayList<>();
            tip.add(class_2561.method_43470(hovered.cape.name()));
            if (!hovered.cape.community()) {
                tip.add(class_2561.method_43470("Official Cape"));
            } else {
                String creatorText = "anonymous".equalsIgnoreCase(hovered.cape.attribution()) ? "Anonymous" : hovered.cape.creator();
                tip.add(class_2561.method_43470("Cape by " + creatorText));
                tip.add(class_2561.method_43470("Community Cape"));
            }
            g.method_51434(this.field_22793, tip, mx, my);
        }

        String headerText = communityTab ? "Community" : "My Capes";
        headerText += " [" + capes.size() + "/" + CapeManager.getCapes().size() + "]";
        // Placed at x 340 or 140 pixels inside the grid's right edge, whichever is smaller, which
        // keeps it 15 pixels left of the Add button's start.
        int countX = Math.min(340, left - 140);
        g.method_25303(this.field_22793, headerText, countX, 26, 0xFFAAAAAA);

        // RIGHT PANEL: Large Cape Preview
		int previewX = left + (this.field_22789 - left) / 2;
		int bottomY = this.field_22790 - 10;
		int panelTop = 30;
		int panelBottom = bottomY - 96;
		// The entity centre is halfway between 30 and bottomY - 96, then 40 pixels lower.
		int entityY = (panelTop + panelBottom) / 2 + 40;
		// With a local player, that player's model is drawn. Otherwise a 120x180 flat preview of
		// the selected cape is drawn, or a prompt if none is selected.
		if (this.field_22787.field_1724 != null) {
			drawCustomEntity(g, previewX, entityY, entitySize, yaw, pitch,
							 this.field_22787.field_1724, elytraOn);
		} else {
			CapeInfo cape = CapeManager.getCape(CapeManager.getSelectedId());
			if (cape == null || cape.texture() == null) {
				g.method_25300(this.field_22793, "Select a cape", previewX, this.field_22790 / 2 - 5, 0xFF888888);
			} else {
				int pw = 120;
				int ph = 180;
				int px = previewX - pw / 2;
				int py = panelTop + 10;
				fillRounded(g, px, py, pw, ph, 0xFF1A1A1A);
				int innerX = px + 2;
				int innerY = py + 2;
				int innerW = pw - 4;
				int innerH = ph - 4; 
				class_310.method_1551().method_1531().method_4619(cape.texture());
				AnimatedCape anim = CapeManager.getAnimatedCape(cape.texture());
				CapeManager.pushMatrix(g);
				CapeManager.translate(g, innerX, innerY, 0);
				if (anim != null) {
					int fullW = anim.getWidth();
					int fullH = anim.getHeight();
					float scaleX = fullW / 64f;
					float scaleYBase = fullH / 32f;
					int srcW = (int)(10 * scaleX);
					int srcH = (int)(16 * scaleYBase);
					float scaleW = (float)innerW / srcW;
					float scaleH = (float)innerH / srcH;
					CapeManager.scale(g, scaleW, scaleH, 1.0f);
					CapeManager.drawTexture(g, cape.texture(), 0, 0, scaleX, scaleYBase, srcW, srcH, fullW, fullH);
				} else {
					// Width and height scale separately to fill the 116x176 inner box: 11.6 by
					// 11.0.
					float scaleW = innerW / 10f;
					float scaleH = innerH / 16f;
					CapeManager.scale(g, scaleW, scaleH, 1.0f);
					CapeManager.drawTexture(g, cape.texture(), 0, 0, 1f, 1f, 10, 16, 64, 32);
				}
				CapeManager.popMatrix(g);
				g.method_25300(this.field_22793, cape.name(), previewX, py + ph + 6, 0xFFFFFFFF);
			}
		}
		// Shown for any public community cape, whatever its status. Anonymous attribution uses a
		// fixed head texture and the label Anonymous.
		CapeInfo selCape = CapeManager.getCape(CapeManager.getSelectedId());
		if (selCape != null && selCape.community() && "public".equalsIgnoreCase(selCape.visibility())) {
			boolean isAnon = "anonymous".equalsIgnoreCase(selCape.attribution());
			String creatorName = isAnon ? "Anonymous" : selCape.creator();
			if (creatorName != null && !creatorName.isEmpty()) {
				// The pill is the 16-pixel head, a 4-pixel gap and the text width, centred on
				// previewX.
				int pillWidth = 20 + this.field_22793.method_1727(creatorName);
				int pillX = previewX - pillWidth / 2;
				int pillY = bottomY - 88;
				class_2960 headTex = isAnon ? CapeManager.getHeadTexture("MHF_Question") : CapeManager.getHeadTexture(selCape.creator());
				CapeManager.drawTexture(g, headTex, pillX, pillY, 0, 0, 16, 16, 16, 16);
				g.method_25303(this.field_22793, creatorName, pillX + 20, pillY + 4, 0xFFFFFFFF);
			}
		}
		g.method_25300(this.field_22793, "§7Drag to rotate • Scroll to zoom", previewX, bottomY - 64, 0xFF666666);
		// Recomputed every frame. When nothing is selected, the buttons keep their last
		// visibility.
		if (selCape != null && renameButton != null && deleteButton != null) {
			String local = this.field_22787.method_1548().method_1676();
			boolean owns = selCape.community() && local.equals(selCape.creator());
			renameButton.field_22764 = owns;
			deleteButton.field_22764 = owns;
		}
    }

    /**
     * Fakes rounded corners with seven rectangles: a full-height centre strip, two side strips
     * shortened by 2 at each end, and one pixel on each diagonal. This leaves a 3-pixel notch at
     * each outer corner. w and h must be at least 4 for the strips to have non-negative size.
     */
    public static void fillRounded(class_332 g, int x, int y, int w, int h, int color) {
        g.method_25294(x + 2, y, x + w - 2, y + h, color);
        g.method_25294(x, y + 2, x + 2, y + h - 2, color);
        g.method_25294(x + w - 2, y + 2, x + w, y + h - 2, color);
        g.method_25294(x + 1, y + 1, x + 2, y + 2, color);
        g.method_25294(x + w - 2, y + 1, x + w - 1, y + 2, color);
        g.method_25294(x + 1, y + h - 2, x + 2, y + h - 1, color);
        g.method_25294(x + w - 2, y + h - 2, x + w - 1, y + h - 1, color);
    }

//  Draw entity preview with cape
	public static void drawCustomEntity(class_332 g, int x, int y, int scale, float yaw, float pitch, class_1309 entity, boolean showElytra) {
		if (entity == null) return;
		class_1799 originalChestItem = class_1799.field_8037;
		if (entity instanceof class_1657 player) {
			// Saved before slot 38 is overwritten, so it can be put back after drawing.
			originalChestItem = player.method_6118(class_1304.field_6174); 
			if (showElytra) {
				player.method_31548().method_5447(38, new class_1799(class_1802.field_8833));
			} else {
				player.method_31548().method_5447(38, class_1799.field_8037);
			}
		} else {
			if (showElytra) {
				entity.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8833));
			} else {
				entity.method_5673(class_1304.field_6174, class_1799.field_8037);
			}
		}
		// Example: scale 80 gives a box from x-80 to x+80 and from y-160 to y+160.
		int left = x - scale, top = y - scale * 2, right = x + scale, bottom = y + scale * 2;
		g.method_44379(left, top, right, bottom);

		// Saved so the live entity gets its own rotations back after the preview.
		float oldYaw = entity.field_6283;
		float oldRotY = entity.method_36454();
		float oldRotX = entity.method_36455();
		float oldHeadYaw = entity.field_6241;
		float oldBodyYaw = entity.field_6259;
		entity.field_6283 = yaw;
		entity.method_36456(yaw);
		entity.method_36457(-pitch);
		entity.field_6241 = yaw;
		entity.field_6259 = yaw;

		// A half turn about Z combined with the pitch converted to radians about X. Example: pitch
		// 30 gives a tilt of about 0.52 rad.
		Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
		Quaternionf headRotation = new Quaternionf().rotateX(pitch * (float) Math.PI / 180);
		rotation.mul(headRotation);

		try {
			Method drawEntity = drawEntityMethod;
			if (drawEntity == null) {
				// Takes the first declared method, in reflection order, whose signature matches.
				// setAccessible allows calling it even if it is not public.
				for (Method m : class_490.class.getDeclaredMethods()) {
					if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == class_1309.class
						&& class_10017.class.isAssignableFrom(m.getReturnType())) {
						drawEntity = m; break;
					}
				}
				if (drawEntity != null) {
					drawEntity.setAccessible(true);
					drawEntityMethod = drawEntity;
				}
			}
			// Throwing here sends a failed lookup into the same fallback as any failure of invoke.
			if (drawEntity == null) throw new NoSuchMethodException("drawEntity not found");
			// The view centre is lifted to half the entity height plus 0.0625.
			g.method_70856((class_10017) drawEntity.invoke(null, entity), scale,
					new Vector3f(0.0F, entity.method_17682() / 2.0F + 0.0625F, 0.0F), rotation, headRotation,
					left, top, right, bottom);
		} catch (Exception ex) {
			ex.printStackTrace();
			// The fallback uses the same box and scale as the main path.
			class_490.method_2486(g, left, top, right, bottom, scale, 0.0625f, x, y, entity);
		}

		// Restore
		entity.field_6283 = oldYaw;
		entity.method_36456(oldRotY);
		entity.method_36457(oldRotX);
		entity.field_6241 = oldHeadYaw;
		entity.field_6259 = oldBodyYaw;
		g.method_44380();
		if (entity instanceof class_1657 player) {
			if (originalChestItem != null) {
				player.method_31548().method_5447(38, originalChestItem);
			}
		}
	}

    /**
     * The limit is content height minus visible height, where the visible height is the window
     * height less 60 for the header and 30 at the bottom. Example: 25 capes make 5 rows, and
     * 47-pixel cards with gap 10 give 5 * 57 - 10 = 275. In a 300-tall window 210 is visible, so
     * the limit is 65. An empty list returns 0.
     */
    private int maxScroll(int cardH, int gap) {
        int cols = 6;
        int rows = (capes.size() + cols - 1) / cols;
        if (rows <= 0) return 0;
        int contentHeight = rows * (cardH + gap) - gap;
        int visible = this.field_22790 - 60 - 30;
        int ms = contentHeight - visible;
        if (ms < 0) ms = 0;
        return ms;
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double amount) {
        if (isInPreviewArea(mx)) {
            entitySize += (int) (amount * 10.0);
            entitySize = Math.max(20, Math.min(200, entitySize));
            return true;
        }
        int cols = 6;
        int gap = 10;
        int sx = 20;
        int availableWidth = this.field_22789 * 2 / 3;
        int cardW = Math.max(20, (availableWidth - sx * 2 - gap * (cols - 1)) / cols);
        int maxS = maxScroll(cardW * 100 / 80, gap);
        scrollOffset -= amount * 35;
        if (scrollOffset > maxS) scrollOffset = maxS;
        if (scrollOffset < 0) scrollOffset = 0;
        return true;
    }

    /**
     * Pairs a cape with its card button. The button is created at 80x100, but render moves and
     * resizes it each frame. A click selects the cape and applies it through CapeManager.
     */
    @Environment(EnvType.CLIENT)
    private class CapeEntry {
        private final CapeInfo cape;
        public final class_4185 button;

        public CapeEntry(CapeSelectionScreen screen, int x, int y, CapeInfo cape) {
            this.cape = cape;
            this.button = class_4185.method_46430(class_2561.method_43470(""), (btn) -> {
                CapeManager.setSelectedId(cape.id());
                CapeManager.applyCape(cape);
            })
				.method_46434(x, y, 80, 100) 
				.method_46431(); 
        }
    }
}
