// Part of the android-gif-drawable stand-in (its decoder is native and does not load here): decodes a GIF with the JDK's ImageIO into whole frames.
package pl.droidsonroids.gif;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Every frame of a GIF as the full logical screen (ARGB, not premultiplied), composed from the
 * frame's sub-image at its offset after the previous frame's disposal, and each frame's delay.
 */
final class GifFrames {
    final int width;
    final int height;
    final int[][] pixels;
    final int[] durations;

    private GifFrames(int width, int height, int[][] pixels, int[] durations) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.durations = durations;
    }

    static GifFrames decode(byte[] bytes, boolean opaque) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader");
        }
        ImageReader reader = readers.next();
        ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        try {
            reader.setInput(input, false);
            int count = reader.getNumImages(true);
            if (count <= 0) {
                throw new IOException("GIF has no frames");
            }

            int width = 0;
            int height = 0;
            Node screen = child(reader.getStreamMetadata(), "javax_imageio_gif_stream_1.0", "LogicalScreenDescriptor");
            if (screen != null) {
                width = intAttr(screen, "logicalScreenWidth", 0);
                height = intAttr(screen, "logicalScreenHeight", 0);
            }

            BufferedImage[] images = new BufferedImage[count];
            Node[] descriptors = new Node[count];
            Node[] controls = new Node[count];
            for (int i = 0; i < count; i++) {
                images[i] = reader.read(i);
                IIOMetadata meta = reader.getImageMetadata(i);
                descriptors[i] = child(meta, "javax_imageio_gif_image_1.0", "ImageDescriptor");
                controls[i] = child(meta, "javax_imageio_gif_image_1.0", "GraphicControlExtension");
                // A screen smaller than a frame (or none) grows to hold it.
                int right = intAttr(descriptors[i], "imageLeftPosition", 0) + images[i].getWidth();
                int bottom = intAttr(descriptors[i], "imageTopPosition", 0) + images[i].getHeight();
                width = Math.max(width, right);
                height = Math.max(height, bottom);
            }

            int[][] pixels = new int[count][];
            int[] durations = new int[count];
            int[] canvas = new int[width * height];
            for (int i = 0; i < count; i++) {
                BufferedImage image = images[i];
                int left = intAttr(descriptors[i], "imageLeftPosition", 0);
                int top = intAttr(descriptors[i], "imageTopPosition", 0);
                int w = Math.min(image.getWidth(), width - left);
                int h = Math.min(image.getHeight(), height - top);
                String disposal = controls[i] == null ? "none" : attr(controls[i], "disposalMethod");
                durations[i] = 10 * intAttr(controls[i], "delayTime", 0);

                int[] previous = "restoreToPrevious".equals(disposal) ? canvas.clone() : null;
                int[] row = new int[Math.max(w, 0)];
                for (int y = 0; y < h; y++) {
                    image.getRGB(0, y, w, 1, row, 0, w);
                    for (int x = 0; x < w; x++) {
                        // GIF transparency is on or off: a transparent pixel keeps what is below.
                        if ((row[x] >>> 24) != 0) {
                            canvas[(top + y) * width + left + x] = row[x];
                        }
                    }
                }

                int[] frame = canvas.clone();
                if (opaque) {
                    for (int p = 0; p < frame.length; p++) {
                        frame[p] = (frame[p] >>> 24) == 0 ? 0xFF000000 : frame[p] | 0xFF000000;
                    }
                }
                pixels[i] = frame;

                if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            canvas[(top + y) * width + left + x] = 0;
                        }
                    }
                } else if (previous != null) {
                    canvas = previous;
                }
            }
            return new GifFrames(width, height, pixels, durations);
        } finally {
            reader.dispose();
            input.close();
        }
    }

    private static Node child(IIOMetadata meta, String format, String name) {
        if (meta == null) {
            return null;
        }
        for (Node n = meta.getAsTree(format).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    private static String attr(Node node, String name) {
        NamedNodeMap attrs = node.getAttributes();
        Node a = attrs == null ? null : attrs.getNamedItem(name);
        return a == null ? null : a.getNodeValue();
    }

    private static int intAttr(Node node, String name, int def) {
        String value = node == null ? null : attr(node, name);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
