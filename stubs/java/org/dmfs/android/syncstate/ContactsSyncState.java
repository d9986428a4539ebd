// Stand-in for the dmfs Android sync state library (org.dmfs.android.syncstate), members called by the app only.
package org.dmfs.android.syncstate;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.XmlContext;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPull;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;
import org.dmfs.xmlobjects.pull.XmlPath;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.dmfs.xmlobjects.serializer.XmlObjectSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A {@link SyncState} kept in the contacts provider's sync state table (ContactsContract.SyncState) of the account.
 */
public class ContactsSyncState implements SyncState
{
	private static final ElementDescriptor<Map<ElementDescriptor<?>, Object>> STATE = ElementDescriptor.register(
		QualifiedName.get("org.dmfs.syncstate", "syncstate"), new AbstractObjectBuilder<Map<ElementDescriptor<?>, Object>>()
		{
			@Override
			public Map<ElementDescriptor<?>, Object> get(ElementDescriptor<Map<ElementDescriptor<?>, Object>> descriptor,
				Map<ElementDescriptor<?>, Object> recycle, ParserContext context)
			{
				return new HashMap<>();
			}

			@Override
			public <V> Map<ElementDescriptor<?>, Object> update(ElementDescriptor<Map<ElementDescriptor<?>, Object>> descriptor,
				Map<ElementDescriptor<?>, Object> object, ElementDescriptor<V> childDescriptor, V child, ParserContext context)
			{
				object.put(childDescriptor, child);
				return object;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void writeChildren(ElementDescriptor<Map<ElementDescriptor<?>, Object>> descriptor, Map<ElementDescriptor<?>, Object> object,
				XmlObjectSerializer.IXmlChildWriter childWriter, SerializerContext context) throws SerializerException, IOException
			{
				for (Map.Entry<ElementDescriptor<?>, Object> entry : object.entrySet())
				{
					if (entry.getValue() != null)
					{
						childWriter.writeChild((ElementDescriptor<Object>) entry.getKey(), entry.getValue(), context);
					}
				}
			}
		}, new XmlContext());

	private final ContentResolver resolver;
	private final Account account;
	private Map<ElementDescriptor<?>, Object> values = new HashMap<>();

	public ContactsSyncState(ContentResolver resolver, Account account)
	{
		this.resolver = resolver;
		this.account = account;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(ElementDescriptor<T> descriptor)
	{
		return (T) values.get(descriptor);
	}

	@Override
	public <T> void set(ElementDescriptor<T> descriptor, T value)
	{
		values.put(descriptor, value);
	}

	@Override
	public void load(XmlContext context) throws IOException
	{
		byte[] data = null;
		try (Cursor cursor = resolver.query(ContactsContract.SyncState.CONTENT_URI, new String[] { ContactsContract.SyncState.DATA },
			ContactsContract.SyncState.ACCOUNT_NAME + "=? AND " + ContactsContract.SyncState.ACCOUNT_TYPE + "=?",
			new String[] { account.name, account.type }, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				data = cursor.getBlob(0);
			}
		}
		values = new HashMap<>();
		if (data == null || data.length == 0)
		{
			return;
		}
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), "UTF-8");
			XmlObjectPull pull = new XmlObjectPull(parser, new ParserContext());
			pull.setContext(context);
			Map<ElementDescriptor<?>, Object> loaded = pull.pull(STATE, null, new XmlPath());
			if (loaded != null)
			{
				values = loaded;
			}
		}
		catch (XmlPullParserException | XmlObjectPullParserException e)
		{
			throw new IOException("Can't read sync state", e);
		}
	}

	@Override
	public void store(XmlContext context, boolean asSyncAdapter) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			SerializerContext serializerContext = new SerializerContext(context);
			new XmlObjectSerializer().setOutput(serializerContext, out, "UTF-8").serialize(serializerContext, STATE, values);
		}
		catch (SerializerException e)
		{
			throw new IOException("Can't write sync state", e);
		}
		Uri uri = ContactsContract.SyncState.CONTENT_URI;
		if (asSyncAdapter)
		{
			uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
		ContentValues state = new ContentValues();
		state.put(ContactsContract.SyncState.ACCOUNT_NAME, account.name);
		state.put(ContactsContract.SyncState.ACCOUNT_TYPE, account.type);
		state.put(ContactsContract.SyncState.DATA, out.toByteArray());
		// the provider replaces the row of the account
		resolver.insert(uri, state);
	}
}
