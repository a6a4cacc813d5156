/*
 * Parses a JSON print layout into a list of TextDocumentBlock objects. The expected shape is an
 * object whose "bloks" array holds blocks with an integer "alignment" and integer arrays "text",
 * "font" and "format", where "text" holds strings. Unknown keys at either level are skipped. Each
 * load replaces the previous blocks, and a parse error keeps the blocks completed before it.
 */
package org.quaralix.java;

import android.util.JsonReader;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class TextDocument {

    /**
     * This list is shared as is: getBlocks returns it and setBlocks replaces the reference without
     * copying.
     */
    private List<TextDocumentBlock> docBlocks=new ArrayList<>();

    //parce documents
    public void loadFromJson(String document)
    {
        docBlocks.clear();
        // An empty string leaves an empty list. A null argument throws a NullPointerException from
        // this line, outside the try.
        if(document.length()==0)return;

        try{
            JsonReader reader=new JsonReader(new StringReader(document));

            reader.beginObject();
            while (reader.hasNext()){
                String propName=reader.nextName();
                // Only this key is read. For example,
                // {"bloks":[{"alignment":1,"text":["A","B"]}],"x":5} yields one block with
                // alignment 1 and two text lines, and "x" is skipped.
                if (propName.equals("bloks")){
                    //here we need to get array of documents
                    reader.beginArray();
                    while (reader.hasNext()){
                        //here we begin main block object
                        reader.beginObject();
                        TextDocumentBlock dBlock=new TextDocumentBlock();
                        while (reader.hasNext()){
                            String fldName=reader.nextName();
                            if (fldName.equals("alignment")) {
                                dBlock.setAlignment(reader.nextInt());
                            }else if (fldName.equals("text")){
                                //here we need to get array
                                reader.beginArray();
                                while (reader.hasNext()){
                                    String textLine=reader.nextString();
                                    dBlock.addText(textLine);
                                }
                                reader.endArray();
                            }else if (fldName.equals("font")){
                                //here we need to get array
                                reader.beginArray();
                                while (reader.hasNext()){
                                    int fontIndex=reader.nextInt();
                                    dBlock.addFont(fontIndex);
                                }
                                reader.endArray();
                            }else if (fldName.equals("format")){
                                //here we need to get array
                                reader.beginArray();
                                while (reader.hasNext()){
                                    int formatIndex=reader.nextInt();
                                    dBlock.addFormat(formatIndex);
                                }
                                reader.endArray();
                            } else{
                                reader.skipValue();
                            }
                        }
                        // A block is added only after all its fields have been read. A block
                        // interrupted by a parse error is lost, but earlier blocks are kept.
                        docBlocks.add(dBlock);
                        reader.endObject();
                    }
                    reader.endArray();
                }else{
                    reader.skipValue();
                }
            }
            reader.endObject();

        } catch (Exception ex){
            Log.v("PRINT_PARCE_ERROR",ex.toString());
        }
        Log.v("PRINT_PARCE_RESULT", String.format("%d",docBlocks.size()));
    }

    public List<TextDocumentBlock> getBlocks()
    {
        return this.docBlocks;
    }

    public void setBlocks(List<TextDocumentBlock>blocks)
    {
        this.docBlocks=blocks;
    }

}
