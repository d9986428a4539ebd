package com.meltarix.davsync.syncservice.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.meltarix.davsync.R;

import java.util.Iterator;

import org.dmfs.iterators.AbstractConvertedIterator;
import org.dmfs.iterators.ConvertedIterator;
import org.dmfs.iterators.decorators.Filtered;
import org.dmfs.iterators.filters.NonNull;

/**
 * An {@link Iterable} of {@link Intent Intents} providing actions for all setup services of the specified account
 * type.
 * <p>
 * <b><i>NOTE: </i>This implementation makes use of {@link PackageManager#resolveService(Intent, int)}, which causes
 * Android to resolve the provided Intent at runtime and therefore introduce some risk of erratic bahavior, e.g. in case
 * a future update of some availble service that provides setup functionality changes the applicable Intent Action but
 * the client application isn't updated accordingly.</b>
 * <p>
 * It's recommended to instantiate this class with the {@link Constructor} that provides an explicit collection of
 * authorities.
 */
public final class SetupServiceIntents implements Iterable<Intent> {

	private final Context context;

	private final String accountType;

	private final Iterable<String> authorities;

	/**
	 * Create a new {@link SetupServiceIntents} instance.
	 * <p>
	 * <b><i>NOTE: </i>The returned instance will provide actions for all services that are registered as setup services
	 * in the provided authority </b>
	 *
	 * @param context
	 *            The {@link Context} to use.
	 */
	public SetupServiceIntents(Context context) {
		// The resource account type is used both for filtering authorities and for building the
		// intent category.
		this(context, context.getString(R.string.account_type), new AppAuthorities(context
				.getString(R.string.account_type)));
	}

	/**
	 * Create a new {@link SetupServiceIntents} instance that provides actions only for the specified authorities.
	 * <p>
	 * This {@link Constructor} uses the configured account type defined in R.string.account_type.
	 *
	 * @param context
	 *            The {@link Context} to use.
	 * @param authorities
	 *            The authorities for which actions will be provided.
	 */
	public SetupServiceIntents(Context context, Iterable<String> authorities) {
		this(context, context.getString(R.string.account_type), authorities);
	}

	/**
	 * Create a new {@link SetupServiceIntents} instance that provides actions only for the specified authorities and is
	 * limited to the provided account type.
	 *
	 * @param context
	 *            The {@link Context} to use.
	 * @param accountType
	 *            The account type for which setup services should be returned.
	 * @param authorities
	 *            The authorities for which actions will be provided.
	 */
	public SetupServiceIntents(Context context, String accountType, Iterable<String> authorities) {
		// Only the application context is kept, because it is used later, each time an iterator
		// resolves services.
		this.context = context.getApplicationContext();
		this.accountType = accountType;
		this.authorities = authorities;
	}

	@Override
	public Iterator<Intent> iterator() {
		// a category that is unique for custom sync setup
		final String category = "com.meltarix.category.account." + accountType;
		// Lazy: each authority is resolved against the PackageManager only when the iterator
		// reaches it. For example, account type "a" gives the category
		// "com.meltarix.category.account.a".
		return new Filtered<Intent>(new ConvertedIterator<Intent, String>(authorities.iterator(),
				new AbstractConvertedIterator.Converter<Intent, String>() {

					@Override
					public Intent convert(String element) {
						Intent intent = new Intent("com.meltarix.action.SYNC_SETUP");
						intent.addCategory(category);

						// set data uri and type
						intent.setDataAndType(Uri.parse("content://" + element),
								"vnd.com.meltarix/vnd.authority");

						// A null result means no service matches. The intent is then returned as
						// null and removed by the NonNull filter.
						ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
						if (resolved == null) {
							// no service that could handle the intent found
							intent = null;
						}
						else {
							// we found an appropriate service, set it as intent component
							intent.setComponent(new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name));
						}
						return intent;
					}
				}), NonNull.<Intent> instance());
	}
}
