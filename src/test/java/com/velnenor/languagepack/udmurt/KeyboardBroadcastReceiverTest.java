/*
 * Checks that the keyboard app can find this pack's keyboards and dictionary through its manifest.
 * It queries broadcast receivers for an action prefixed with the app's package, follows the
 * receiver's meta-data integer to an XML resource, and reads that XML tag by tag. find asserts
 * that there is exactly one such receiver, then leaves the parser on the first matching start tag.
 * The test reads resource-reference attributes with ref and loads every string, drawable, XML file
 * and layout they point to, so a dangling reference fails the test.
 */
package com.velnenor.languagepack.udmurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Finds the pack as the keyboard app does: through the receiver's meta-data. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardBroadcastReceiverTest {
    static final String APP = "com.menny.android.velnenor";
    Context context = RuntimeEnvironment.getApplication();

    /** The one receiver of the action: its xml under key, at the first tag. */
    private XmlResourceParser find(String action, String key, String tag) throws Exception {
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(new Intent(APP + action), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ActivityInfo receiver = found.get(0).activityInfo;
        assertEquals(KeyboardBroadcastReceiver.class.getName(), receiver.name);
        XmlResourceParser xml = context.getResources().getXml(receiver.metaData.getInt(APP + key));
        // The loop body is empty because the condition itself advances the parser, so the parser
        // stops on the start tag named tag.
        while (xml.next() != XmlPullParser.START_TAG || !xml.getName().equals(tag)) {}
        return xml;
    }

    private int ref(XmlResourceParser xml, String attribute) {
        // Returns 0 when the attribute is absent or not an @-reference, and a lookup with 0 then
        // fails with a not-found error.
        return xml.getAttributeResourceValue(null, attribute, 0);
    }

    @Test
    public void keyboardAppFindsKeyboardsAndDictionary() throws Exception {
        int height = context.getResources().getDimensionPixelSize(R.dimen.key_height);
        XmlResourceParser xml = find(".KEYBOARD", ".keyboards", "Keyboard");
        int keyboards = 0;
        // Each pass calls nextTag twice. The first call reaches this Keyboard's end tag, so the
        // element must have no child tags. The second reaches the next sibling's start tag, or the
        // parent's end tag, which ends the loop.
        for (; xml.getEventType() == XmlPullParser.START_TAG; xml.nextTag(), xml.nextTag(), keyboards++) {
            assertTrue(context.getString(ref(xml, "name")).startsWith("Удмурт"));
            assertEquals("udm", xml.getAttributeValue(null, "language"));
            assertNotNull(context.getDrawable(ref(xml, "icon")));
            assertNotNull(context.getResources().getXml(ref(xml, "physicalMap")));
            StringBuilder labels = new StringBuilder();
            for (Keyboard.Key key : new Keyboard(context, ref(xml, "layout")).getKeys()) {
                labels.append(key.label);
                // Every key must use the shared key_height dimension and have a nonzero first
                // code.
                assertTrue(key.height == height && key.codes[0] != 0);
            }
            // Each letter is searched as a substring of all the labels joined together, so it may
            // appear on any key of this layout.
            for (char letter : "абвгдеёжӝзӟиӥйклмноӧпрстуфхцчӵшщъыьэюя".toCharArray()) {
                assertTrue(letter + " missing", labels.indexOf(String.valueOf(letter)) >= 0);
            }
        }
        // Exactly three Keyboard siblings must follow one another.
        assertEquals(3, keyboards);

        xml = find(".DICTIONARY", ".dictionaries", "Dictionary");
        assertEquals(context.getString(R.string.dictionary), context.getString(ref(xml, "name")));
        assertEquals("udm", xml.getAttributeValue(null, "language"));
    }
}
