package com.meltarix.portal.coms.rest.data;

import java.util.List;

/**
 * Container of the url entries of a contact, read from {"url": [...]}.
 */
public class Urls extends CEPContainer<Url> {

    public List<Url> getUrl() {
        return getCeps();
    }

    public void setUrl(List<Url> urls) {
        setCeps(urls);
    }
}
