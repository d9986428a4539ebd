/*
 * Empty subclass of TestMailApplication that adds no behaviour of its own.
 */
package com.meltarix.portal.k9ui;

import com.melletix.k9.TestMailApplication;

public class TestWebdeMailApplication extends TestMailApplication {
}
