/*
 * Checks SmsFit's rules for customer texts. clean maps typographic characters into the GSM set.
 * fits counts units against 160 unless another limit is given. cut shortens text at a word
 * boundary. shortOffer, shorter and choiceLine build the parts of a reply.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules customer texts are fitted by: GSM-safe text within one SMS. */
public class SmsFitTest {

    @Test
    public void cleanKeepsTextInTheGsmSetAndFitsCountsExtensionCharactersTwice() {
        // The en dash, curly quotes and ellipsis become ASCII, the double space collapses, and the
        // emoji is dropped along with the space before it.
        assertEquals("Hi Jane - it's \"1GB\"... ok", SmsFit.clean("Hi  Jane \u2013 it\u2019s \u201C1GB\u201D\u2026 ok \uD83D\uDE00"));
        String text = "x".repeat(159);
        assertTrue(SmsFit.fits(text + "a"));
        // 159 units plus two for the euro sign make 161, one past the limit.
        assertFalse(SmsFit.fits(text + "\u20AC"));          // the euro sign takes two units
        assertFalse(SmsFit.fits("caf\u00EA"));               // not in the GSM set: would turn the SMS into Unicode
        assertTrue(SmsFit.fits("KES 20 received", 15));
        assertFalse(SmsFit.fits("KES 20 received", 14));
    }

    @Test
    public void cutStopsAtTheLastWholeWordWithinTheLimit() {
        // A cut at 17 would split "is", so the result falls back to the 15 characters before the
        // space.
        assertEquals("Your 1GB bundle", SmsFit.cut("Your 1GB bundle is on its way", 17));
        // A single word longer than the limit is cut hard at 15 characters.
        assertEquals("Supercalifragil", SmsFit.cut("Supercalifragilistic", 15));
        assertEquals("short", SmsFit.cut(" short ", 160));
    }

    @Test
    public void shortNamesShorterVersionsAndChoices() {
        assertEquals("1GB", SmsFit.shortOffer("1GB (1 hour)"));
        assertEquals("1.5GB", SmsFit.shortOffer("1.5GB \u2013 3 hours"));
        assertEquals(Arrays.asList(
                "Hi {name}, {offer} sent to {phone}. {deal} Thanks, {shop}!",
                "Hi {name}, {offer} sent to {phone}. Thanks, {shop}!",
                "{offer} sent to {phone}. Thanks, {shop}!",
                "{offer} sent to {phone}."),
                SmsFit.shorter("Hi {name}, {offer} sent to {phone}. {deal} Thanks, {shop}!"));
        assertEquals("Reply 1 for 1GB (KES 20), 2 for 2GB (KES 50) or 3 for 5GB (KES 99)",
                SmsFit.choiceLine(Arrays.asList("1GB", "2GB", "5GB"), Arrays.asList(20, 50, 99)));
        assertEquals("Reply 1 for 1GB or 2 for 2GB", SmsFit.choiceLine(Arrays.asList("1GB", "2GB"), null));
    }
}
