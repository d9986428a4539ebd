/*
 * Models one force-update rule from the backend: an inclusive version-code range from..to plus an
 * Update holding type, title and text. getMatchingResponse walks a list in order and returns the
 * first rule whose matchesVersion is true. matchesVersion first requires isValidResponse, so rules
 * with a zero bound, empty text or a type other than soft or hard are skipped. Update.getType
 * lowercases the stored type, so "HARD" also counts as hard, while equals and hashCode compare the
 * type exactly as stored.
 */
package com.meltarix.portal.android.lib.forceupdate.network;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ForceUpdateResponse {

    public static final String SOFT = "soft";
    public static final String HARD = "hard";
    private int from;
    private int to;
    private Update update;

    public ForceUpdateResponse(int from, int to, String type, String title, String text) {
        this.from = from;
        this.to = to;
        this.update = new Update(type, title, text);

    }
    public ForceUpdateResponse(){}

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public Update getUpdate() {
        return update;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }

    /**
     * Both bounds are inclusive: with from=10 and to=20, codes 10 and 20 match and 21 does not.
     */
    public boolean matchesVersion(int versionCode) {
        return isValidResponse() && from <= versionCode && versionCode <= to;
    }

    /**
     * A bound of 0 is treated as unset, so a rule whose range starts at 0 is never valid. The type
     * check runs on the lowercased value from getType.
     */
    protected boolean isValidResponse() {
        return getTo() != 0 && getFrom() != 0 && !isNullOrEmpty(getUpdate().getText()) &&
                (SOFT.equals(getUpdate().getType()) || HARD.equals(getUpdate().getType()));
    }

    private boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * List order decides: the first valid, matching rule wins even if later ones also cover
     * versionCode. Null means no rule applies.
     */
    public static ForceUpdateResponse getMatchingResponse(List<ForceUpdateResponse> responses, int versionCode) {
        Iterator<ForceUpdateResponse> iterator = responses.iterator();
        while (iterator.hasNext()) {
            ForceUpdateResponse response = iterator.next();
            if(response.matchesVersion(versionCode)) {
                return response;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o == null || getClass() != o.getClass()) {
            return false;
        } else {
            ForceUpdateResponse that = (ForceUpdateResponse) o;
            // Range fields are compared first; the Update comparison is null-safe, so two rules
            // without an Update are equal when their ranges match.
            if (from != that.from || to != that.to) {
                return false;
            } else {
                if(update != null) {
                    return update.equals(that.update);
                } else {
                    return that.update == null;
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal rules get equal hash codes.
        int result = from;
        result = 31 * result + to;
        result = 31 * result + (update != null ? update.hashCode() : 0);
        return result;
    }

    public static class Update {
        private String type;
        private String title;
        private String text;

        public Update(String type, String title, String text) {
            this.type = type;
            this.title = title;
            this.text = text;
        }
        public Update(){}

        public String getType() {
            // Lowercases so the SOFT and HARD checks accept any casing; the field itself keeps its
            // original case for equals and hashCode.
            return type == null ? null : type.toLowerCase(Locale.getDefault());
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(o == null || getClass() != o.getClass()) {
                return false;
            } else {
                Update update = (Update) o;
                // Null-safe comparison of the raw type and title first, then text. Since the raw
                // type is used, "Soft" and "soft" are unequal here.
                if(!(type != null ? !type.equals(update.type) : update.type != null) &&
                        !(title != null ? !title.equals(update.title) : update.title != null)) {
                    return text != null ? text.equals(update.text) : update.text == null;
                } else {
                    return false;
                }
            }
        }

        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + (text != null ? text.hashCode() : 0);
            return result;
        }
    }
}
