/*
 * Passes contacts and groups through the vCard builders and parsers, then checks the parsed bean
 * against the one that was built. fullContact fills most fields with awkward text: semicolons, a
 * backslash, commas, non-ASCII letters, an empty name part, a CRLF and an equals sign in the
 * notes, repeated types and custom labels. Further tests cover the uid given out on build, the
 * order of group members, and text that the parsers reject.
 */
package com.huawei.contacts.sync.rawcontact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.contacts.sync.group.GroupBean;
import com.huawei.contacts.sync.group.GroupVcardBuilder;
import com.huawei.contacts.sync.group.GroupVcardParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactVcardTest {
    /**
     * Phone mimetype, used as the key for both typed and custom-labelled number entries.
     */
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";

    private static RawContactBean fullContact() {
        RawContactBean bean = new RawContactBean();
        bean.setUid("3f2a9c0d4e5b6a7980112233445566aa");
        // The name parts go in by column key, data2 through data9, one value each, with data8 left
        // empty.
        String[] nameKeys = {"data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9"};
        String[] nameParts = {"Zoë", "O;Brien\\Smith", "Dr.", "Ann", "Jr.", "zo", "", "brai"};
        for (int i = 0; i < nameKeys.length; i++) {
            bean.setStructuredNameByType(nameKeys[i], nameParts[i]);
        }
        bean.setNickName("Zo");
        // Two numbers of type 2 make a two-item list for that type, which a later step edits at
        // index 1.
        bean.setKindByType(PHONE, 2, "+86 138 0000 0001");
        bean.setKindByType(PHONE, 2, "+86 138 0000 0002");
        bean.setKindByType(PHONE, 3, "010-1234");
        bean.setKindByType(PHONE, 12, "10086");
        bean.setCustomEntry(PHONE, "私人", "555-0100");
        bean.setKindByType("vnd.android.cursor.item/email_v2", 1, "zoe@home.example");
        bean.setCustomEntry("vnd.android.cursor.item/email_v2", "Club", "z@club.example");
        bean.setAddressByType(1, new String[] {"", "Flat 2", "1 Main St; rear", "Springfield",
                "IL", "62701", "USA"});
        bean.setCustomAddress("Cabin", new String[] {"PO 9", "", "Lake Rd", "", "", "", ""});
        bean.setOrganizationByType("data1", "Acme, Inc.");
        bean.setOrganizationByType("data4", "Engineer");
        bean.setNotes("line one\r\nline two = café");
        bean.setKindByType("vnd.android.cursor.item/website", 5, "https://acme.example");
        bean.setKindByType("vnd.android.cursor.item/im", 4, "12345");
        bean.setCustomEntry("vnd.android.cursor.item/im", "Matrix", "@zoe:example");
        bean.setKindByType("vnd.android.cursor.item/contact_event", 3, "1990-05-17");
        bean.setKindByType("vnd.android.cursor.item/contact_event", 4, "1990-04-23");
        bean.setKindByType("vnd.android.cursor.item/contact_event", 1, "2015-06-01");
        bean.setCustomEntry("vnd.android.cursor.item/contact_event", "Graduation", "2012-07-01");
        bean.setKindByType("vnd.android.cursor.item/relation", 14, "Sam");
        bean.setCustomEntry("vnd.android.cursor.item/relation", "Mentor", "Lee");
        // The photo bytes must come back byte for byte.
        bean.setPhoto(new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        bean.setPhotoFileName("photo_1.jpg");
        bean.setStarred("1");
        bean.setIsPrivate("0");
        return bean;
    }

    @Test
    public void contactGoesThroughBuilderAndParserUnchanged() {
        RawContactBean bean = fullContact();
        RawContactBean parsed = ContactVcardParser.parseVcard(ContactVcardBuilder.buildVcard(bean));

        // Beyond compareTo, the separate checks cover the uid, the combined name, the photo, a
        // custom label, the notes, and an address part that contains a semicolon.
        assertEquals(0, bean.compareTo(parsed));
        assertTrue(bean.isComparedNameAndPhoneNumberEqual(parsed));
        assertEquals(bean.getUid(), parsed.getUid());
        assertEquals(bean.getCombineName(), parsed.getCombineName());
        assertArrayEquals(bean.getPhoto(), parsed.getPhoto());
        assertEquals(Arrays.asList("555-0100"), parsed.getCustomEntry(PHONE).get("私人"));
        assertEquals("line one\r\nline two = café", parsed.getNotes());
        assertEquals("1 Main St; rear", parsed.getAddressByType(1).get(0)[2]);

        // Changing the second type-2 number in the parsed bean must make both comparisons report a
        // difference.
        parsed.getKindByType(PHONE, 2).set(1, "+86 138 0000 0009");
        assertNotEquals(0, bean.compareTo(parsed));
        assertFalse(bean.isComparedNameAndPhoneNumberEqual(parsed));
    }

    @Test
    public void buildingGivesAContactWithoutUidANewOneThatTheCardCarries() {
        RawContactBean bean = new RawContactBean();
        bean.setStructuredNameByType("data2", "Ann");
        String vcard = ContactVcardBuilder.buildVcard(bean);

        // Building a bean that has no uid sets a 32-character uid on the bean itself.
        assertEquals(32, bean.getUid().length());
        // indexOf equal to lastIndexOf allows at most one UID line, and the parse below shows that
        // exactly one is there.
        assertEquals(vcard.indexOf("UID:"), vcard.lastIndexOf("UID:"));
        assertEquals(bean.getUid(), ContactVcardParser.parseVcard(vcard).getUid());
    }

    @Test
    public void groupGoesThroughBuilderAndParserWithItsMembers() {
        GroupBean group = new GroupBean();
        group.setGroupName("Family; ünd Friends");
        group.setUid("a1b2c3");
        // Members go in as uuid then guid, member 2 before member 1, so the parsed lists show both
        // order and pairing.
        group.setRelateRawContactsUuid("uuid-2");
        group.setRelateRawContactGuid("guid-2");
        group.setRelateRawContactsUuid("uuid-1");
        group.setRelateRawContactGuid("guid-1");

        GroupBean parsed = GroupVcardParser.parseVcard(GroupVcardBuilder.buildVcard(group, true));

        // members keep their order and uuid/guid pairing (compareTo sorts the lists in place)
        assertEquals(Arrays.asList("uuid-2", "uuid-1"), parsed.getRelateRawContactsUuids());
        assertEquals(Arrays.asList("guid-2", "guid-1"), parsed.getRelateRawContactGuids());
        assertEquals("Family; ünd Friends", parsed.getGroupName());
        assertEquals("a1b2c3", parsed.getUid());
        // This comparison comes after the order checks because of the in-place sort.
        assertEquals(0, group.compareTo(parsed));
    }

    @Test
    public void textThatIsNotACardParsesToNull() {
        // Text with no BEGIN:VCARD line parses to null.
        assertNull(ContactVcardParser.parseVcard("N:Doe;John\r\nTEL:123\r\nEND:VCARD\r\n"));
        // A card that has BEGIN but no END, and a line with no colon, also parses to null.
        assertNull(ContactVcardParser.parseVcard("BEGIN:VCARD\r\nN:Doe\r\nno colon here\r\n"));
        // The group parser returns null for a bare member line with no card around it.
        assertNull(GroupVcardParser.parseVcard("X-HW-MEMBER-UUID:u\r\n"));
    }
}
