/*
 * Generic abstract base for collections of BaseCEP wrappers such as Addresses and Phones.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import java.util.ArrayList;
import java.util.List;

public abstract class CEPContainer<T extends BaseCEP> {
    private List<T> ceps = new ArrayList<>();
}
