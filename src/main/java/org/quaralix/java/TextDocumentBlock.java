/*
 * Mutable holder for one parsed print block: an integer alignment plus separate lists of text
 * lines, font indexes and format indexes. The lists are filled independently, so their lengths
 * need not match. Getters return the live lists, and setters replace them without copying.
 */
package org.quaralix.java;

import java.util.ArrayList;
import java.util.List;

public class TextDocumentBlock {
    /**
     * Stays 0 when the JSON block has no "alignment" key.
     */
    private int alignment;

    /**
     * Added to by addText in the order the lines appear in the JSON array.
     */
    private List<String> text=new ArrayList<>();
    private List<Integer> font=new ArrayList<>();
    private List<Integer> format=new ArrayList<>();

    public int getAlignment(){
        return this.alignment;
    }
    public void setAlignment(int align)
    {
        this.alignment = align;
    }

    public void addText(String lineText)
    {
        this.text.add(lineText);
    }

    public List<String> getText()
    {
        return this.text;
    }

    public void setText(List<String> text)
    {
        this.text = text;
    }

    public void addFont(int font)
    {
        this.font.add(font);
    }
    public List<Integer> getFont()
    {
        return this.font;
    }
    public void setFont(List<Integer>font)
    {
        this.font=font;
    }

    public void addFormat(Integer format){this.format.add(format);}

    public List<Integer> getFormat()
    {
        return this.format;
    }
    public void setFormat(List<Integer> format)
    {
        this.format=format;
    }
}
