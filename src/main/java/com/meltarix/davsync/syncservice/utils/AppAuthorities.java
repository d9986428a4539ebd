package com.meltarix.davsync.syncservice.utils;

import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.Iterator;

import org.dmfs.iterators.AbstractConvertedIterator;
import org.dmfs.iterators.AbstractFilteredIterator;
import org.dmfs.iterators.ArrayIterator;
import org.dmfs.iterators.ConvertedIterator;
import org.dmfs.iterators.FilteredIterator;

/**
 * An {@link Iterable} of authorities that are available to this app.
 */
public final class AppAuthorities implements Iterable<String> {

	private final String accountType;

	/**
	 * Create a new {@link AppAuthorities} instance.
	 *
	 * @param accountType
	 *            The account type to filter authorities by.
	 */
	public AppAuthorities(String accountType) {
		this.accountType = accountType;
	}

	@Override
	public Iterator<String> iterator() {
		// The sync adapter types are queried on every iterator() call, so the result reflects the
		// adapters registered at that moment. Only adapters whose accountType equals the given one
		// pass, and each is mapped to its authority. A null accountType throws
		// NullPointerException during iteration.
		return new ConvertedIterator<>(new FilteredIterator<>(new ArrayIterator<>(ContentResolver
				.getSyncAdapterTypes()), new AbstractFilteredIterator.IteratorFilter<SyncAdapterType>() {

			@Override
			public boolean iterate(SyncAdapterType element) {
				return accountType.equals(element.accountType);
			}
		}), new AbstractConvertedIterator.Converter<String, SyncAdapterType>() {

			@Override
			public String convert(SyncAdapterType element) {
				return element.authority;
			}
		});
	}

}
