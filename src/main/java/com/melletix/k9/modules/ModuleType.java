package com.melletix.k9.modules;

/**
 * The kinds of modules the host shows as tabs.
 */
public enum ModuleType {
    MAIL,
    NEWS_READER,
    MESSENGER
}
