/*
 * Shows the capes from CapeLibrary in a scrollable six-column grid on the left two thirds of the
 * window, and a preview panel on the right third that draws the player wearing the selected cape.
 * The constructor copies the library list and asks the library to refresh online capes, with
 * reload as the callback. init builds the toolbar and preview widgets, then calls updateSearch,
 * which refills filteredCapes and rebuilds one grid button per cape. Each frame,
 * extractRenderState places those buttons from the current width and scroll offset, draws the
 * cells itself, and turns left-drag in the right panel into preview rotation. The preview cape id
 * lives in CapeLibrary and is shared by grid clicks, Rename/Delete and the creator box.
 */
package com.ralmeren.client.gui;

import com.ralmeren.cape.CapeCatalog;
import com.ralmeren.client.cape.AnimatedCapeTexture;
import com.ralmeren.client.cape.CapeInfo;
import com.ralmeren.client.cape.CapeLibrary;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CapeLibraryScreen extends Screen {
    private final Screen parent;
    /**
     * A private copy of the library list, so the clear and refill in updateSearch never alter the
     * list that CapeLibrary.all() returns.
     */
    private List<CapeInfo> filteredCapes;
    private EditBox searchBox;
    /**
     * Vertical pixel offset of the grid. It is clamped to [0, computeMaxScroll] both while
     * rendering and in mouseScrolled, and updateSearch resets it to 0 whenever the filter changes.
     */
    private double scrollAmount = 0;


    /**
     * Holds one entry per filtered cape, in the same order, so entry i lands in column i % 6 and
     * row i / 6. The buttons are registered with addWidget only, so they take clicks but are drawn
     * by this screen's own cell loop.
     */
    private final List<CapeGridItem> gridItems = new ArrayList<>();


    /**
     * Chooses which visibility rule updateSearch applies: false is the "My Capes" tab and true is
     * the "Community" tab.
     */
    boolean showCommunityCapes = false;


    /**
     * Yaw in degrees given to the preview player. Horizontal drag distance is subtracted from it,
     * and it is never wrapped or clamped.
     */
    private float previewRotation = 0.0f;
    /**
     * Passed as the entity scale to drawCustomEntity. Scrolling over the right panel changes it in
     * steps of 10 within the range 20 to 200.
     */
    private int previewScale = 80;
    /**
     * True when the left button was already held in the preview area on the previous frame. On the
     * first pressed frame no delta is applied, which stops the model from jumping to the cursor.
     */
    private boolean draggingPreview = false;
    private double lastDragX;
    private double lastDragY;
    /**
     * Vertical tilt in degrees, clamped to [-90, 90] after every drag step.
     */
    private float previewPitch = 0.0f;
    private boolean showElytra = false;
    /**
     * Kept so extractRenderState can show or hide these buttons each frame depending on whether
     * the user owns the preview cape.
     */
    private AbstractWidget renameButton;
    private AbstractWidget deleteButton;


    /**
     * Reflective handles found on first use and cached in static fields, so the lookup is shared
     * by every instance of this screen.
     */
    private static Method drawEntityRenderStateMethod;
    private static Method guiGraphicsEntityMethod;

    public CapeLibraryScreen(Screen parent) {
        super(Component.literal("Capes"));
        this.parent = parent;
        // Starting list until the online refresh finishes. The refresh callback reload replaces it
        // later.
        this.filteredCapes = new ArrayList<>(CapeLibrary.all());

        // Refresh online capes, then reload the list
        CapeLibrary.refreshOnlineCapes(this::reload);
    }

    /** Refresh the list from the library. */
    public void reload() {
        this.filteredCapes = new ArrayList<>(CapeLibrary.all());
        // searchBox exists only after init. Before that, reload just replaces the list, and init
        // later runs the filter.
        if (this.searchBox != null) {
            updateSearch();
        }
    }

    @Override
    protected void init() {
        // init can run again (for example on resize), so the old grid entries are dropped to keep
        // gridItems in step with the widgets being rebuilt.
        this.gridItems.clear();

        int rightPanelX = width * 2 / 3;


        // Placed inside the 130 px expanded-bar texture drawn by the wrapper widget below. It has
        // no border because that texture serves as its frame. Every edit reruns updateSearch
        // through the responder.
        this.searchBox = new EditBox(this.font, 45, 23, 105, 16, Component.literal("Search..."));
        this.searchBox.setResponder(s -> updateSearch());
        this.searchBox.setBordered(false);
        // Restores the open or closed state when init runs again. searchExpanded is a field, so it
        // is already initialised here even though it is declared further down.
        this.searchBox.setVisible(this.searchExpanded);
        this.addWidget(this.searchBox);


        Identifier searchIcon = Identifier.fromNamespaceAndPath("ralmeren", "textures/gui/search_icon.png");
        Identifier searchExpandedTex = Identifier.fromNamespaceAndPath("ralmeren", "textures/gui/search_expanded.png");
        Identifier searchClose = Identifier.fromNamespaceAndPath("ralmeren", "textures/gui/search_close.png");

        // Wrapper covering 20..170 by 20..40. When closed it draws the 20 px search icon; when
        // open it draws the bar, the close icon at x 150 and the search box. Its click handler
        // tests the same hard-coded rectangles.
        this.addRenderableWidget(new AbstractWidget(20, 20, 150, 20, Component.literal("")) {
            @Override
            protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                if (CapeLibraryScreen.this.searchExpanded) {

                    CapeLibrary.drawTexture(graphics, searchExpandedTex, 20, 20, 0, 0, 130, 20, 130, 20);

                    CapeLibrary.drawTexture(graphics, searchClose, 150, 20, 0, 0, 20, 20, 20, 20);

                    CapeLibraryScreen.this.searchBox.extractRenderState(graphics, mouseX, mouseY, partialTick);
                } else {

                    CapeLibrary.drawTexture(graphics, searchIcon, 20, 20, 0, 0, 20, 20, 20, 20);
                }
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                double mx = event.x();
                double my = event.y();
                if (event.button() == 0) {
                    // Opens the bar only when it is closed and the left click falls inside the
                    // 20x20 icon. Focusing the box lets typing go straight into it.
                    if (!CapeLibraryScreen.this.searchExpanded && mx >= 20 && mx <= 40 && my >= 20 && my <= 40) {
                        CapeLibraryScreen.this.searchExpanded = true;
                        CapeLibraryScreen.this.searchBox.setVisible(true);
                        CapeLibraryScreen.this.searchBox.setFocused(true);
                        playDownSound(Minecraft.getInstance().getSoundManager());
                        return true;
                    }
                    // The close icon clears the query before hiding the box, so the next time the
                    // bar opens it starts empty.
                    if (CapeLibraryScreen.this.searchExpanded && mx >= 150 && mx <= 170 && my >= 20 && my <= 40) {
                        CapeLibraryScreen.this.searchExpanded = false;
                        CapeLibraryScreen.this.searchBox.setValue("");
                        CapeLibraryScreen.this.searchBox.setVisible(false);
                        CapeLibraryScreen.this.searchBox.setFocused(false);
                        playDownSound(Minecraft.getInstance().getSoundManager());
                        return true;
                    }
                }
                // Clicks outside both icons go to the default widget handling.
                return super.mouseClicked(event, doubleClick);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput narration) {
                this.defaultButtonNarrationText(narration);
            }
        });


        // The tabs only switch the visibility rule and refilter. The current query is kept.
        this.addRenderableWidget(new CustomTexturedButton(180, 20, 70, 20, Component.literal("My Capes"), () -> {
            showCommunityCapes = false;
            updateSearch();
        }));

        this.addRenderableWidget(new CustomTexturedButton(260, 20, 70, 20, Component.literal("Community"), () -> {
            showCommunityCapes = true;
            updateSearch();
        }));

        // Sits 125 px left of the right panel's edge. It opens the upload screen with this screen
        // as its parent.
        this.addRenderableWidget(new CustomTexturedButton(rightPanelX - 125, 20, 105, 20, Component.literal("+ Add Cape"), () -> {
            this.minecraft.setScreenAndShow(new CapeUploadScreen(this));
        }, true));


        // Preview pane toggles (above Rename/Delete)
        int panelX = width * 2 / 3;
        // Both toggles are 20x10 and centred horizontally in the right panel: Elytra at bottomY -
        // 90 and Wavey at bottomY - 70.
        int panelWidth = width - panelX;
        int toggleW = 20;
        int toggleH = 10;
        int padding = 10;
        int bottomY = height - padding;

        this.addRenderableWidget(new AbstractWidget(panelX + panelWidth / 2 - toggleW / 2, bottomY - 90, toggleW, toggleH, Component.literal("")) {
            @Override
            protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                Identifier tex = showElytra ? Identifier.fromNamespaceAndPath("ralmeren", "textures/gui/elytra_on.png")
                        : Identifier.fromNamespaceAndPath("ralmeren", "textures/gui/elytra_off.png");
                CapeLibrary.pushMatrix(graphics);
                CapeLibrary.translate(graphics, this.getX(), this.getY(), 0);
                // Shrinks the 41x21 texture to the widget size, 20/41 by 10/21, about half size.
                // The label is drawn 35 px to the left.
                CapeLibrary.scale(graphics, this.width / 41f, this.height / 21f, 1f);
                CapeLibrary.drawTexture(graphics, tex, 0, 0, 0, 0, 41, 21, 41, 21);
                CapeLibrary.popMatrix(graphics);
                graphics.text(Minecraft.getInstance().font, "Elytra", this.getX() - 35, this.getY() + 1, 0xFFFFFFFF);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                double mx = event.x();
                double my = event.y();
                int b = event.button();
                boolean hit = isMouseOver(mx, my);
                // The hit area is widened 40 px to the left so clicking the label also toggles.
                // For example, a widget at x = 400 accepts clicks from x = 360 to x = 420.
                if (!hit && mx >= this.getX() - 40 && mx <= this.getX() + this.width && my >= this.getY() && my <= this.getY() + this.height) hit = true;
                if (b == 0 && hit) {
                    // The flag is passed to drawCustomEntity each frame, where it decides the
                    // preview's chest equipment.
                    CapeLibraryScreen.this.showElytra = !CapeLibraryScreen.this.showElytra;
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
                return super.mouseClicked(event, doubleClick);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput narration) { this.defaultButtonNarrationText(narration);}
        });

        this.addRenderableWidget(new AbstractWidget(panelX + panelWidth / 2 - toggleW / 2, bottomY - 70, toggleW, toggleH, Component.literal("")) {
            @Override
            protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                // The state is read from CapeLibrary on every frame rather than from a screen
                // field, so the toggle always shows the library's current setting.
                Identifier tex = CapeLibrary.isWaveyCapesEnabled()
                        ? Identifier.fromNamespaceAndPath("ralmeren", "textures/gui/elytra_on.png")
                        : Identifier.fromNamespaceAndPath("ralmeren", "textures/gui/elytra_off.png");
                CapeLibrary.pushMatrix(graphics);
                CapeLibrary.translate(graphics, this.getX(), this.getY(), 0);
                CapeLibrary.scale(graphics, this.width / 41f, this.height / 21f, 1f);
                CapeLibrary.drawTexture(graphics, tex, 0, 0, 0, 0, 41, 21, 41, 21);
                CapeLibrary.popMatrix(graphics);
                graphics.text(Minecraft.getInstance().font, "Wavey", this.getX() - 35, this.getY() + 1, 0xFFFFFFFF);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                double mx = event.x();
                double my = event.y();
                int b = event.button();
                boolean hit = isMouseOver(mx, my);
                if (!hit && mx >= this.getX() - 40 && mx <= this.getX() + this.width && my >= this.getY() && my <= this.getY() + this.height) hit = true;
                if (b == 0 && hit) {
                    // Flips the library-wide setting directly. This screen keeps no copy of it.
                    CapeLibrary.setWaveyCapesEnabled(!CapeLibrary.isWaveyCapesEnabled());
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
                return super.mouseClicked(event, doubleClick);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput narration) { this.defaultButtonNarrationText(narration);}
        });


        // Preview Actions (Rename / Delete)
        int actionBtnW = 90;
        int actionBtnH = 18;
        int gap = 10;
        // The Rename/Delete row sits 8 px above the bottom padding. Two 90 px buttons with a 10 px
        // gap are centred on the panel centre cx, giving spans cx-95..cx-5 and cx+5..cx+95.
        int topBtnY = bottomY - actionBtnH - 8;

        // Left: Rename
        renameButton = this.addRenderableWidget(new CustomTexturedButton(
                panelX + panelWidth / 2 - actionBtnW - gap / 2,
                topBtnY,
                actionBtnW,
                actionBtnH,
                Component.literal("Rename"),
                () -> {
                    // Acts on the preview cape, not the equipped one. Nothing happens when there
                    // is no preview id or the library has no cape with that id.
                    CapeInfo c = CapeLibrary.previewCapeId() != null
                            ? CapeLibrary.byId(CapeLibrary.previewCapeId()) : null;
                    if (c != null) {
                        this.minecraft.setScreenAndShow(new CapeRenameScreen(CapeLibraryScreen.this, c));
                    }
                }
        ));

        // Right: Delete
        deleteButton = this.addRenderableWidget(new CustomTexturedButton(
                panelX + panelWidth / 2 + gap / 2,
                topBtnY,
                actionBtnW,
                actionBtnH,
                Component.literal("Delete"),
                () -> {
                    CapeInfo c = CapeLibrary.previewCapeId() != null
                            ? CapeLibrary.byId(CapeLibrary.previewCapeId()) : null;
                    if (c != null) {
                        // Passes reload as the callback, so the list is rebuilt from the library
                        // after the delete.
                        CapeLibrary.deleteCape(c.id(), () -> reload());
                    }
                }
        ));


        // onClose clears the preview id, so each fresh opening starts by previewing the equipped
        // cape. A re-init keeps the current preview.
        if (CapeLibrary.previewCapeId() == null) {
            CapeLibrary.setPreviewCapeId(CapeLibrary.equippedCapeId());
        }

        updateSearch();
    }

    private void updateSearch() {
        // Lowercased once, so the name test is a case-insensitive substring match. An empty query
        // matches every name.
        String q = this.searchBox.getValue().toLowerCase();
        this.filteredCapes.clear();
        String myUser = this.minecraft.getUser().getName();

        for (CapeInfo cape : CapeLibrary.all()) {
            // Base match
            boolean match = cape.name().toLowerCase().contains(q);


            boolean visible;
            // Community shows only capes that are community, "public" and "published". My Capes
            // shows every non-community cape plus community capes whose creator exactly equals the
            // user name, case included.
            if (showCommunityCapes) {

                visible = cape.community() && "public".equals(cape.visibility()) && "published".equals(cape.status());

            } else {

                visible = !cape.community() || myUser.equals(cape.creator());
            }


            // A query starting with "@" replaces the name test with a creator test. "@anonymous"
            // finds capes with anonymous attribution. Any other name matches creators
            // case-insensitively but skips anonymous capes, so their creator is not exposed. For
            // example, "@Steve" becomes "steve" and matches creator "Steve" unless the attribution
            // is anonymous.
            if (q.startsWith("@")) {
                String creatorQuery = q.substring(1);
                if (creatorQuery.equalsIgnoreCase("anonymous")) {
                    match = "anonymous".equalsIgnoreCase(cape.attribution());
                } else {
                    match = !"anonymous".equalsIgnoreCase(cape.attribution())
                            && cape.creator() != null
                            && cape.creator().equalsIgnoreCase(creatorQuery);
                }
            }

            // Capes rejected in CapeCatalog are left out on both tabs, whatever the query.
            if (match && visible && !CapeCatalog.isRejected(cape.id())) {
                this.filteredCapes.add(cape);
            }
        }
        // The list length may have changed, so scrolling restarts at the top and the grid buttons
        // are rebuilt.
        this.scrollAmount = 0;
        updateGridItems();
    }

    /**
     * Whether the search bar is open. It is read by the wrapper widget, the category label and the
     * creator-box click.
     */
    private boolean searchExpanded = false;

    private void updateGridItems() {
        // Old buttons are removed from the screen's children before being dropped, so buttons for
        // capes no longer listed stop receiving clicks.
        for (CapeGridItem item : this.gridItems) this.removeWidget(item.button);
        this.gridItems.clear();

        for (CapeInfo cape : this.filteredCapes) {

            // Created at 0,0 with a placeholder size. Their real position and size are set every
            // frame in extractRenderState.
            CapeGridItem item = new CapeGridItem(this, 0, 0, cape);
            this.gridItems.add(item);
            this.addWidget(item.button);
        }

    }




    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first. The creator-box check runs only when none of them used it.
        if (super.mouseClicked(event, doubleClick)) return true;
        double mx = event.x();
        double my = event.y();

        // Right-panel: click on artist name box to filter by @creator
        if (event.button() == 0 && isInRightPanel(mx)) {
            // This hit test repeats the geometry used to draw the creator box: 20 + text width
            // wide, centred on the right panel, top at height - 124, 16 tall. For width 900, cx =
            // 750, so a 40 px name spans x 720 to 780.
            CapeInfo c = CapeLibrary.previewCapeId() != null
                    ? CapeLibrary.byId(CapeLibrary.previewCapeId()) : null;
            if (c != null && c.community() && "public".equalsIgnoreCase(c.visibility())) {
                boolean anonymous = "anonymous".equalsIgnoreCase(c.attribution());
                String display = anonymous ? "Anonymous" : c.creator();
                if (display != null && !display.isEmpty()) {

                    int totalW = 20 + this.font.width(display);
                    int cx = width * 2 / 3 + (width - width * 2 / 3) / 2;
                    int left = cx - totalW / 2;
                    int top = height - 10 - 114;
                    int right = left + totalW;
                    int bottom = top + 16;
                    if (mx >= left && mx <= right && my >= top && my <= bottom) {

                        // Clicking the creator switches to the Community tab and fills in "@name"
                        // or "@Anonymous". The explicit updateSearch makes sure the grid reflects
                        // the new tab and query.
                        this.showCommunityCapes = true;

                        this.searchBox.setValue(anonymous ? "@Anonymous" : ("@" + c.creator()));
                        this.searchExpanded = true;
                        this.searchBox.setVisible(true);
                        updateSearch();
                        return true;
                    }
                }
            }
        }
        // Clicks that no widget and no creator box used are reported as unhandled.
        return false;
    }

    @Override
    public void onClose() {
        // Clears the shared preview id so the next opening starts from the equipped cape, then
        // returns to the parent screen.
        CapeLibrary.setPreviewCapeId(null);
        this.minecraft.setScreenAndShow(this.parent);
    }

    private boolean isInRightPanel(double x) {
        // The right panel is the last third of the width, found with integer division as
        // everywhere else in this class.
        return x >= this.width * 2 / 3;
    }

    /**
     * Per frame: update the drag rotation, lay out the grid buttons, draw the non-grid widgets,
     * draw the clipped cells with a hover tooltip, then the scrollbar, the category label, the
     * preview, the creator box, the hint and the Rename/Delete visibility.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int rightPanelStart = this.width * 2 / 3;

        graphics.fill(0, 0, rightPanelStart, this.height, 0xff1e1e1e);
        graphics.fill(rightPanelStart, 0, this.width, this.height, 0xff151515);


        // Dragging only counts in the right panel above the bottom 60 px, which hold the controls.
        // The previous mouse position is stored on every frame, so each step uses only the
        // movement since the last frame.
        if (Minecraft.getInstance().mouseHandler.isLeftPressed() && isInRightPanel(mouseX) && mouseY < this.height - 60) {
            if (draggingPreview) {
                float dx = (float)(mouseX - this.lastDragX);
                float dy = (float)(mouseY - this.lastDragY);
                this.previewRotation -= dx;
                this.previewPitch -= dy;
                this.previewPitch = Math.max(-90.0f, Math.min(90.0f, this.previewPitch));
            }
            draggingPreview = true;
        } else {
            draggingPreview = false;
        }
        this.lastDragX = mouseX;
        this.lastDragY = mouseY;


        int COLUMNS = 6;
        int GAP = 10;
        int MARGIN = 20;
        int innerW = rightPanelStart - MARGIN * 2;
        // Six columns share the grid width minus 20 px margins and 10 px gaps. For width 960:
        // panel 640, inner 600, cell (600-50)/6 = 91 wide and 9100/80 = 113 tall. Cells are never
        // narrower than 20.
        int cellW = Math.max(20, (innerW - ((COLUMNS - 1) * GAP)) / COLUMNS);
        int cellH = (cellW * 100) / 80; // keep 80:100 texture aspect ratio

        int top = 60;
        // Clamped again here because a resize or a new filter can shrink the maximum since the
        // last scroll.
        int maxScroll = computeMaxScroll(cellH, GAP);
        if (scrollAmount > maxScroll) scrollAmount = maxScroll;
        if (scrollAmount < 0) scrollAmount = 0;

        for (int i = 0; i < gridItems.size(); i++) {
            CapeGridItem item = gridItems.get(i);
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = MARGIN + col * (cellW + GAP);
            int y = top + row * (cellH + GAP) - (int) scrollAmount;

            item.button.setX(x);
            item.button.setY(y);
            item.button.setSize(cellW, cellH);

            // A cell is drawn while any part of it is below the toolbar line. It stays clickable
            // only until its top passes 10 px above that line.
            item.button.visible = y + cellH >= top && y <= this.height;
            item.button.active = y >= top - 10 && y <= this.height;
        }

        // Draws every other child widget by hand. Grid buttons are recognised by identity and
        // skipped, because the cell loop below draws them.
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof Renderable r)) continue;

            boolean isGridButton = false;
            for (CapeGridItem ri : gridItems) if (ri.button == child) { isGridButton = true; break; }
            if (isGridButton) continue;

            r.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        this.searchBox.extractRenderState(graphics, mouseX, mouseY, partialTick);

        CapeGridItem hovered = null;
        // The scissor clips cells scrolled under the toolbar to the area below y = top - 2 in the
        // left panel.
        graphics.enableScissor(0, top - 2, rightPanelStart, this.height);
        for (CapeGridItem item : gridItems) {
            if (!item.button.visible) continue;

            int x = item.button.getX();
            int y = item.button.getY();
            int w = item.button.getWidth();
            int h = item.button.getHeight();
            // The white 2 px outline marks the cell whose id matches the shared preview id.
            boolean isEquipped = item.cape.id().equals(CapeLibrary.previewCapeId());
            boolean isHovered = item.button.isHovered() && mouseY >= top - 2 && mouseY <= this.height;

            // The cell background is the cape's colour. A colour of 0 or opaque black falls back
            // to grey 0xFF444444.
            int bgColor = item.cape.color() == 0 ? 0xFF444444 : item.cape.color();
            if (bgColor == 0xFF000000) bgColor = 0xFF444444;

            if (isHovered) {
                // Hover lightens each channel by 30, capped at 255, and forces full alpha. For
                // example, 0xFF444444 becomes 0xFF626262.
                int r = Math.min(255, ((bgColor >> 16) & 0xFF) + 30);
                int g = Math.min(255, ((bgColor >> 8) & 0xFF) + 30);
                int b = Math.min(255, (bgColor & 0xFF) + 30);
                bgColor = 0xFF000000 | (r << 16) | (g << 8) | b;
                hovered = item;
            }

            if (isEquipped) {
                fillRounded(graphics, x - 2, y - 2, w + 4, h + 4, 0xFFFFFFFF);
            }
            fillRounded(graphics, x, y, w, h, bgColor);

            if (isHovered) {
                fillRounded(graphics, x, y, w, h, 0x44FFFFFF);
            }

            Identifier tex = item.cape.texture();

            int texOriginalW = 10;
            int texOriginalH = 16;
            float u = 0, v = 0;

            // The cape image takes 50/80 of the cell width and 65/100 of its height, offset 15/80
            // and 10/100. A 91x113 cell gives a 56x73 image at offset 17,11.
            int tw = (w * 50) / 80;
            int th = (h * 65) / 100;

            int tx = x + (w * 15) / 80;
            int ty = y + (h * 10) / 100;

            // The returned texture is unused. The call is made only for its effect on the texture
            // manager before the draw.
            Minecraft.getInstance().getTextureManager().getTexture(tex);
            AnimatedCapeTexture ani = CapeLibrary.getAnimatedTexture(tex);

            {
                CapeLibrary.pushMatrix(graphics);
                CapeLibrary.translate(graphics, tx, ty, 0);
                // The front face of a cape is the 10x16 region at (1,1) of a 64x32 layout.
                // Animated textures scale that region by frame size: a 128x64 frame gives scale 2,
                // so the region is 20x32 at (2,2). Static textures use the 64x32 layout directly.
                if (ani != null) {

                    int frameW = ani.getFrameWidth();
                    int frameH = ani.getFrameHeight();
                    float scaleU = frameW / 64f;
                    float scaleV = frameH / 32f;
                    u = scaleU;
                    v = scaleV;
                    texOriginalW = (int)(10 * scaleU);
                    texOriginalH = (int)(16 * scaleV);
                    // Stretches the source region to exactly tw by th pixels.
                    CapeLibrary.scale(graphics, tw / (float)texOriginalW, th / (float)texOriginalH, 1f);
                    CapeLibrary.drawTexture(graphics, tex, 0, 0, u, v, texOriginalW, texOriginalH, frameW, frameH);
                } else {
                    CapeLibrary.scale(graphics, tw / 10f, th / 16f, 1f);
                    CapeLibrary.drawTexture(graphics, tex, 0, 0, 1, 1, 10, 16, 64, 32);
                }
                CapeLibrary.popMatrix(graphics);
            }


            // 2 px squares in the background colour cover the image corners so it looks rounded.
            graphics.fill(tx, ty, tx + 2, ty + 2, bgColor);
            graphics.fill(tx + tw - 2, ty, tx + tw, ty + 2, bgColor);
            graphics.fill(tx, ty + th - 2, tx + 2, ty + th, bgColor);
            graphics.fill(tx + tw - 2, ty + th - 2, tx + tw, ty + th, bgColor);


            int textColor = 0xFFFFFFFF;
            // The name is cut to fit 6 px less than the cell width and centred 14 px above the
            // cell bottom.
            String label = font.plainSubstrByWidth(item.cape.name(), w - 6);
            graphics.centeredText(this.font, label, x + w / 2, y + h - 14, textColor);
        }
        graphics.disableScissor();


        if (maxScroll > 0) {
            int sbX = rightPanelStart - 6;
            int sbY = top;
            int sbW = 3;
            int sbH = this.height - top - 10;
            // The thumb length is proportional to the visible share of the content, with a minimum
            // of 20. For sbH 400 and maxScroll 200 it is 400*400/600 = 266. It moves linearly
            // between sbY and sbY + sbH - thumbH.
            int thumbH = Math.max(20, (int)((float) sbH * sbH / (sbH + maxScroll)));
            int thumbY = sbY + (int)((sbH - thumbH) * (float) scrollAmount / maxScroll);
            graphics.fill(sbX, sbY, sbX + sbW, sbY + sbH, 0x22FFFFFF);
            graphics.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, 0x66FFFFFF);
        }


        // The tooltip is queued after all cells are drawn, so it appears above them.
        if (hovered != null) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal(hovered.cape.name()));
            if (hovered.cape.community()) {
                tooltip.add(Component.literal("Cape by " + ("anonymous".equalsIgnoreCase(hovered.cape.attribution()) ? "Anonymous" : hovered.cape.creator())));
                tooltip.add(Component.literal("Community Cape"));
            } else {
                tooltip.add(Component.literal("Official Cape"));
            }
            graphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
        }


        // Shown only when the grid area is at least 480 wide and the search bar is closed. The
        // count compares the filtered size with the whole library, not with the current tab's
        // total.
        if (rightPanelStart >= 480 && !this.searchExpanded) {
            String category = this.showCommunityCapes ? "Community" : "My Capes";
            String countText = " [" + this.filteredCapes.size() + "/" + CapeLibrary.all().size() + "]";
            int countX = Math.min(350, rightPanelStart - 140);
            graphics.text(this.font, category + countText, countX, 26, 0xFFAAAAAA);
        }


        int panelX = this.width * 2 / 3;
        int cx = panelX + (this.width - panelX) / 2;
        int padding = 10;
        int bottom = this.height - padding;

        int modelTop = 30;
        int modelBottom = bottom - 120;
        // With a player present the live model is drawn. Without one, a flat 120x180 cape image of
        // the preview cape is drawn instead, or a hint to select a cape.
        if (this.minecraft.player != null) {
            drawCustomEntity(graphics, cx, (modelTop + modelBottom) / 2 + 40, this.previewScale, this.previewRotation, this.previewPitch, this.minecraft.player, this.showElytra);
        } else {
            CapeInfo c = CapeLibrary.previewCapeId() != null ? CapeLibrary.byId(CapeLibrary.previewCapeId()) : null;
            if (c != null && c.texture() != null) {
                int w = 120;
                int h = 180;
                int tx = cx - w / 2;
                int ty = modelTop + 10;

                fillRounded(graphics, tx, ty, w, h, 0xFF1A1A1A);

                // The image area is inset 2 px inside the dark rounded frame.
                int gap = 2;
                int ax = tx + gap;
                int ay = ty + gap;
                int aw = w - gap * 2;
                int ah = h - gap * 2;

                int texOriginalW = 10;
                int texOriginalH = 16;


                Minecraft.getInstance().getTextureManager().getTexture(c.texture());

                AnimatedCapeTexture ani = CapeLibrary.getAnimatedTexture(c.texture());

                {
                    // Same source-region rules as the grid cells, stretched to the inset area.
                    CapeLibrary.pushMatrix(graphics);
                    CapeLibrary.translate(graphics, ax, ay, 0);
                    if (ani != null) {
                        int fw = ani.getFrameWidth();
                        int fh = ani.getFrameHeight();
                        float scaleU = fw / 64f;
                        float scaleV = fh / 32f;

                        texOriginalW = (int)(10 * scaleU);
                        texOriginalH = (int)(16 * scaleV);


                        CapeLibrary.scale(graphics, aw / (float)texOriginalW, ah / (float)texOriginalH, 1f);
                        CapeLibrary.drawTexture(graphics, c.texture(), 0, 0, scaleU, scaleV, texOriginalW, texOriginalH, fw, fh);
                    } else {
                        CapeLibrary.scale(graphics, aw / 10f, ah / 16f, 1f);
                        CapeLibrary.drawTexture(graphics, c.texture(), 0, 0, 1, 1, 10, 16, 64, 32);
                    }
                    CapeLibrary.popMatrix(graphics);
                }


                graphics.centeredText(this.font, c.name(), cx, ty + h + 6, 0xFFFFFFFF);
            } else {
                graphics.centeredText(this.font, "Select a cape", cx, this.height / 2 - 5, 0xFF888888);
            }
        }

        // Draw small creator avatar + name for public community capes
        CapeInfo pc = CapeLibrary.previewCapeId() != null
                ? CapeLibrary.byId(CapeLibrary.previewCapeId()) : null;
        if (pc != null && pc.community() && "public".equalsIgnoreCase(pc.visibility())) {
            boolean anon = "anonymous".equalsIgnoreCase(pc.attribution());
            String creator = anon ? "Anonymous" : pc.creator();
            if (creator != null && !creator.isEmpty()) {
                int iconSize = 16;
                int gapPx = 4;
                int textW = this.font.width(creator);
                int boxW = 20 + textW;
                int boxH = 16;
                int boxX = cx - boxW / 2;
                int boxY = bottom - 114;


                Identifier avatar = anon ? CapeLibrary.getAvatarTexture("MHF_Question") : CapeLibrary.getAvatarTexture(pc.creator());
                if (CapeLibrary.isTextureLoaded(avatar)) {
                    CapeLibrary.drawTexture(graphics, avatar, boxX, boxY, 0, 0, iconSize, iconSize, iconSize, iconSize);
                }

                graphics.text(this.font, creator, boxX + iconSize + gapPx, boxY + (boxH - 8) / 2, 0xFFFFFFFF);
            }
        }


        String hint = "\u00a77Drag to rotate \u2022 Scroll to zoom";
        graphics.centeredText(this.font, hint, cx, bottom - 48, 0xFF666666);


        // Rename and Delete appear only for community capes whose creator equals the user name.
        // When there is no preview cape this block is skipped and the buttons keep their previous
        // visibility.
        if (pc != null && renameButton != null && deleteButton != null) {
            String me = this.minecraft.getUser().getName();
            boolean owner = pc.community() && me.equals(pc.creator());
            renameButton.visible = owner;
            deleteButton.visible = owner;
        }
    }

    /**
     * Draws a rectangle with 2 px cut corners: a full-height centre strip, two side strips trimmed
     * by 2 px at each end, then one pixel per corner to make a diagonal step. It assumes w and h
     * are at least 4.
     */
    public static void fillRounded(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x + 2, y, x + w - 2, y + h, color);
        graphics.fill(x, y + 2, x + 2, y + h - 2, color);
        graphics.fill(x + w - 2, y + 2, x + w, y + h - 2, color);

        graphics.fill(x + 1, y + 1, x + 2, y + 2, color);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + 2, color);
        graphics.fill(x + 1, y + h - 2, x + 2, y + h - 1, color);
        graphics.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, color);
    }

    /**
     * Scans GuiGraphicsExtractor for a declared method with nine parameters whose first is
     * EntityRenderState and second is float, and caches it. If none is found, null is returned and
     * the scan repeats on the next call.
     */
    private static Method getGuiGraphicsEntityMethod()
    {
        if (guiGraphicsEntityMethod == null) {

            for (Method m : GuiGraphicsExtractor.class.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if ((m.getParameterCount() == 9)
                        && (p[0] == EntityRenderState.class)
                        && (p[1] == float.class)) {
                    m.setAccessible(true);
                    guiGraphicsEntityMethod = m;
                    break;
                }
            }
        }
        return guiGraphicsEntityMethod;
    }

    /**
     * Temporarily applies the preview rotation to the entity, builds its render state through a
     * reflective InventoryScreen method, forces the cape and optional elytra on that state, and
     * submits it through the reflective graphics method or a vanilla fallback. Any failure is
     * printed and swallowed, and the entity's rotations are restored afterwards.
     */
    public static void drawCustomEntity(GuiGraphicsExtractor graphics, int x, int y, int scale, float rotation, float pitch, LivingEntity entity, boolean elytra) {
        if (entity == null) return;


        int cx = x;
        int cy = y;
        // The clip box is 2*scale wide and 4*scale tall around (x, y). For scale 80 and y 200 it
        // spans y 40 to 520, and its bottom is also capped at 125 px above the scaled window
        // height so the model stays clear of the controls.
        int size = scale;
        int x1 = cx - size;
        int x2 = cx + size;
        int y1 = cy - size * 2;
        int y2 = cy + size * 2;

        int safeY2 = Math.min(y2, Minecraft.getInstance().getWindow().getGuiScaledHeight() - 125);

        graphics.enableScissor(x1, y1, x2, safeY2);

        // The entity is the live player, so its rotations are saved here and written back at the
        // end.
        float prevBodyRot = entity.yBodyRot;
        float prevYRot = entity.getYRot();
        float prevXRot = entity.getXRot();
        float prevHeadRot = entity.yHeadRot;
        float prevHeadRotO = entity.yHeadRotO;

        entity.yBodyRot = rotation;
        entity.setYRot(rotation);
        entity.setXRot(-pitch);
        entity.yHeadRot = rotation;
        entity.yHeadRotO = rotation;

        // A half turn about Z combined with the pitch tilt forms the model rotation. The pitch
        // rotation is also passed on its own as a separate argument.
        Quaternionf rotationZ = new Quaternionf().rotateZ((float)Math.PI);
        Quaternionf rotationX = new Quaternionf().rotateX(pitch * (float)Math.PI / 180.0f);
        rotationZ.mul(rotationX);


        try {
            Method m = drawEntityRenderStateMethod;
            if (m == null) {
                // Looks for a method with a single LivingEntity parameter that returns an
                // EntityRenderState subtype. It is invoked with a null receiver, so it must be
                // static.
                for (Method cand : InventoryScreen.class.getDeclaredMethods()) {
                    Class<?>[] params = cand.getParameterTypes();
                    if (cand.getParameterCount() == 1 && params[0] == LivingEntity.class &&
                            EntityRenderState.class.isAssignableFrom(cand.getReturnType())) {
                        m = cand;
                        break;
                    }
                }
                if (m != null) {
                    m.setAccessible(true);
                    drawEntityRenderStateMethod = m;
                }
            }
            // The exception goes to the catch below, so nothing is drawn but the scissor and
            // rotations are still restored.
            if (m == null) throw new NoSuchMethodException("drawEntity not found");

            EntityRenderState st = (EntityRenderState) m.invoke(null, entity);

            if (st instanceof AvatarRenderState as) {
                // Only the render state is changed: the cape is forced visible, and the chest slot
                // becomes an elytra or empty. The player's own equipment is not touched.
                as.showCape = true;

                as.chestEquipment = elytra ? new ItemStack(Items.ELYTRA) : ItemStack.EMPTY;
            }

            // Shifts the model by half its bounding-box height plus 1/16 so it sits centred in the
            // box.
            Vector3f offset2 = new Vector3f(0.0f, entity.getBbHeight() / 2.0f + 0.0625f, 0.0f);
            Method gm = getGuiGraphicsEntityMethod();
            if (gm != null) {
                gm.invoke(graphics, st, (float)scale, offset2, rotationZ, rotationX, x1, y1, x2, safeY2);
            } else {

                // The vanilla fallback receives cx and cy as the mouse position. It builds its own
                // state, so the cape and elytra overrides above do not apply in this path.
                InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, x1, y1, x2, safeY2, scale, 0.0625f, (float) cx, (float) cy, entity);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Outside the try so the scissor is always released, including after a failure.
        graphics.disableScissor();


        entity.yBodyRot = prevBodyRot;
        entity.setYRot(prevYRot);
        entity.setXRot(prevXRot);
        entity.yHeadRot = prevHeadRot;
        entity.yHeadRotO = prevHeadRotO;
    }





    /**
     * The rows are ceil(n / 6), with 60 px above and 40 px below. Example: 20 capes, cellH 113,
     * gap 10, height 540 gives 4 rows, content 3*123 + 113 = 482, and a maximum of 60 + 482 + 40 -
     * 540 = 42. An empty list gives 0.
     */
    private int computeMaxScroll(int cellHeight, int gap) {
        int COLUMNS = 6;
        int rows = (filteredCapes.size() + COLUMNS - 1) / COLUMNS;
        if (rows <= 0) return 0;
        int top = 60;
        int bottom = 40;
        int contentH = (rows - 1) * (cellHeight + gap) + cellHeight;
        return Math.max(0, top + contentH + bottom - this.height);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the right panel, the wheel zooms the preview by 10 per notch. Elsewhere it scrolls
        // the grid 35 px per notch, clamped with the same cell geometry the renderer uses. Either
        // way the event is consumed.
        if (isInRightPanel(mouseX)) {
            previewScale += (int)(scrollY * 10);
            previewScale = Math.max(20, Math.min(200, previewScale));
            return true;
        }

        int COLUMNS = 6;
        int GAP = 10;
        int MARGIN = 20;
        int rightPanelStart = this.width * 2 / 3;
        int innerW = rightPanelStart - MARGIN * 2;
        int cellW = Math.max(20, (innerW - ((COLUMNS - 1) * GAP)) / COLUMNS);
        int cellH = (cellW * 100) / 80;
        int maxScroll = computeMaxScroll(cellH, GAP);

        this.scrollAmount -= scrollY * 35;
        if (this.scrollAmount > maxScroll) this.scrollAmount = maxScroll;
        if (this.scrollAmount < 0) this.scrollAmount = 0;
        return true;
    }

    /**
     * Pairs a cape with a text-less button. The screen draws the cell itself; the button supplies
     * hit-testing and hover state.
     */
    private class CapeGridItem {
        private final CapeInfo cape;
        public final Button button;

        public CapeGridItem(CapeLibraryScreen screen, int x, int y, CapeInfo cape) {
            this.cape = cape;

            int W = 80;
            int H = 100;

            this.button = Button.builder(Component.literal(""), b -> {

                    // One click both selects the cape for preview and equips it through
                    // CapeLibrary.
                    CapeLibrary.setPreviewCapeId(cape.id());
                    CapeLibrary.equip(cape);

            }).bounds(x, y, W, H).build();
        }
    }
}
