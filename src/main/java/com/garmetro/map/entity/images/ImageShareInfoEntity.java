/*
 * Bundles the choices offered when sharing an image: candidate texts, candidate images with map
 * position, and a hint string. The list getters never return null, because they replace a missing
 * list with an empty one and store it back. The positional getters instead return null for a
 * missing list or an out-of-range position. Both nested candidate types are Serializable like the
 * outer class, so the whole bundle can be serialized together.
 */
package com.garmetro.map.entity.images;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageShareInfoEntity implements Serializable {

    private List<TextCandidateEntity> textCandidateEntityList;
    private List<ImageCandidateEntity> imageCandidateEntityList;
    private String hint;

    public ImageShareInfoEntity(List<TextCandidateEntity> textCandidateEntityList, List<ImageCandidateEntity> imageCandidateEntityList, String hint) {
        this.textCandidateEntityList = textCandidateEntityList;
        this.imageCandidateEntityList = imageCandidateEntityList;
        this.hint = hint;
    }

    public List<ImageCandidateEntity> getImageCandidateEntityList() {
        if (imageCandidateEntityList == null) {
            imageCandidateEntityList = new ArrayList<>(0);
        }
        return imageCandidateEntityList;
    }

    public List<TextCandidateEntity> getTextCandidateEntityList() {
        if (textCandidateEntityList == null) {
            textCandidateEntityList = new ArrayList<>(0);
        }
        return textCandidateEntityList;
    }

    /**
     * Returns null when the list is absent or the position is at or past its end, so size 2 and
     * position 2 gives null; a negative position is not screened and reaches List.get.
     */
    public TextCandidateEntity getTextCandidateEntity(int position) {
        if (textCandidateEntityList == null) {
            return null;
        }
        if (textCandidateEntityList.size() <= position) {
            return null;
        }
        return textCandidateEntityList.get(position);
    }

    public ImageCandidateEntity getImageCandidateEntity(int position) {
        if (imageCandidateEntityList == null) {
            return null;
        }
        if (imageCandidateEntityList.size() <= position) {
            return null;
        }
        return imageCandidateEntityList.get(position);
    }

    public String getHint() {
        return hint;
    }

    public static class TextCandidateEntity implements Serializable {

        public TextType textType;
        public String text;

        public TextCandidateEntity(TextType textType, String text) {
            this.textType = textType;
            this.text = text;
        }

        /**
         * Two candidates match when their types are the same enum constant and their texts are
         * equal; the argument's text is dereferenced, so it must be non-null.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else if (obj == this) {
                return true;
            } else if (obj instanceof TextCandidateEntity) {
                TextCandidateEntity e = (TextCandidateEntity) obj;
                return e.textType == this.textType && e.text.equals(text);
            } else {
                return super.equals(obj);
            }
        }

        /**
         * Sums the text and type hashes, which matches equals because both use the same two
         * fields; both fields must be non-null here.
         */
        @Override
        public int hashCode() {
            return text.hashCode() + textType.hashCode();
        }

        public enum TextType {
            CUSTOM, NORMAL
        }
    }

    /**
     * Holds map coordinates and zoom, two image URLs, an ar value and a name for one candidate
     * image.
     */
    public static class ImageCandidateEntity implements Serializable {
        public double lat;
        public double lng;
        public double zoom;
        public String preview_url;
        public String url;
        public double ar;

        public String name;
    }
}
