/*
 * Abstract holder for a list of BaseCEP entries under one container URI. setUriRecursively pushes
 * that URI down so each entry's URI becomes the container URI, a slash and the entry id.
 */
package com.meltarix.portal.coms.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public abstract class CEPContainer<T extends BaseCEP> {

    private String uri;

    private List<T> ceps;

    public CEPContainer() {
        ceps = new ArrayList<T>();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUriRecursively(String uri) {
        this.uri = uri;

        if (ceps != null) {
            for (T cep : ceps) {
                // For example, container URI "/books" with an entry whose id is 7 gives
                // "/books/7".
                cep.setUri(uri + "/" + cep.getId());
            }
        }
    }

    @JsonIgnore
    public List<T> getCeps() {
        return ceps;
    }

    public void setCeps(List<T> ceps) {
        this.ceps = ceps;
    }

    public void addCep(T cep) {
        // setCeps may have stored null, so the list is recreated before adding.
        if (this.ceps == null) {
            ceps = new ArrayList<T>();
        }

        ceps.add(cep);
    }
}
