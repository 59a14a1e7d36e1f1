/*
 * Checks that animated capes decoded from Base64 GIF data are composed frame by frame and advance
 * on tick by their delays, that unreadable data gives null from both loaders, and that a catalog
 * cape animates as the client ticks. The gif helper writes each frame through the JDK GIF writer
 * with edited per-frame metadata, and shown reads back a pixel of the uploaded texture, so each
 * assertion sees what the cape would draw. TestGame.start runs once for the class before any test,
 * since the catalog and client come from it.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ralmeren.client.cape.AnimatedCape;
import com.ralmeren.client.cape.CapeManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.class_2960;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnimatedCapeTest {
    /**
     * Opaque ARGB colours; a cleared pixel reads 0, which none of these equal.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    /** A GIF of 4x4: each frame a patch of one colour at an offset, with its delay and disposal. */
    static String gif(int[][] frames) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int[] f : frames) {
                // Each frame is a square patch of side f[2] filled with f[3], smaller than the 4x4
                // canvas when f[2] is below 4.
                BufferedImage patch = new BufferedImage(f[2], f[2], BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < f[2]; y++) for (int x = 0; x < f[2]; x++) patch.setRGB(x, y, f[3]);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(patch), null);
                // Offset, delay and disposal are set only through the GIF-native metadata tree, so
                // it is edited and set back before the frame is written; delayTime is in
                // hundredths of a second, so 10 means 100 ms.
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                descriptor.setAttribute("imageLeftPosition", String.valueOf(f[0]));
                descriptor.setAttribute("imageTopPosition", String.valueOf(f[1]));
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("delayTime", String.valueOf(f[4]));
                // Only code 2 restores the frame's area to background; any other value leaves its
                // pixels for the next frame.
                control.setAttribute("disposalMethod", f[5] == 2 ? "restoreToBackgroundColor" : "none");
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(patch, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static int shown(AnimatedCape anim, int x, int y) {
        return anim.getTexture().uploaded().getRGB(x, y);
    }

    @Test
    void framesAreComposedWithTheirOffsetsAndDisposalAndAdvanceByTheirDelays() throws Exception {
        // {left, top, size, colour, delay in hundredths, disposal}
        AnimatedCape anim = CapeManager.loadAnimated("ralmeren:test", gif(new int[][] {
                {0, 0, 4, RED, 10, 0}, {2, 2, 2, BLUE, 40, 2}, {0, 0, 1, GREEN, 100, 0}}));
        // loadAnimated registers the cape, so a lookup by the 'ralmeren' and 'test' parts of its
        // name returns the same instance; the width is the 4-pixel canvas.
        assertSame(anim, CapeManager.getAnimatedCape(class_2960.method_60655("ralmeren", "test")));
        assertEquals(4, anim.getWidth());
        // The second frame keeps what the first drew; its area is cleared after it.
        assertArrayEquals(new int[] {RED, BLUE, RED, 0, GREEN, RED}, new int[] {
                anim.getFrames().get(1)[0], anim.getFrames().get(1)[15], anim.getFrames().get(2)[5],
                anim.getFrames().get(2)[15], anim.getFrames().get(2)[0], anim.getFrames().get(0)[15]});
        // Frame 0 lasts 100 ms, so the tick after 150 ms moves to frame 1; frame 1 lasts 400 ms,
        // so it is still blue 150 ms in and gives way to frame 2 about 450 ms in.
        assertEquals(RED, shown(anim, 3, 3));
        Thread.sleep(150);
        anim.tick();
        assertEquals(BLUE, shown(anim, 3, 3));
        Thread.sleep(150);
        anim.tick();
        assertEquals(BLUE, shown(anim, 3, 3));
        Thread.sleep(300);
        anim.tick();
        // (0,0) is read because frame 2 has (3,3) cleared to 0 by frame 1's disposal.
        assertEquals(GREEN, shown(anim, 0, 0));
    }

    @Test
    void unreadableImagesGiveNoTexture() {
        // Valid Base64 of bytes that form no image, so decoding the image fails rather than the
        // Base64 step.
        String junk = Base64.getEncoder().encodeToString("junk".getBytes());
        assertNull(CapeManager.loadAnimated("junk", junk));
        assertNull(CapeManager.loadStatic(junk));
    }

    @Test
    void catalogsAnimatedCapeChangesFrameAsTheClientTicks() {
        // until also draws frames, while client.tick advances the animation; the loop ends once
        // pixel (0,0) differs from its first value or 40 seconds pass.
        AnimatedCape anim = CapeManager.getAnimatedCape(CapeManager.getCape("alex_flicker").texture());
        int first = shown(anim, 0, 0);
        TestGame.until(() -> {
            TestGame.client.tick();
            return shown(anim, 0, 0) != first;
        });
        assertNotEquals(first, shown(anim, 0, 0));
    }
}
