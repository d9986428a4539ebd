package com.meltarix.portal.coms.rest.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serializable;

/**
 * Common base of the single contact entries (email, phone, address, url, messenger): id, uri and classifier.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class BaseCEP extends OwnerDependable implements Serializable {

    /**
     * Whether an entry is private or business; any other value reads as OTHER.
     */
    public enum Classifier {
        PRIVATE, BUSINESS, OTHER;

        @JsonCreator
        public static Classifier of(String name) {
            for (Classifier classifier : values()) {
                if (classifier.name().equals(name)) {
                    return classifier;
                }
            }
            return OTHER;
        }
    }

    private Long id;

    private String uri;

    private Classifier classifier;

    public Long getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Classifier getClassifier() {
        return classifier;
    }
}
