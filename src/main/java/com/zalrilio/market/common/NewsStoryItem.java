/*
 * Holds one news story's identifier, text and character-set name, and can turn the text into bytes
 * in that character set. Equality, hashing and ordering use only the identifier, so two items with
 * the same newsID but different text count as the same item and sort together.
 */
package com.zalrilio.market.common;

import java.io.UnsupportedEncodingException;

public class NewsStoryItem implements java.lang.Comparable {
    private String newsID;
    private String story;
    private String charset;
    
    public NewsStoryItem(String newsID, String story, String charset) {
        this.newsID = newsID;
        this.story = story;
        this.charset = charset;
    }
    public String getCharset() {
        return charset;
    }
    public String getNewsID() {
        return newsID;
    }
    public String getStory() {
        return story;
    }
    
    /**
     * Encodes the story text with String.getBytes, so the result is byte data, not a decoded
     * string.
     */
    public byte[] getDecodedStory() {
        byte[] decodedStory;
        
        //Try to decode with the given character set. If it fails just return it in
        //the default character set
        try {        
            decodedStory = story.getBytes(charset);
        }
        catch(UnsupportedEncodingException ex) {
            decodedStory = story.getBytes();
        }
        
        return decodedStory;
    }
    public boolean equals(Object o) {
        boolean returnBool;
        
        if (o instanceof NewsStoryItem) {
            returnBool = (((NewsStoryItem)o).newsID).equals(newsID);
        }
        else {
            returnBool = false;
        }
        
        return returnBool;
    }  
    public int hashCode() {
        return newsID.hashCode();
    }
    public int compareTo(Object o) {
        NewsStoryItem qd = (NewsStoryItem) o;
        return newsID.compareTo(qd.newsID);
    }    
}
