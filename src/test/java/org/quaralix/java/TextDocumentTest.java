/*
 * Checks TextDocument.loadFromJson. Blocks come from the bloks array, each with alignment, text,
 * font and format lists. Fields it does not know, such as title, footer and color, are passed
 * over. Each load replaces earlier blocks, and an empty string leaves none and throws nothing.
 */
package org.quaralix.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextDocumentTest {

    @Test
    public void loadFromJsonReadsBlocksSkipsUnknownFieldsAndReplaces() {
        TextDocument document = new TextDocument();
        document.loadFromJson("{\"title\":{\"x\":1},\"bloks\":["
                + "{\"alignment\":1,\"text\":[\"ЧЕК\",\"№ 12\"],\"font\":[2,0],\"format\":[1,3],\"color\":\"red\"},"
                + "{\"alignment\":2,\"text\":[\"ИТОГО 100.00\"],\"font\":[1],\"format\":[0]}],\"footer\":[1]}");
        List<TextDocumentBlock> blocks = document.getBlocks();
        // Two blocks; the second omits color and has one-element lists.
        assertEquals(2, blocks.size());
        assertEquals(1, blocks.get(0).getAlignment());
        assertEquals(List.of("ЧЕК", "№ 12"), blocks.get(0).getText());
        assertEquals(List.of(2, 0), blocks.get(0).getFont());
        assertEquals(List.of(1, 3), blocks.get(0).getFormat());
        assertEquals(2, blocks.get(1).getAlignment());
        assertEquals(List.of("ИТОГО 100.00"), blocks.get(1).getText());

        document.loadFromJson("{\"bloks\":[{\"alignment\":0,\"text\":[\"new\"]}]}");
        // One block rather than three, so loading replaces instead of appending.
        assertEquals(1, document.getBlocks().size());
        assertEquals(List.of("new"), document.getBlocks().get(0).getText());

        document.loadFromJson("");
        assertTrue(document.getBlocks().isEmpty());
    }
}
