package com.melletix.k9.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void listKeepsQuotedCommasAndDropsEntriesWithoutLocalPartAndDomain() {
        Address[] parsed = Address.parseUnencoded("\"Doe, Jane\" <jane@example.org>, <>, bob@example.org");
        assertEquals(2, parsed.length);
        assertEquals("Doe, Jane", parsed[0].getPersonal());
        assertEquals("jane@example.org", parsed[0].getAddress());
        assertNull(parsed[1].getPersonal());
        assertEquals("Doe, Jane, bob@example.org", Address.getNames(parsed));
        assertEquals(0, Address.parseUnencoded(null).length);
        assertEquals(0, Address.parseUnencoded("alice.at.example, @example.org, alice@").length);
    }

    @Test
    public void packedListReadsBackWithSpecialCharactersInNames() {
        Address[] addresses = {new Address("jane@example.org", "Doe, \"JD\" Jane"), new Address("bob@example.org", "")};
        String packed = Address.toString(addresses);
        assertEquals("\"Doe, \\\"JD\\\" Jane\" <jane@example.org>, bob@example.org", packed);
        Address[] unpacked = Address.unpack(packed);
        assertEquals(2, unpacked.length);
        assertEquals("Doe, \"JD\" Jane", unpacked[0].getPersonal());
        assertEquals("bob@example.org", unpacked[1].toString());
    }

    @Test
    public void singleAddressKeepsTheFirstAndAnUnparsableOneAsItIs() {
        Address first = new Address("Jane <jane@example.org>, bob@example.org");
        assertEquals("Jane", first.getPersonal());
        assertEquals("jane@example.org", first.getAddress());
        Address broken = new Address("<>");
        assertEquals("<>", broken.getAddress());
        assertNull(broken.getPersonal());
    }
}
