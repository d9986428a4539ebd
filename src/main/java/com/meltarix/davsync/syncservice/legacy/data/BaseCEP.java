/*
 * Empty abstract base shared by the Address, Email, Messenger, Phone and Url wrappers.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import java.io.Serializable;

public abstract class BaseCEP extends OwnerDependable implements Serializable {
}
