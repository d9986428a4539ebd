// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

import org.dmfs.httpclient.typedentity.EntityConverter;

public final class BasicSingletonHeaderType<T> implements SingletonHeaderType<T>
{
	private final String name;
	private final EntityConverter<T> converter;

	public BasicSingletonHeaderType(String name, EntityConverter<T> converter)
	{
		this.name = name;
		this.converter = converter;
	}

	@Override
	public String name()
	{
		return name;
	}

	@Override
	public Header<T> entity(final T headerValue)
	{
		final String valueString = converter.valueString(headerValue);
		return new BasicHeader(valueString, headerValue);
	}

	/**
	 * A missing header (null) gives a header whose value is null.
	 */
	@Override
	public Header<T> entityFromString(String headerValueString)
	{
		return new BasicHeader(headerValueString, headerValueString == null ? null : converter.value(headerValueString));
	}

	@Override
	public String valueString(T headerValue)
	{
		return converter.valueString(headerValue);
	}

	private final class BasicHeader implements Header<T>
	{
		private final String valueString;
		private final T value;

		BasicHeader(String valueString, T value)
		{
			this.valueString = valueString;
			this.value = value;
		}

		@Override
		public HeaderType<T> type()
		{
			return BasicSingletonHeaderType.this;
		}

		@Override
		public T value()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return valueString;
		}
	}
}
