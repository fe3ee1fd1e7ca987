import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** The draw queue keeps the depth, anchor and flip that each add is given; text breaks at the width asked for. */
public class SpriteQueueTest {

    @Test
    public void addsKeepTheirDepthAnchorAndFlipAndTextBreaksAtTheGivenWidth() {
        Phone.start();
        int[] kept = new int[4];
        // on the event thread, so that no paint draws or empties the queue in between
        Phone.run(() -> {
            short start = SpriteManager.queueSize;
            SpriteManager.addRoundRect((byte) 0, 10, 50, 30, 20, 4, 4, true, 36, 0, 7);
            SpriteManager.addSpriteBytes(0, 10, 50, new byte[] {0, 0, 8, 8}, 20, (byte) 1, 8);
            SpriteManager.addSpriteShorts(0, 10, 50, new short[] {0, 0, 8, 8}, 20, (byte) 0, 9);
            int[] ids = SpriteManager.queueIds;
            int[] anchors = (int[]) Phone.get(SpriteManager.class, null, "anchors");
            byte[] flip = (byte[]) Phone.get(SpriteManager.class, null, "flip");
            kept[0] = SpriteManager.depths[ids[start]];
            kept[1] = anchors[ids[start]];
            kept[2] = flip[ids[start + 1]];
            kept[3] = anchors[ids[start + 2]];
            SpriteManager.queueSize = start;
        });
        assertArrayEquals(new int[] {7, 36, 1, 20}, kept);

        // half the text's own width, so the split does not hang on which fonts the machine has
        String text = "由3名玩家使用一副牌进行挖坑游戏";
        int width = Font.getFont(0, 0, 8).stringWidth(text) / 2;
        String[] lines = SpriteManager.splitText(text, width);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, Font.getFont(0, 0, 8).stringWidth(line) <= width);
        }
    }
}
