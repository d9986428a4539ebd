/*
 * Names the WebDAV, CardDAV, CalDAV and vendor-namespace properties the client requests or reads.
 * Each is a PropertyType bound to its XML qualified name and a Java value type. The property-type
 * class chosen sets the value's shape: TrivialPropertyType for single values, HrefPropertyType for
 * one URI, HrefSetPropertyType for a set of URIs, ResourceTypePropertyType for a set of resource
 * types, and AddressbookDataProperty for a vCard. WebDav registers its element descriptors under
 * these same qualified names, so a name changed here changes which XML elements those descriptors
 * match.
 */
package com.meltarix.davsync.davclient;

import com.meltarix.davsync.davclient.model.carddav.propertytypes.AddressbookDataProperty;
import com.meltarix.davsync.davclient.model.webdav.PropertyType;
import com.meltarix.davsync.davclient.model.webdav.ResourceType;
import com.meltarix.davsync.davclient.model.webdav.propertytypes.HrefPropertyType;
import com.meltarix.davsync.davclient.model.webdav.propertytypes.HrefSetPropertyType;
import com.meltarix.davsync.davclient.model.webdav.propertytypes.ResourceTypePropertyType;
import com.meltarix.davsync.davclient.model.webdav.propertytypes.TrivialPropertyType;

import ezvcard.VCard;

import java.net.URI;
import java.util.Set;

import org.dmfs.httpclient.types.MediaType;
import org.dmfs.xmlobjects.QualifiedName;

public final class DavProperties
{
	public static final PropertyType<String> DISPLAY_NAME = new TrivialPropertyType<String>(
			QualifiedName.get("DAV:", "displayname"));

	public static final PropertyType<String> GETETAG = new TrivialPropertyType<String>(
			QualifiedName.get("DAV:", "getetag"));

	/**
	 * The ctag sits in the calendarserver.org namespace rather than DAV:, so it only matches
	 * elements in that namespace.
	 */
	public static final PropertyType<String> GETCTAG = new TrivialPropertyType<String>(
			QualifiedName.get("http://calendarserver.org/ns/", "getctag"));

	/**
	 * A set, because one resourcetype element can carry several markers at once, for example
	 * collection together with addressbook.
	 */
	public static final PropertyType<Set<ResourceType>> RESOURCE_TYPE = new ResourceTypePropertyType(
			QualifiedName.get("DAV:", "resourcetype"));

	public static final PropertyType<MediaType> CONTENT_TYPE = new TrivialPropertyType<MediaType>(
			QualifiedName.get("DAV:", "getcontenttype"));

	public static final PropertyType<URI> CURRENT_USER_PRINCIPAL = new HrefPropertyType(
			QualifiedName.get("DAV:", "current-user-principal"));

	public static final PropertyType<String> SYNC_TOKEN = new TrivialPropertyType<String>(
			QualifiedName.get("DAV:", "sync-token"));

	/**
	 * The value is a parsed vCard, built from the element text by the WebDav ADDRESS_DATA
	 * descriptor.
	 */
	public static final PropertyType<VCard> ADDRESS_DATA = new AddressbookDataProperty(
			QualifiedName.get("urn:ietf:params:xml:ns:carddav", "address-data"));

	public static final PropertyType<Set<URI>> ADDRESSBOOK_HOME_SET = new HrefSetPropertyType(
			QualifiedName.get("urn:ietf:params:xml:ns:carddav", "addressbook-home-set"));

	public static final PropertyType<Set<URI>> CALENDAR_HOME_SET = new HrefSetPropertyType(
			QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-home-set"));

	public static final PropertyType<Set<URI>> CALENDAR_USER_ADDRESS_SET = new HrefSetPropertyType(
			QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-user-address-set"));

	/**
	 * Typed as a set of URIs even though the name is singular, so it is read as a list of href
	 * values.
	 */
	public static final PropertyType<Set<URI>> PRINCIPAL_ADDRESS = new HrefSetPropertyType(
			QualifiedName.get("DAV:", "principal-address"));

	public static final PropertyType<Integer> CALENDAR_COLOR = new TrivialPropertyType<Integer>(
			QualifiedName.get("http://apple.com/ns/ical/", "calendar-color"));
}
